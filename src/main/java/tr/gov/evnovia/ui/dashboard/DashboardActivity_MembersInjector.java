/*
 * Fills the preferences and editor fields of a DashboardActivity from two Dagger providers. create
 * only stores the providers, so no value is fetched until injectMembers runs. injectMembers then
 * asks each provider for a value at that moment and passes it to the matching static setter,
 * preferences first and then editor. The static setters can also be called directly with ready
 * values, for example in tests.
 */
package tr.gov.evnovia.ui.dashboard;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DashboardActivity_MembersInjector implements MembersInjector<DashboardActivity> {
  private final Provider<SharedPreferences> preferencesProvider;

  private final Provider<SharedPreferences.Editor> editorProvider;

  public DashboardActivity_MembersInjector(Provider<SharedPreferences> preferencesProvider,
      Provider<SharedPreferences.Editor> editorProvider) {
    this.preferencesProvider = preferencesProvider;
    this.editorProvider = editorProvider;
  }

  public static MembersInjector<DashboardActivity> create(
      Provider<SharedPreferences> preferencesProvider, Provider<SharedPreferences.Editor> editorProvider) {
    return new DashboardActivity_MembersInjector(preferencesProvider, editorProvider);
  }

  @Override
  public void injectMembers(DashboardActivity instance) {
    // Both values come from the providers on every injection, so whether two activities share one
    // instance depends on how those bindings are scoped.
    injectPreferences(instance, preferencesProvider.get());
    injectEditor(instance, editorProvider.get());
  }

  public static void injectPreferences(DashboardActivity instance,
      SharedPreferences preferences) {
    // This assigns the field directly, which compiles only while the field stays visible within
    // this package.
    instance.preferences = preferences;
  }

  public static void injectEditor(DashboardActivity instance, SharedPreferences.Editor editor) {
    instance.editor = editor;
  }
}
