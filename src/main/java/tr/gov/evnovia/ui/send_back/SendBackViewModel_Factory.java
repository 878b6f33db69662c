/*
 * Creates SendBackViewModel instances on Dagger's request. Two providers are stored at
 * construction. Each get() reads an ApiClient and a Context from them and forwards both to
 * newInstance, which runs the view model's constructor.
 */
package tr.gov.evnovia.ui.send_back;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import tr.gov.evnovia.api.ApiClient;

public final class SendBackViewModel_Factory implements Factory<SendBackViewModel> {
  private final Provider<ApiClient> apiClientProvider;

  private final Provider<Context> contextProvider;

  public SendBackViewModel_Factory(Provider<ApiClient> apiClientProvider,
      Provider<Context> contextProvider) {
    this.apiClientProvider = apiClientProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public SendBackViewModel get() {
    // Both providers are queried afresh on each call instead of being cached, so every view model
    // gets the values current at that moment, in the constructor's argument order.
    return newInstance(apiClientProvider.get(), contextProvider.get());
  }

  public static SendBackViewModel_Factory create(Provider<ApiClient> apiClientProvider,
      Provider<Context> contextProvider) {
    return new SendBackViewModel_Factory(apiClientProvider, contextProvider);
  }

  public static SendBackViewModel newInstance(ApiClient apiClient, Context context) {
    return new SendBackViewModel(apiClient, context);
  }
}
