/*
 * Makes SendBackViewModel findable by Hilt. KeyModule contributes the class name to a set of view
 * model keys, and BindsModule puts the view model into a map under that same name, typed as
 * ViewModel.
 */
package tr.gov.evnovia.ui.send_back;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class SendBackViewModel_HiltModules {
  private SendBackViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "tr.gov.evnovia.ui.send_back.SendBackViewModel";
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * This key must match the string returned by KeyModule.provide(); both refer to the view model
     * by its full class name.
     */
    @Binds
    @IntoMap
    @StringKey("tr.gov.evnovia.ui.send_back.SendBackViewModel")
    public abstract ViewModel binds(SendBackViewModel vm);
  }
}
