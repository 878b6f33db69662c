/*
 * Creates DocumentListViewModel objects for Dagger. The ApiClient and Context providers are stored
 * when the factory is built, and every call to get asks each provider for a value and passes both
 * to newInstance. That method calls the constructor with new, so each get returns a separate view
 * model.
 */
package tr.gov.evnovia.ui.document_list;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import tr.gov.evnovia.api.ApiClient;

public final class DocumentListViewModel_Factory implements Factory<DocumentListViewModel> {
  private final Provider<ApiClient> apiClientProvider;

  private final Provider<Context> contextProvider;

  public DocumentListViewModel_Factory(Provider<ApiClient> apiClientProvider,
      Provider<Context> contextProvider) {
    this.apiClientProvider = apiClientProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public DocumentListViewModel get() {
    return newInstance(apiClientProvider.get(), contextProvider.get());
  }

  public static DocumentListViewModel_Factory create(Provider<ApiClient> apiClientProvider,
      Provider<Context> contextProvider) {
    return new DocumentListViewModel_Factory(apiClientProvider, contextProvider);
  }

  /**
   * Takes ready-made arguments instead of providers and passes them to the constructor in
   * ApiClient, Context order, so the constructor's parameter order must stay the same.
   */
  public static DocumentListViewModel newInstance(ApiClient apiClient, Context context) {
    return new DocumentListViewModel(apiClient, context);
  }
}
