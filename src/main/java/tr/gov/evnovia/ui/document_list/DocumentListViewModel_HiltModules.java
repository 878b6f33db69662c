/*
 * Registers DocumentListViewModel with Dagger multibindings. BindsModule puts the view model into
 * a map of ViewModel values keyed by its fully qualified class name, and KeyModule adds the same
 * name to a set of strings. The two literals must stay identical, or a lookup using a key from the
 * set will not find the map entry.
 */
package tr.gov.evnovia.ui.document_list;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class DocumentListViewModel_HiltModules {
  private DocumentListViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds adds no construction logic: the map value is whatever Dagger builds for
     * DocumentListViewModel itself.
     */
    @Binds
    @IntoMap
    @StringKey("tr.gov.evnovia.ui.document_list.DocumentListViewModel")
    public abstract ViewModel binds(DocumentListViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "tr.gov.evnovia.ui.document_list.DocumentListViewModel";
    }
  }
}
