/*
 * Hands the SendBackViewModel key string to Dagger through a single shared factory. Both get() and
 * the static provide() call KeyModule.provide().
 */
package tr.gov.evnovia.ui.send_back;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SendBackViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static SendBackViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // If KeyModule.provide() yields null, checkNotNullFromProvides throws instead of passing the
    // null on.
    return Preconditions.checkNotNullFromProvides(SendBackViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * Loading this holder class happens once, so create() always returns one shared object.
   */
  private static final class InstanceHolder {
    private static final SendBackViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SendBackViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
