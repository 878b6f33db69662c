/*
 * Supplies SharedPreferences from AppModule, which needs an Android Context. The Context comes
 * from a provider read on each get(). The module's result passes through
 * Preconditions.checkNotNullFromProvides, so a null preferences object fails fast.
 */
package tr.gov.evnovia.di.module;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideSharedPreferences$app_normalReleaseFactory
    implements Factory<SharedPreferences> {
  private final AppModule module;

  /**
   * The Context is not captured at construction, so the context provider decides which Context
   * each call receives.
   */
  private final Provider<Context> contextProvider;

  public AppModule_ProvideSharedPreferences$app_normalReleaseFactory(
      AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public SharedPreferences get() {
    // The provider is resolved first and its Context is handed to the module.
    return provideSharedPreferences$app_normalRelease(module, contextProvider.get());
  }

  public static AppModule_ProvideSharedPreferences$app_normalReleaseFactory create(
      AppModule module, Provider<Context> contextProvider) {
    return new AppModule_ProvideSharedPreferences$app_normalReleaseFactory(module, contextProvider);
  }

  public static SharedPreferences provideSharedPreferences$app_normalRelease(
      AppModule instance, Context context) {
    return Preconditions.checkNotNullFromProvides(
        instance.provideSharedPreferences$app_normalRelease(context));
  }
}
