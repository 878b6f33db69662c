/*
 * Builds MainViewModel instances for Dagger from four dependencies: an ApiClient, a Context,
 * SharedPreferences and a SharedPreferences.Editor. The constructor stores one provider for each.
 * Every get() call reads all four providers in argument order and hands the values to newInstance,
 * which calls the view model constructor. create offers the same wiring as a static entry point.
 */
package tr.gov.evnovia.ui.main;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Factory;

import javax.inject.Provider;

import tr.gov.evnovia.api.ApiClient;

public final class MainViewModel_Factory implements Factory<MainViewModel> {
  private final Provider<ApiClient> apiClientProvider;

  private final Provider<Context> contextProvider;

  private final Provider<SharedPreferences> preferencesProvider;

  private final Provider<SharedPreferences.Editor> editorProvider;

  public MainViewModel_Factory(Provider<ApiClient> apiClientProvider,
      Provider<Context> contextProvider, Provider<SharedPreferences> preferencesProvider,
      Provider<SharedPreferences.Editor> editorProvider) {
    this.apiClientProvider = apiClientProvider;
    this.contextProvider = contextProvider;
    this.preferencesProvider = preferencesProvider;
    this.editorProvider = editorProvider;
  }

  @Override
  public MainViewModel get() {
    // Providers are read on every call, so whether instances are shared or fresh depends on their
    // bindings, not on this factory.
    return newInstance(apiClientProvider.get(), contextProvider.get(), preferencesProvider.get(), editorProvider.get());
  }

  public static MainViewModel_Factory create(Provider<ApiClient> apiClientProvider,
      Provider<Context> contextProvider, Provider<SharedPreferences> preferencesProvider,
      Provider<SharedPreferences.Editor> editorProvider) {
    return new MainViewModel_Factory(apiClientProvider, contextProvider, preferencesProvider, editorProvider);
  }

  /**
   * Takes plain values instead of providers, so a caller holding all four can build the view model
   * directly.
   */
  public static MainViewModel newInstance(ApiClient apiClient, Context context,
      SharedPreferences preferences, SharedPreferences.Editor editor) {
    return new MainViewModel(apiClient, context, preferences, editor);
  }
}
