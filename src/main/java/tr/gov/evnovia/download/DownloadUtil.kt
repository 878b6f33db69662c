/*
 * Downloads a document through ApiClient and writes it to a file whose extension comes from the
 * response's Content-Type. The result goes to a DownloadListener. Each call gets a fresh Retrofit
 * client built from one OkHttpClient.Builder, which is kept between calls and has its progress
 * interceptor swapped. The request runs on this instance's single background thread, so downloads
 * run one at a time in call order. Every listener callback is posted to the main thread.
 * serviceType picks the endpoint and is read when the queued task runs, not when downloadFile is
 * called.
 */
package tr.gov.evnovia.download

import android.os.Handler
import android.os.Looper
import java.net.SocketTimeoutException
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import tr.gov.evnovia.api.ApiClient
import tr.gov.evnovia.api.request.BaseRequest
import tr.gov.evnovia.util.AppData
import tr.gov.evnovia.util.ServiceType
import tr.gov.evnovia.util.SupportInterceptor
import tr.gov.evnovia.util.getExtension

class DownloadUtil {

    /**
     * Created in init. Its one thread takes download tasks in submission order.
     */
    private val mExecutorService: ExecutorService

    /**
     * Null until the first download, then reused by every later call.
     */
    private var mBuilder: OkHttpClient.Builder? = null

    /**
     * EBYS routes to viewContent; any other value routes to viewReportContent.
     */
    private var serviceType : ServiceType = ServiceType.EBYS

    /**
     * A change made while a download is still queued also affects that download, because the task
     * reads the field only when it starts.
     */
    fun serviceType(serviceType: ServiceType) {
        this.serviceType = serviceType
    }

    // Posts listener callbacks to the main thread
    private inner class MainThreadExecutor : Executor {
        /**
         * Bound to the main looper, so every posted Runnable runs on the UI thread.
         */
        private val handler = Handler(Looper.getMainLooper())
        override fun execute(r: Runnable) {
            handler.post(r)
        }

    }

    fun downloadFile(baseRequest: BaseRequest?, filePath: String?, listener: DownloadListener?) {
        val executor = MainThreadExecutor()

        val interceptor = DownloadInterceptor(executor, listener)

        val logginInterceptor = HttpLoggingInterceptor()

        logginInterceptor.level = HttpLoggingInterceptor.Level.NONE

        // A later call puts its progress interceptor in place of the previous call's, so each
        // listener hears only its own download.
        mBuilder = if (mBuilder != null) {
            // Slot 1 matches the add order below: logging is 0, progress is 1, SupportInterceptor
            // is 2.
            mBuilder!!.apply { interceptors()[1] = interceptor }
        } else {
            // Timeouts here are DEFAULT_TIMEOUT minutes, so twenty minutes each, and failed
            // connections are retried.
            OkHttpClient.Builder()
                .addInterceptor(logginInterceptor)
                .addInterceptor(interceptor)
                .addInterceptor(SupportInterceptor())
                .retryOnConnectionFailure(true)
                .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.MINUTES)
                .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.MINUTES)
                .readTimeout(DEFAULT_TIMEOUT, TimeUnit.MINUTES)
        }

        // build() takes the builder's interceptors as they stand now, so this client keeps the
        // current call's listener.
        val apiService = Retrofit.Builder()
            .baseUrl(AppData.MAIN_API_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(mBuilder!!.build())
            .build().create(ApiClient::class.java)

        mExecutorService.execute {
            try {
                // A null baseRequest throws here. The catch below reports it through onFailed.
                val response = if (serviceType == ServiceType.EBYS) apiService.viewContent(baseRequest!!).execute() else apiService.viewReportContent(baseRequest!!).execute()
                // Only 200 counts as success. Any other code, such as 404, goes to onFailed with
                // the HTTP reason phrase.
                if (response.raw().code == 200) {
                    val extensionId = response.headers().get("Content-Type")?.let { getExtension(it) }
                    // A missing Content-Type header and an empty extension both end in this
                    // failure message.
                    if (extensionId.isNullOrEmpty()) {
                        listener?.let {
                            executor.execute {
                                listener.onFailed("Evrak bilgisi bulunamadı.")
                            }
                        }
                    } else {
                        // If filePath is /data/doc and getExtension returns pdf, the name is
                        // /data/doc.pdf. A null filePath gives null.pdf through the string
                        // template.
                        val filename = "$filePath.$extensionId"
                        // A null body throws on the second argument's dereference. That error goes
                        // to the catch block.
                        val file = FileUtil.writeFile(
                            filename,
                            response.body(),
                            response.body()!!.byteStream()
                        )
                        listener?.let {
                            executor.execute {
                                listener.onFinish(file)
                            }
                        }
                    }
                } else {
                    val message = response.raw().message
                    listener?.let {
                        executor.execute {
                            listener.onFailed(message)
                        }
                    }
                }
            } catch (e: Exception) {
                listener?.let {
                    // A timeout gets its own fixed message. Any other exception passes its own
                    // message, which may be null.
                    if (e is SocketTimeoutException) {
                        executor.execute {
                            listener.onFailed("Bağlantı zaman aşımına uğradı.")
                        }
                    } else {
                        executor.execute {
                            listener.onFailed(e.message)
                        }
                    }
                }
                // The trace is printed even when there is no listener.
                e.printStackTrace()
            }
        }
    }

    companion object {

        /**
         * Minutes, applied to connect, write and read.
         */
        private val DEFAULT_TIMEOUT = 20L
    }

    init {
        mExecutorService = Executors.newSingleThreadExecutor()
    }


}
