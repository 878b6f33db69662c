/*
 * Produces SheetViewModel objects for Dagger. It holds an ApiClient provider and a Context
 * provider. Each get() fetches one value from each provider and passes them to newInstance, which
 * calls the SheetViewModel constructor.
 */
package tr.gov.evnovia.ui.sheet;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import tr.gov.evnovia.api.ApiClient;

public final class SheetViewModel_Factory implements Factory<SheetViewModel> {
  private final Provider<ApiClient> apiClientProvider;

  private final Provider<Context> contextProvider;

  public SheetViewModel_Factory(Provider<ApiClient> apiClientProvider,
      Provider<Context> contextProvider) {
    this.apiClientProvider = apiClientProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public SheetViewModel get() {
    // The providers are consulted on every get() rather than at construction, so each new view
    // model receives their values at that time.
    return newInstance(apiClientProvider.get(), contextProvider.get());
  }

  public static SheetViewModel_Factory create(Provider<ApiClient> apiClientProvider,
      Provider<Context> contextProvider) {
    return new SheetViewModel_Factory(apiClientProvider, contextProvider);
  }

  public static SheetViewModel newInstance(ApiClient apiClient, Context context) {
    return new SheetViewModel(apiClient, context);
  }
}
