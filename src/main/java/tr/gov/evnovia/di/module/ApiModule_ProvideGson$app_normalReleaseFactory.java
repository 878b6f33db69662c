/*
 * Supplies ApiModule's Gson to the dependency graph. get() delegates to the static method, which
 * calls the module's provider method and rejects a null return through
 * Preconditions.checkNotNullFromProvides.
 */
package tr.gov.evnovia.di.module;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApiModule_ProvideGson$app_normalReleaseFactory implements Factory<Gson> {
  private final ApiModule module;

  public ApiModule_ProvideGson$app_normalReleaseFactory(ApiModule module) {
    this.module = module;
  }

  @Override
  public Gson get() {
    return provideGson$app_normalRelease(module);
  }

  public static ApiModule_ProvideGson$app_normalReleaseFactory create(ApiModule module) {
    return new ApiModule_ProvideGson$app_normalReleaseFactory(module);
  }

  /**
   * Needs no factory instance. Each call asks the module again, with no caching here.
   */
  public static Gson provideGson$app_normalRelease(ApiModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideGson$app_normalRelease());
  }
}
