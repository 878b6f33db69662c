/*
 * Builds the chain of Dagger bindings that ends in an ApiClient: a Gson with a fixed date pattern
 * and an OkHttpClient feed the Retrofit builder, and that builder gets the base URL and creates
 * the client. None of these providers carries a scope annotation, so Dagger runs them again for
 * each dependent that asks.
 */
package tr.gov.evnovia.di.module

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import dagger.Module
import dagger.Provides
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import tr.gov.evnovia.api.ApiClient
import tr.gov.evnovia.util.AppData
import tr.gov.evnovia.util.SupportInterceptor

@Module
class ApiModule {

    @Provides
    internal fun provideGson(): Gson {

        // The Z in the pattern is quoted, so it is written and matched as a literal letter rather
        // than read as a zone offset.
        return GsonBuilder().setDateFormat(CLIENT_DATE_FORMAT).create()
    }

    @Provides
    internal fun provideOkHttpClient(): OkHttpClient {

        val logginInterceptor = HttpLoggingInterceptor()
        val okHttpClient = OkHttpClient.Builder()

        // Level NONE keeps the interceptor in the chain but has it log nothing.
        logginInterceptor.level = HttpLoggingInterceptor.Level.NONE

        // Interceptors run in the order they are added. Each of the three timeouts is
        // CLIENT_TIME_OUT minutes, so three minutes.
        return okHttpClient.addInterceptor(logginInterceptor)
            .addInterceptor(SupportInterceptor())
            .connectTimeout(CLIENT_TIME_OUT, TimeUnit.MINUTES)
            .writeTimeout(CLIENT_TIME_OUT, TimeUnit.MINUTES)
            .readTimeout(CLIENT_TIME_OUT, TimeUnit.MINUTES)
            .build()
    }

    @Provides
    internal fun provideRetrofitBuilder(
        gson: Gson,
        okHttpClient: OkHttpClient
    ): Retrofit.Builder {

         return Retrofit.Builder()
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(okHttpClient)
    }


    @Provides
    fun provideRetrofit(builder: Retrofit.Builder): ApiClient {
        // Retrofit needs a base URL before build(), so it is set here and not in the shared
        // builder.
        return builder.baseUrl(AppData.MAIN_API_URL).build().create(ApiClient::class.java)
    }

    companion object {

        private const val CLIENT_TIME_OUT = 3L
        private const val CLIENT_DATE_FORMAT = "yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'"
    }
}
