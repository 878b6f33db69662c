/*
 * Builds a Retrofit.Builder from ApiModule using a Gson and an OkHttpClient. Those two come from
 * providers resolved at call time, not at construction. A null builder from the module is rejected
 * by Preconditions.checkNotNullFromProvides.
 */
package tr.gov.evnovia.di.module;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class ApiModule_ProvideRetrofitBuilder$app_normalReleaseFactory
    implements Factory<Retrofit.Builder> {
  private final ApiModule module;

  /**
   * Providers are held instead of values, so the Gson and the client are fetched only when get()
   * runs.
   */
  private final Provider<Gson> gsonProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  public ApiModule_ProvideRetrofitBuilder$app_normalReleaseFactory(
      ApiModule module, Provider<Gson> gsonProvider, Provider<OkHttpClient> okHttpClientProvider) {
    this.module = module;
    this.gsonProvider = gsonProvider;
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public Retrofit.Builder get() {
    // Every get() queries both providers before calling the module, Gson first. Whether the
    // instances are new or reused depends on how those providers are scoped.
    return provideRetrofitBuilder$app_normalRelease(
        module, gsonProvider.get(), okHttpClientProvider.get());
  }

  public static ApiModule_ProvideRetrofitBuilder$app_normalReleaseFactory create(
      ApiModule module, Provider<Gson> gsonProvider, Provider<OkHttpClient> okHttpClientProvider) {
    return new ApiModule_ProvideRetrofitBuilder$app_normalReleaseFactory(
        module, gsonProvider, okHttpClientProvider);
  }

  /**
   * Lets callers that already hold a Gson and a client skip the providers entirely.
   */
  public static Retrofit.Builder provideRetrofitBuilder$app_normalRelease(
      ApiModule instance, Gson gson, OkHttpClient okHttpClient) {
    return Preconditions.checkNotNullFromProvides(
        instance.provideRetrofitBuilder$app_normalRelease(gson, okHttpClient));
  }
}
