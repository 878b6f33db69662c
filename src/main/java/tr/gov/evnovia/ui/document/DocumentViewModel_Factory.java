/*
 * Builds DocumentViewModel instances for Dagger from an ApiClient provider and a Context provider.
 * create only holds on to the providers and fetches nothing. Each get call asks both providers for
 * a value and passes the results to newInstance. newInstance calls the constructor with the
 * ApiClient and then the Context.
 */
package tr.gov.evnovia.ui.document;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import tr.gov.evnovia.api.ApiClient;

public final class DocumentViewModel_Factory implements Factory<DocumentViewModel> {
  private final Provider<ApiClient> apiClientProvider;

  private final Provider<Context> contextProvider;

  public DocumentViewModel_Factory(Provider<ApiClient> apiClientProvider,
      Provider<Context> contextProvider) {
    this.apiClientProvider = apiClientProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public DocumentViewModel get() {
    return newInstance(apiClientProvider.get(), contextProvider.get());
  }

  public static DocumentViewModel_Factory create(Provider<ApiClient> apiClientProvider,
      Provider<Context> contextProvider) {
    return new DocumentViewModel_Factory(apiClientProvider, contextProvider);
  }

  public static DocumentViewModel newInstance(ApiClient apiClient, Context context) {
    return new DocumentViewModel(apiClient, context);
  }
}
