/*
 * Builds DocumentSearchViewModel objects for Dagger. The factory keeps a provider for ApiClient
 * and one for Context. Each get() call asks both providers for their current values and passes
 * them to newInstance, which calls the constructor.
 */
package tr.gov.evnovia.ui.search;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import tr.gov.evnovia.api.ApiClient;

public final class DocumentSearchViewModel_Factory implements Factory<DocumentSearchViewModel> {
  private final Provider<ApiClient> apiClientProvider;

  private final Provider<Context> contextProvider;

  public DocumentSearchViewModel_Factory(Provider<ApiClient> apiClientProvider,
      Provider<Context> contextProvider) {
    this.apiClientProvider = apiClientProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public DocumentSearchViewModel get() {
    // The providers are read on every call rather than once in the constructor. Each new view
    // model therefore gets whatever the providers return at that moment. Arguments go in the
    // constructor's order: ApiClient first, then Context.
    return newInstance(apiClientProvider.get(), contextProvider.get());
  }

  public static DocumentSearchViewModel_Factory create(Provider<ApiClient> apiClientProvider,
      Provider<Context> contextProvider) {
    return new DocumentSearchViewModel_Factory(apiClientProvider, contextProvider);
  }

  public static DocumentSearchViewModel newInstance(ApiClient apiClient, Context context) {
    return new DocumentSearchViewModel(apiClient, context);
  }
}
