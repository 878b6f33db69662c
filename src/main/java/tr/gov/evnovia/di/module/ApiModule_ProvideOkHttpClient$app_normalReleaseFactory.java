/*
 * Supplies ApiModule's OkHttpClient to the dependency graph. Both get() and the static method
 * reach the module's provider method, and a null result makes
 * Preconditions.checkNotNullFromProvides throw.
 */
package tr.gov.evnovia.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public final class ApiModule_ProvideOkHttpClient$app_normalReleaseFactory implements Factory<OkHttpClient> {
  private final ApiModule module;

  public ApiModule_ProvideOkHttpClient$app_normalReleaseFactory(ApiModule module) {
    this.module = module;
  }

  @Override
  public OkHttpClient get() {
    return provideOkHttpClient$app_normalRelease(module);
  }

  public static ApiModule_ProvideOkHttpClient$app_normalReleaseFactory create(ApiModule module) {
    return new ApiModule_ProvideOkHttpClient$app_normalReleaseFactory(module);
  }

  /**
   * Each call goes back to the module, so whether clients are shared depends on the module.
   */
  public static OkHttpClient provideOkHttpClient$app_normalRelease(ApiModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideOkHttpClient$app_normalRelease());
  }
}
