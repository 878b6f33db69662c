/*
 * Passes the HavaleViewModel key string from KeyModule to Dagger. Both get and the static provide
 * use Preconditions.checkNotNullFromProvides, which throws if the module returns null.
 */
package tr.gov.evnovia.ui.havale;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class HavaleViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static HavaleViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(HavaleViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * Initialized lazily on first access, so create always returns one shared, stateless factory.
   */
  private static final class InstanceHolder {
    private static final HavaleViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new HavaleViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
