/*
 * Registers DocumentViewModel with Hilt through two Dagger modules. BindsModule binds the view
 * model into a ViewModel map under its class-name string, and KeyModule puts that same string into
 * a key set. Both literals must match exactly.
 */
package tr.gov.evnovia.ui.document;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class DocumentViewModel_HiltModules {
  private DocumentViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("tr.gov.evnovia.ui.document.DocumentViewModel")
    public abstract ViewModel binds(DocumentViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "tr.gov.evnovia.ui.document.DocumentViewModel";
    }
  }
}
