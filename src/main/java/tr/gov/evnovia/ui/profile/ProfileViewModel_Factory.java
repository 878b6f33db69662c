/*
 * Builds ProfileViewModel instances for Dagger from an ApiClient, a Context, SharedPreferences and
 * a SharedPreferences.Editor. One provider is stored for each at construction. Each get() reads
 * all four in that order and forwards them to newInstance, which calls the view model constructor.
 * create is the static way to obtain a factory over those providers.
 */
package tr.gov.evnovia.ui.profile;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Factory;

import javax.inject.Provider;

import tr.gov.evnovia.api.ApiClient;

public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  private final Provider<ApiClient> apiClientProvider;

  private final Provider<Context> contextProvider;

  private final Provider<SharedPreferences> preferencesProvider;

  private final Provider<SharedPreferences.Editor> editorProvider;

  public ProfileViewModel_Factory(Provider<ApiClient> apiClientProvider,
      Provider<Context> contextProvider, Provider<SharedPreferences> preferencesProvider,
      Provider<SharedPreferences.Editor> editorProvider) {
    this.apiClientProvider = apiClientProvider;
    this.contextProvider = contextProvider;
    this.preferencesProvider = preferencesProvider;
    this.editorProvider = editorProvider;
  }

  @Override
  public ProfileViewModel get() {
    // All four providers are read on every call, so instance sharing is decided by their bindings
    // rather than by this factory.
    return newInstance(apiClientProvider.get(), contextProvider.get(), preferencesProvider.get(), editorProvider.get());
  }

  public static ProfileViewModel_Factory create(Provider<ApiClient> apiClientProvider,
      Provider<Context> contextProvider, Provider<SharedPreferences> preferencesProvider,
      Provider<SharedPreferences.Editor> editorProvider) {
    return new ProfileViewModel_Factory(apiClientProvider, contextProvider, preferencesProvider, editorProvider);
  }

  /**
   * Accepts concrete values rather than providers, so a caller already holding the four
   * dependencies can construct the view model directly.
   */
  public static ProfileViewModel newInstance(ApiClient apiClient, Context context,
      SharedPreferences preferences, SharedPreferences.Editor editor) {
    return new ProfileViewModel(apiClient, context, preferences, editor);
  }
}
