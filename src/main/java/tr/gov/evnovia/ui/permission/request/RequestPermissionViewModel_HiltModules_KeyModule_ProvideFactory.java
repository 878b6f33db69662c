/*
 * Exposes KeyModule's class-name string as a Dagger Factory. Both get() and the static provide()
 * call KeyModule.provide and check that the result is not null. create() returns one shared
 * instance held in InstanceHolder.
 */
package tr.gov.evnovia.ui.permission.request;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RequestPermissionViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static RequestPermissionViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(RequestPermissionViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * The holder class is initialized on the first access to INSTANCE, which gives a lazily created
   * singleton without explicit locking.
   */
  private static final class InstanceHolder {
    private static final RequestPermissionViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RequestPermissionViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
