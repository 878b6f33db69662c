/*
 * Registers ProfileViewModel with Hilt. BindsModule enters it into a ViewModel map keyed by its
 * fully qualified class name, and KeyModule contributes that same name to a set of strings.
 */
package tr.gov.evnovia.ui.profile;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class ProfileViewModel_HiltModules {
  /**
   * The private constructor prevents instances; the class only groups the two nested modules.
   */
  private ProfileViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("tr.gov.evnovia.ui.profile.ProfileViewModel")
    public abstract ViewModel binds(ProfileViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "tr.gov.evnovia.ui.profile.ProfileViewModel";
    }
  }
}
