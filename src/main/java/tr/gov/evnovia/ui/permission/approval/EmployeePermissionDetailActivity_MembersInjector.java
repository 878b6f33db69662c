/*
 * Fills the apiClient field of EmployeePermissionDetailActivity. injectMembers takes one ApiClient
 * from the stored provider and passes it to the static injectApiClient, which assigns the field.
 */
package tr.gov.evnovia.ui.permission.approval;

import dagger.MembersInjector;

import javax.inject.Provider;

import tr.gov.evnovia.api.ApiClient;

public final class EmployeePermissionDetailActivity_MembersInjector implements MembersInjector<EmployeePermissionDetailActivity> {
  private final Provider<ApiClient> apiClientProvider;

  public EmployeePermissionDetailActivity_MembersInjector(Provider<ApiClient> apiClientProvider) {
    this.apiClientProvider = apiClientProvider;
  }

  public static MembersInjector<EmployeePermissionDetailActivity> create(
      Provider<ApiClient> apiClientProvider) {
    return new EmployeePermissionDetailActivity_MembersInjector(apiClientProvider);
  }

  @Override
  public void injectMembers(EmployeePermissionDetailActivity instance) {
    injectApiClient(instance, apiClientProvider.get());
  }

  /**
   * Assigns the field directly, so apiClient must be accessible from this package. The static form
   * lets callers inject a specific client without going through a provider.
   */
  public static void injectApiClient(EmployeePermissionDetailActivity instance,
      ApiClient apiClient) {
    instance.apiClient = apiClient;
  }
}
