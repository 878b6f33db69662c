/*
 * Gives Dagger the DocumentSearchViewModel key string through one shared factory object. get() and
 * the static provide() both defer to KeyModule.provide().
 */
package tr.gov.evnovia.ui.search;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DocumentSearchViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static DocumentSearchViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // checkNotNullFromProvides throws if the @Provides method returns null, so callers never
    // receive a null key.
    return Preconditions.checkNotNullFromProvides(DocumentSearchViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * The JVM initializes this holder class only once, so every create() call returns the same
   * instance.
   */
  private static final class InstanceHolder {
    private static final DocumentSearchViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DocumentSearchViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
