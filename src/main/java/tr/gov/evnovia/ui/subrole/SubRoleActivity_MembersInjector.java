/*
 * Copies an ApiClient from a provider into a SubRoleActivity's apiClient field. This happens
 * either through injectMembers or through a direct call to the static injectApiClient.
 */
package tr.gov.evnovia.ui.subrole;

import dagger.MembersInjector;

import javax.inject.Provider;

import tr.gov.evnovia.api.ApiClient;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class SubRoleActivity_MembersInjector implements MembersInjector<SubRoleActivity> {
  private final Provider<ApiClient> apiClientProvider;

  public SubRoleActivity_MembersInjector(Provider<ApiClient> apiClientProvider) {
    this.apiClientProvider = apiClientProvider;
  }

  public static MembersInjector<SubRoleActivity> create(Provider<ApiClient> apiClientProvider) {
    return new SubRoleActivity_MembersInjector(apiClientProvider);
  }

  @Override
  public void injectMembers(SubRoleActivity instance) {
    // The provider is asked anew on each call, so every injected activity gets whatever the
    // provider returns at that moment.
    injectApiClient(instance, apiClientProvider.get());
  }

  public static void injectApiClient(SubRoleActivity instance, ApiClient apiClient) {
    instance.apiClient = apiClient;
  }
}
