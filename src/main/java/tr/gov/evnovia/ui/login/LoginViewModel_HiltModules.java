/*
 * Registers LoginViewModel with Dagger multibindings. BindsModule puts it into a ViewModel map
 * under its fully qualified class name, and KeyModule adds the same name to a string set. The two
 * literals must stay identical for a key from the set to find its map entry.
 */
package tr.gov.evnovia.ui.login;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class LoginViewModel_HiltModules {
  private LoginViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The map value is the LoginViewModel binding itself, which is built from the three
     * dependencies its factory takes.
     */
    @Binds
    @IntoMap
    @StringKey("tr.gov.evnovia.ui.login.LoginViewModel")
    public abstract ViewModel binds(LoginViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "tr.gov.evnovia.ui.login.LoginViewModel";
    }
  }
}
