/*
 * Registers RequestPermissionViewModel with Hilt. BindsModule places it in a ViewModel map under
 * its fully qualified class name, and KeyModule adds that identical string to a set of keys.
 */
package tr.gov.evnovia.ui.permission.request;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class RequestPermissionViewModel_HiltModules {
  private RequestPermissionViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The abstract method has no body; Dagger treats the parameter type as the implementation
     * behind this ViewModel map entry.
     */
    @Binds
    @IntoMap
    @StringKey("tr.gov.evnovia.ui.permission.request.RequestPermissionViewModel")
    public abstract ViewModel binds(RequestPermissionViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "tr.gov.evnovia.ui.permission.request.RequestPermissionViewModel";
    }
  }
}
