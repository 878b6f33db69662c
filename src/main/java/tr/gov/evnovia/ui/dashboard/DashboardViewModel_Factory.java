/*
 * Builds DashboardViewModel instances for Dagger from an ApiClient provider and a Context
 * provider. create only wraps the two providers, so nothing is fetched at that point. Each call to
 * get pulls one fresh value from each provider and hands them to newInstance. newInstance calls
 * the constructor with the arguments in the same order.
 */
package tr.gov.evnovia.ui.dashboard;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import tr.gov.evnovia.api.ApiClient;

public final class DashboardViewModel_Factory implements Factory<DashboardViewModel> {
  private final Provider<ApiClient> apiClientProvider;

  private final Provider<Context> contextProvider;

  public DashboardViewModel_Factory(Provider<ApiClient> apiClientProvider,
      Provider<Context> contextProvider) {
    this.apiClientProvider = apiClientProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public DashboardViewModel get() {
    return newInstance(apiClientProvider.get(), contextProvider.get());
  }

  public static DashboardViewModel_Factory create(Provider<ApiClient> apiClientProvider,
      Provider<Context> contextProvider) {
    return new DashboardViewModel_Factory(apiClientProvider, contextProvider);
  }

  public static DashboardViewModel newInstance(ApiClient apiClient, Context context) {
    return new DashboardViewModel(apiClient, context);
  }
}
