/*
 * Supplies the key string from KeyModule to Dagger. Both get and the static provide route through
 * Preconditions.checkNotNullFromProvides, which throws if the module method returns null.
 */
package tr.gov.evnovia.ui.document_list;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DocumentListViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static DocumentListViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(DocumentListViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * The holder is only initialized on first access to INSTANCE, so one stateless factory is
   * created lazily and shared by every create call.
   */
  private static final class InstanceHolder {
    private static final DocumentListViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DocumentListViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
