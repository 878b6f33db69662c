/*
 * Creates EmployeeReportViewModel objects for Dagger. The factory keeps the ApiClient and Context
 * providers it is given, and each call to get takes one value from each and hands them to
 * newInstance. Because newInstance always calls the constructor with new, every get returns a new
 * view model.
 */
package tr.gov.evnovia.ui.employee_report;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import tr.gov.evnovia.api.ApiClient;

public final class EmployeeReportViewModel_Factory implements Factory<EmployeeReportViewModel> {
  private final Provider<ApiClient> apiClientProvider;

  private final Provider<Context> contextProvider;

  public EmployeeReportViewModel_Factory(Provider<ApiClient> apiClientProvider,
      Provider<Context> contextProvider) {
    this.apiClientProvider = apiClientProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public EmployeeReportViewModel get() {
    return newInstance(apiClientProvider.get(), contextProvider.get());
  }

  public static EmployeeReportViewModel_Factory create(Provider<ApiClient> apiClientProvider,
      Provider<Context> contextProvider) {
    return new EmployeeReportViewModel_Factory(apiClientProvider, contextProvider);
  }

  /**
   * Passes already resolved arguments straight to the constructor in ApiClient, Context order,
   * which must match the constructor's parameters.
   */
  public static EmployeeReportViewModel newInstance(ApiClient apiClient, Context context) {
    return new EmployeeReportViewModel(apiClient, context);
  }
}
