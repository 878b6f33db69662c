/*
 * Produces MenuViewModel instances for Dagger from a SharedPreferences provider and a Context
 * provider. create merely stores the providers, so neither one is called at that point. Every get
 * call draws one current value from each provider and forwards them to newInstance. newInstance
 * calls the constructor with the preferences first and the context second.
 */
package tr.gov.evnovia.ui.dashboard.menu;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MenuViewModel_Factory implements Factory<MenuViewModel> {
  private final Provider<SharedPreferences> preferencesProvider;

  private final Provider<Context> contextProvider;

  public MenuViewModel_Factory(Provider<SharedPreferences> preferencesProvider,
      Provider<Context> contextProvider) {
    this.preferencesProvider = preferencesProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public MenuViewModel get() {
    return newInstance(preferencesProvider.get(), contextProvider.get());
  }

  public static MenuViewModel_Factory create(Provider<SharedPreferences> preferencesProvider,
      Provider<Context> contextProvider) {
    return new MenuViewModel_Factory(preferencesProvider, contextProvider);
  }

  public static MenuViewModel newInstance(SharedPreferences preferences, Context context) {
    return new MenuViewModel(preferences, context);
  }
}
