/*
 * OkHttp interceptor that rewrites every outgoing request: it adds JSON headers and an x-api-key,
 * swaps the base URL, and adds the user's email and TC_NO headers when they are set.
 */
package tr.gov.evnovia.util

import okhttp3.Interceptor
import okhttp3.Response

class SupportInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()

        // Request customization: add request headers
        val requestBuilder = original.newBuilder()
            .addHeader("Content-Type", "application/json; charset=utf-8")
            .addHeader("Accept", "application/json")

        // AppData is read on each request, so a change to IS_TEST_USER applies from the next call.
        val apiKey = if (AppData.IS_TEST_USER) AppData.EBEACBBBAET else AppData.EBEACBBBAEP
        requestBuilder
                .addHeader("x-api-key", apiKey)

        // Plain text replace: a URL that lacks MAIN_API_URL passes through unchanged.
        val url = original.url.toString().replace(AppData.MAIN_API_URL, AppData.API_URL)
        requestBuilder.url(url)

        // Empty values are skipped, so these headers are never sent blank.
        if (AppData.EMAIL.isNotEmpty()) {
            requestBuilder.addHeader("servisikullanankullaniciadi", AppData.EMAIL)
        }

        if (AppData.TC_NO.isNotEmpty()) {
            requestBuilder.addHeader("servisikullanantcno", AppData.TC_NO)
        }

        val request = requestBuilder.build()
        return chain.proceed(request)
    }
}
