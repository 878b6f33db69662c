/*
 * Makes PermissionViewModel available through Hilt. BindsModule binds it into a map of ViewModel
 * entries keyed by its fully qualified class name, and KeyModule contributes that same name to a
 * set of strings.
 */
package tr.gov.evnovia.ui.permission.approval;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class PermissionViewModel_HiltModules {
  private PermissionViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("tr.gov.evnovia.ui.permission.approval.PermissionViewModel")
    public abstract ViewModel binds(PermissionViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Returns the same literal that BindsModule uses as its map key.
     */
    @Provides
    @IntoSet
    public static String provide() {
      return "tr.gov.evnovia.ui.permission.approval.PermissionViewModel";
    }
  }
}
