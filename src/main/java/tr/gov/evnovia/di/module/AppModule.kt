/*
 * Provides Android objects to the Dagger graph. The context, the private preferences file named
 * e_icisleri and one Editor on it are singleton-scoped. The executor is unscoped, so each
 * injection gets a fresh single-thread executor.
 */
package tr.gov.evnovia.di.module

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import dagger.Module
import dagger.Provides
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import javax.inject.Singleton

@Module
class AppModule {

    @Provides
    internal fun provideExecutor(): Executor {
        return Executors.newSingleThreadExecutor()
    }

    @Singleton
    @Provides
    fun provideApplicationContext(application: Application): Context {
        return application.applicationContext
    }

    @Singleton
    @Provides
    internal fun provideSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences("e_icisleri", Context.MODE_PRIVATE)
    }

    @Singleton
    @Provides
    internal fun provideSharedPreferencesEditor(sharedPreferences: SharedPreferences): SharedPreferences.Editor {
        // Every injector shares this one Editor, so staged changes from different callers pile up
        // together until one of them commits or applies.
        return sharedPreferences.edit()
    }

}
