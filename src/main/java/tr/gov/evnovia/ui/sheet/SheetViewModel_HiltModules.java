/*
 * Links SheetViewModel into Hilt's view model lookup. KeyModule adds the class name to a set of
 * keys, and BindsModule binds the instance under the same name in a ViewModel map.
 */
package tr.gov.evnovia.ui.sheet;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class SheetViewModel_HiltModules {
  private SheetViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "tr.gov.evnovia.ui.sheet.SheetViewModel";
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The string key here equals the one KeyModule returns, so the set entry and the map entry
     * name the same view model.
     */
    @Binds
    @IntoMap
    @StringKey("tr.gov.evnovia.ui.sheet.SheetViewModel")
    public abstract ViewModel binds(SheetViewModel vm);
  }
}
