/*
 * Registers DocumentSearchViewModel with Hilt's view model lookup. KeyModule adds the class's full
 * name to a set of keys, and BindsModule maps that same name to the instance, exposed as a
 * ViewModel.
 */
package tr.gov.evnovia.ui.search;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class DocumentSearchViewModel_HiltModules {
  private DocumentSearchViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "tr.gov.evnovia.ui.search.DocumentSearchViewModel";
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The map key repeats the string that KeyModule adds to the set, so both collections name this
     * view model the same way.
     */
    @Binds
    @IntoMap
    @StringKey("tr.gov.evnovia.ui.search.DocumentSearchViewModel")
    public abstract ViewModel binds(DocumentSearchViewModel vm);
  }
}
