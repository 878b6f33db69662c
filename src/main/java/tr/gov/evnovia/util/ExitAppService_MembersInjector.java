/*
 * Fills an ExitAppService's executor, preferences and editor fields from three providers. It does
 * so either all at once through injectMembers or one field at a time through the static inject
 * methods. The fields are set by direct assignment, so they must be visible within this package.
 */
package tr.gov.evnovia.util;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import dagger.MembersInjector;

import java.util.concurrent.Executor;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ExitAppService_MembersInjector implements MembersInjector<ExitAppService> {
  private final Provider<Executor> executorProvider;

  private final Provider<SharedPreferences> preferencesProvider;

  private final Provider<Editor> editorProvider;

  public ExitAppService_MembersInjector(Provider<Executor> executorProvider,
      Provider<SharedPreferences> preferencesProvider, Provider<Editor> editorProvider) {
    this.executorProvider = executorProvider;
    this.preferencesProvider = preferencesProvider;
    this.editorProvider = editorProvider;
  }

  public static MembersInjector<ExitAppService> create(Provider<Executor> executorProvider,
      Provider<SharedPreferences> preferencesProvider, Provider<Editor> editorProvider) {
    return new ExitAppService_MembersInjector(executorProvider, preferencesProvider, editorProvider);
  }

  @Override
  public void injectMembers(ExitAppService instance) {
    // Each provider's get() runs once per injectMembers call, in the order executor, preferences,
    // editor. A provider that throws leaves the fields after it unset.
    injectExecutor(instance, executorProvider.get());
    injectPreferences(instance, preferencesProvider.get());
    injectEditor(instance, editorProvider.get());
  }

  public static void injectExecutor(ExitAppService instance, Executor executor) {
    instance.executor = executor;
  }

  public static void injectPreferences(ExitAppService instance, SharedPreferences preferences) {
    instance.preferences = preferences;
  }

  public static void injectEditor(ExitAppService instance, Editor editor) {
    instance.editor = editor;
  }
}
