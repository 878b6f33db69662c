/*
 * Fills the preferences and editor fields of a LoginActivity by assigning them directly.
 * injectMembers takes one value from each stored provider at call time and always sets preferences
 * before editor. The static inject methods can each set a single field on their own, so both
 * fields must stay writable from this package.
 */
package tr.gov.evnovia.ui.login;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LoginActivity_MembersInjector implements MembersInjector<LoginActivity> {
  private final Provider<SharedPreferences> preferencesProvider;

  private final Provider<SharedPreferences.Editor> editorProvider;

  public LoginActivity_MembersInjector(Provider<SharedPreferences> preferencesProvider,
      Provider<SharedPreferences.Editor> editorProvider) {
    this.preferencesProvider = preferencesProvider;
    this.editorProvider = editorProvider;
  }

  public static MembersInjector<LoginActivity> create(
      Provider<SharedPreferences> preferencesProvider,
      Provider<SharedPreferences.Editor> editorProvider) {
    return new LoginActivity_MembersInjector(preferencesProvider, editorProvider);
  }

  /**
   * Any value already held in either field is overwritten. If a provider throws, a field set
   * earlier in this method keeps its new value.
   */
  @Override
  public void injectMembers(LoginActivity instance) {
    injectPreferences(instance, preferencesProvider.get());
    injectEditor(instance, editorProvider.get());
  }

  /**
   * Plain field assignment: the value is stored as given, with no null check.
   */
  public static void injectPreferences(LoginActivity instance,
      SharedPreferences preferences) {
    instance.preferences = preferences;
  }

  public static void injectEditor(LoginActivity instance, SharedPreferences.Editor editor) {
    instance.editor = editor;
  }
}
