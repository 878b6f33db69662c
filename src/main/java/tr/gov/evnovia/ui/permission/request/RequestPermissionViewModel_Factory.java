/*
 * Creates RequestPermissionViewModel objects for Dagger. The constructor stores an ApiClient
 * provider and a Context provider. get() reads both and passes the values to newInstance, which
 * calls the view model constructor. create returns a new factory over the given providers.
 */
package tr.gov.evnovia.ui.permission.request;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import tr.gov.evnovia.api.ApiClient;

public final class RequestPermissionViewModel_Factory implements Factory<RequestPermissionViewModel> {
  private final Provider<ApiClient> apiClientProvider;

  private final Provider<Context> contextProvider;

  public RequestPermissionViewModel_Factory(Provider<ApiClient> apiClientProvider,
      Provider<Context> contextProvider) {
    this.apiClientProvider = apiClientProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public RequestPermissionViewModel get() {
    // Both providers are queried on every call, so each view model receives whatever instances
    // their bindings yield at that moment.
    return newInstance(apiClientProvider.get(), contextProvider.get());
  }

  public static RequestPermissionViewModel_Factory create(Provider<ApiClient> apiClientProvider,
      Provider<Context> contextProvider) {
    return new RequestPermissionViewModel_Factory(apiClientProvider, contextProvider);
  }

  public static RequestPermissionViewModel newInstance(ApiClient apiClient, Context context) {
    return new RequestPermissionViewModel(apiClient, context);
  }
}
