/*
 * Creates HavaleViewModel objects for Dagger. The factory stores ApiClient and Context providers,
 * and each call to get asks both providers for values and passes them to newInstance. newInstance
 * constructs with new, so every get yields a separate view model.
 */
package tr.gov.evnovia.ui.havale;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import tr.gov.evnovia.api.ApiClient;

public final class HavaleViewModel_Factory implements Factory<HavaleViewModel> {
  private final Provider<ApiClient> apiClientProvider;

  private final Provider<Context> contextProvider;

  public HavaleViewModel_Factory(Provider<ApiClient> apiClientProvider,
      Provider<Context> contextProvider) {
    this.apiClientProvider = apiClientProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public HavaleViewModel get() {
    return newInstance(apiClientProvider.get(), contextProvider.get());
  }

  public static HavaleViewModel_Factory create(Provider<ApiClient> apiClientProvider,
      Provider<Context> contextProvider) {
    return new HavaleViewModel_Factory(apiClientProvider, contextProvider);
  }

  /**
   * Gives the constructor its arguments in ApiClient, Context order, so that parameter order must
   * stay as is.
   */
  public static HavaleViewModel newInstance(ApiClient apiClient, Context context) {
    return new HavaleViewModel(apiClient, context);
  }
}
