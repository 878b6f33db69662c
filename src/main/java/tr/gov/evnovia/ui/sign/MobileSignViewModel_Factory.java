/*
 * Makes MobileSignViewModel instances for Dagger. An ApiClient provider and a Context provider are
 * kept from construction. Each get() pulls one value from each provider and passes them to
 * newInstance, which invokes the constructor.
 */
package tr.gov.evnovia.ui.sign;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import tr.gov.evnovia.api.ApiClient;

public final class MobileSignViewModel_Factory implements Factory<MobileSignViewModel> {
  private final Provider<ApiClient> apiClientProvider;

  private final Provider<Context> contextProvider;

  public MobileSignViewModel_Factory(Provider<ApiClient> apiClientProvider,
      Provider<Context> contextProvider) {
    this.apiClientProvider = apiClientProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public MobileSignViewModel get() {
    // The providers are read on each call, not stored as values, so every view model gets what the
    // providers return at that time. The ApiClient comes before the Context.
    return newInstance(apiClientProvider.get(), contextProvider.get());
  }

  public static MobileSignViewModel_Factory create(Provider<ApiClient> apiClientProvider,
      Provider<Context> contextProvider) {
    return new MobileSignViewModel_Factory(apiClientProvider, contextProvider);
  }

  public static MobileSignViewModel newInstance(ApiClient apiClient, Context context) {
    return new MobileSignViewModel(apiClient, context);
  }
}
