/*
 * Fills the apiClient field of MsFingerPrintActivity. injectMembers asks the stored provider for
 * an ApiClient and hands it to the static injectApiClient, which assigns the field directly.
 */
package tr.gov.evnovia.ui.sign;

import dagger.MembersInjector;

import javax.inject.Provider;

import tr.gov.evnovia.api.ApiClient;

public final class MsFingerPrintActivity_MembersInjector implements MembersInjector<MsFingerPrintActivity> {
  private final Provider<ApiClient> apiClientProvider;

  public MsFingerPrintActivity_MembersInjector(Provider<ApiClient> apiClientProvider) {
    this.apiClientProvider = apiClientProvider;
  }

  public static MembersInjector<MsFingerPrintActivity> create(
      Provider<ApiClient> apiClientProvider) {
    return new MsFingerPrintActivity_MembersInjector(apiClientProvider);
  }

  @Override
  public void injectMembers(MsFingerPrintActivity instance) {
    // The provider is queried on every injection, so injecting the same activity twice reads a
    // value each time and overwrites the earlier one.
    injectApiClient(instance, apiClientProvider.get());
  }

  public static void injectApiClient(MsFingerPrintActivity instance, ApiClient apiClient) {
    // This direct assignment works only while apiClient stays visible to this class in the same
    // package. Any value already in the field is replaced.
    instance.apiClient = apiClient;
  }
}
