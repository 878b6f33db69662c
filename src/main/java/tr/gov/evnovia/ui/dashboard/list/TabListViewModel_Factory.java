/*
 * Creates TabListViewModel objects for Dagger using an ApiClient provider and a Context provider.
 * create only keeps the providers, so nothing is fetched when the factory is built. Each get call
 * takes a new value from both providers and passes them to newInstance. newInstance invokes the
 * constructor with the ApiClient first and the Context second.
 */
package tr.gov.evnovia.ui.dashboard.list;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import tr.gov.evnovia.api.ApiClient;

public final class TabListViewModel_Factory implements Factory<TabListViewModel> {
  private final Provider<ApiClient> apiClientProvider;

  private final Provider<Context> contextProvider;

  public TabListViewModel_Factory(Provider<ApiClient> apiClientProvider,
      Provider<Context> contextProvider) {
    this.apiClientProvider = apiClientProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public TabListViewModel get() {
    return newInstance(apiClientProvider.get(), contextProvider.get());
  }

  public static TabListViewModel_Factory create(Provider<ApiClient> apiClientProvider,
      Provider<Context> contextProvider) {
    return new TabListViewModel_Factory(apiClientProvider, contextProvider);
  }

  public static TabListViewModel newInstance(ApiClient apiClient, Context context) {
    return new TabListViewModel(apiClient, context);
  }
}
