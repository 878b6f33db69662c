/*
 * Supplies a SharedPreferences.Editor from AppModule, built from whatever SharedPreferences the
 * provider yields on that call. The preferences provider is queried on every get(), and the
 * module's returned editor is null-checked by Preconditions.checkNotNullFromProvides.
 */
package tr.gov.evnovia.di.module;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideSharedPreferencesEditor$app_normalReleaseFactory
    implements Factory<SharedPreferences.Editor> {
  private final AppModule module;

  /**
   * The editor depends on a preferences object resolved lazily through this provider, not stored
   * directly.
   */
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public AppModule_ProvideSharedPreferencesEditor$app_normalReleaseFactory(
      AppModule module, Provider<SharedPreferences> sharedPreferencesProvider) {
    this.module = module;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public SharedPreferences.Editor get() {
    // Each call may receive a different editor, depending on the module and the provider's
    // scoping.
    return provideSharedPreferencesEditor$app_normalRelease(
        module, sharedPreferencesProvider.get());
  }

  public static AppModule_ProvideSharedPreferencesEditor$app_normalReleaseFactory create(
      AppModule module, Provider<SharedPreferences> sharedPreferencesProvider) {
    return new AppModule_ProvideSharedPreferencesEditor$app_normalReleaseFactory(
        module, sharedPreferencesProvider);
  }

  public static SharedPreferences.Editor provideSharedPreferencesEditor$app_normalRelease(
      AppModule instance, SharedPreferences sharedPreferences) {
    return Preconditions.checkNotNullFromProvides(
        instance.provideSharedPreferencesEditor$app_normalRelease(sharedPreferences));
  }
}
