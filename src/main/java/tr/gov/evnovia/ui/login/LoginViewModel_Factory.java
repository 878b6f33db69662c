/*
 * Creates LoginViewModel objects for Dagger from three stored providers: ApiClient, Context and
 * SharedPreferences.Editor. Each call to get takes one value from each provider, in that order,
 * and passes them to newInstance, which builds a new view model with new. Unlike the other view
 * models in this package tree, this one also gets a preferences editor.
 */
package tr.gov.evnovia.ui.login;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Factory;

import javax.inject.Provider;

import tr.gov.evnovia.api.ApiClient;

public final class LoginViewModel_Factory implements Factory<LoginViewModel> {
  private final Provider<ApiClient> apiClientProvider;

  private final Provider<Context> contextProvider;

  private final Provider<SharedPreferences.Editor> editorProvider;

  public LoginViewModel_Factory(Provider<ApiClient> apiClientProvider,
      Provider<Context> contextProvider, Provider<SharedPreferences.Editor> editorProvider) {
    this.apiClientProvider = apiClientProvider;
    this.contextProvider = contextProvider;
    this.editorProvider = editorProvider;
  }

  @Override
  public LoginViewModel get() {
    // Providers are called in ApiClient, Context, Editor order. That order only matters if one of
    // them has side effects or throws.
    return newInstance(apiClientProvider.get(), contextProvider.get(), editorProvider.get());
  }

  public static LoginViewModel_Factory create(Provider<ApiClient> apiClientProvider,
      Provider<Context> contextProvider, Provider<SharedPreferences.Editor> editorProvider) {
    return new LoginViewModel_Factory(apiClientProvider, contextProvider, editorProvider);
  }

  /**
   * The argument order here must match the LoginViewModel constructor exactly. Because Context and
   * Editor differ in type, reordering them would fail to compile rather than quietly pass wrong
   * values.
   */
  public static LoginViewModel newInstance(ApiClient apiClient, Context context,
      SharedPreferences.Editor editor) {
    return new LoginViewModel(apiClient, context, editor);
  }
}
