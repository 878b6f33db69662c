/*
 * Exposes KeyModule's TabListViewModel key string as a Dagger Factory. create returns one shared
 * instance, which the holder class builds on first access. Both get and provide call
 * KeyModule.provide and reject a null result through Dagger's precondition check.
 */
package tr.gov.evnovia.ui.dashboard.list;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class TabListViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static TabListViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(TabListViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final TabListViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TabListViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
