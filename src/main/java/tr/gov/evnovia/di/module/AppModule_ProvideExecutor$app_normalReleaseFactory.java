/*
 * Supplies AppModule's Executor to the dependency graph. get() calls the static method, which asks
 * the module and throws if Preconditions.checkNotNullFromProvides sees null.
 */
package tr.gov.evnovia.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.Executor;

public final class AppModule_ProvideExecutor$app_normalReleaseFactory implements Factory<Executor> {
  private final AppModule module;

  public AppModule_ProvideExecutor$app_normalReleaseFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Executor get() {
    return provideExecutor$app_normalRelease(module);
  }

  public static AppModule_ProvideExecutor$app_normalReleaseFactory create(AppModule module) {
    return new AppModule_ProvideExecutor$app_normalReleaseFactory(module);
  }

  /**
   * No caching here; each invocation reaches the module's provider method.
   */
  public static Executor provideExecutor$app_normalRelease(AppModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideExecutor$app_normalRelease());
  }
}
