/*
 * Registers TabListViewModel with Hilt using two Dagger modules. BindsModule binds the view model
 * into a ViewModel map keyed by its class-name string, and KeyModule contributes that identical
 * string to a key set. Both literals must therefore change together.
 */
package tr.gov.evnovia.ui.dashboard.list;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class TabListViewModel_HiltModules {
  private TabListViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("tr.gov.evnovia.ui.dashboard.list.TabListViewModel")
    public abstract ViewModel binds(TabListViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "tr.gov.evnovia.ui.dashboard.list.TabListViewModel";
    }
  }
}
