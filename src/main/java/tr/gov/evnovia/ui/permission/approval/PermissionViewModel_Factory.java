/*
 * Creates PermissionViewModel objects from an ApiClient and a Context. get() reads both stored
 * providers on each call and passes the values to newInstance, which calls the constructor. create
 * wraps two providers in a new factory.
 */
package tr.gov.evnovia.ui.permission.approval;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import tr.gov.evnovia.api.ApiClient;

public final class PermissionViewModel_Factory implements Factory<PermissionViewModel> {
  private final Provider<ApiClient> apiClientProvider;

  private final Provider<Context> contextProvider;

  public PermissionViewModel_Factory(Provider<ApiClient> apiClientProvider,
      Provider<Context> contextProvider) {
    this.apiClientProvider = apiClientProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public PermissionViewModel get() {
    return newInstance(apiClientProvider.get(), contextProvider.get());
  }

  public static PermissionViewModel_Factory create(Provider<ApiClient> apiClientProvider,
      Provider<Context> contextProvider) {
    return new PermissionViewModel_Factory(apiClientProvider, contextProvider);
  }

  /**
   * Takes plain values instead of providers, so the view model can be built with an explicit
   * client and context.
   */
  public static PermissionViewModel newInstance(ApiClient apiClient, Context context) {
    return new PermissionViewModel(apiClient, context);
  }
}
