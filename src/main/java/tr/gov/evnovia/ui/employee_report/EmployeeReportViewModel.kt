/*
 * Searches employees by name and downloads a report PDF for a chosen employee. The search sends an
 * encrypted name request off the main thread, then decrypts and parses the reply into the
 * inherited result LiveData, with loading and appError covering progress and failures. downloadPdf
 * looks in the cache directory for a file with the generated name. If it finds one it asks the
 * activity what to do; otherwise it calls download, which reports through progressDialog and
 * pdfDownloadResult.
 */
package tr.gov.evnovia.ui.employee_report

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import javax.inject.Inject
import tr.gov.evnovia.api.ApiClient
import tr.gov.evnovia.api.request.NameRequest
import tr.gov.evnovia.api.request.ViewReportContentRequest
import tr.gov.evnovia.api.response.BaseResponse
import tr.gov.evnovia.api.response.EmployeeReport
import tr.gov.evnovia.base.BaseViewModel
import tr.gov.evnovia.download.DownloadListener
import tr.gov.evnovia.download.DownloadUtil
import tr.gov.evnovia.util.AESEncyption
import tr.gov.evnovia.util.ServiceType
import tr.gov.evnovia.util.ViewContentTypeEmployee
import tr.gov.evnovia.util.actionViewIntent
import tr.gov.evnovia.util.addServerError
import tr.gov.evnovia.util.encryptParamObject
import tr.gov.evnovia.util.getFilePath
import tr.gov.evnovia.util.md5
import tr.gov.evnovia.util.showFileAlert

class EmployeeReportViewModel @Inject constructor(
    private val apiClient: ApiClient,
    var context: Context
) : BaseViewModel() {

    /**
     * Must be set before downloadPdf finds a cached file, because the prompt and the viewer go
     * through it; reading it unset throws UninitializedPropertyAccessException.
     */
    lateinit var employeeReportActivity: EmployeeReportActivity

    /**
     * First is whether the dialog shows, second the percentage: (true, 0) at start, (false, 100)
     * on success, (false, 0) on failure.
     */
    val progressDialog = MutableLiveData<Pair<Boolean, Int>>()

    /**
     * First tells success; second is then the file's absolute path, or the error message.
     */
    val pdfDownloadResult = MutableLiveData<Pair<Boolean, String>>()

    fun searchEmployeeToReportByName(name: String) {
        loading.value = true
        apiClient.searchEmployeeToReportByName(NameRequest(name).encryptParamObject())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<BaseResponse<List<EmployeeReport>>> {
                override fun onSubscribe(d: Disposable) {}
                override fun onSuccess(baseResponse: BaseResponse<List<EmployeeReport>>) {
                    loading.value = false
                    // Any code other than 200 is a failure, and the server description, passed
                    // through addServerError, is posted instead of a list.
                    if (baseResponse.resultCode != 200) {
                        result.value = Pair(false, baseResponse.resultDescription.addServerError())
                        return
                    }
                    // The list arrives AES-encrypted in resultObjectEnc; Gson needs the TypeToken
                    // to keep the List's element type.
                    val employeeList = Gson().fromJson<List<EmployeeReport>>(
                        AESEncyption.decrypt(baseResponse.resultObjectEnc),
                        object : TypeToken<List<EmployeeReport>>() {}.type
                    )

                    result.value = Pair(true, employeeList)
                }

                override fun onError(e: Throwable) {
                    loading.value = false
                    appError.value = e
                }
            })
    }


    fun downloadPdf(kisiKey: Int, viewContentTypeEmployee: ViewContentTypeEmployee) {
        // The base name is the MD5 of the current time in milliseconds.
        val fileName = md5(System.currentTimeMillis().toString())
        val filePath = getFilePath(fileName, context)
        // Matching ignores the extension, so a cached file with this base name and any extension
        // counts.
        val file = File(context.cacheDir.path).listFiles().firstOrNull { it.nameWithoutExtension == fileName }
               if(file != null){
                   if (file.exists()) { // Dosya var ise tekrar indirme yapılıp yapılmayacağı kullanıcıya sorulur
                       // The first callback downloads again to the new path, the second opens the
                       // existing file.
                       employeeReportActivity.showFileAlert({ download(kisiKey, viewContentTypeEmployee, filePath) }, { employeeReportActivity.actionViewIntent(file.path) })
                   }
               } else {
                   download(kisiKey, viewContentTypeEmployee, filePath)
               }
    }

    private fun download(kisiKey: Int, viewContentTypeEmployee: ViewContentTypeEmployee, filePath: String){
        progressDialog.value = Pair(true, 0)
        val request = ViewReportContentRequest()
        // The server receives the enum constant's name as the report type.
        request.contentReportType = viewContentTypeEmployee.name
        request.kisiKey = kisiKey

        val util = DownloadUtil()
        util.serviceType(ServiceType.PYS)
        util.downloadFile(
                request.encryptParamObject(),
                filePath,
                object : DownloadListener {
                    override fun onFinish(file: File) {
                        pdfDownloadResult.value = Pair(true, file.absolutePath)
                        progressDialog.value = Pair(false, 100)
                    }

                    override fun onProgress(progress: Int) {
                        progressDialog.value = Pair(true, progress)
                        println("onProgress = $progress")
                    }

                    override fun onFailed(errMsg: String) {
                        pdfDownloadResult.value = Pair(false, errMsg)
                        progressDialog.value = Pair(false, 0)
                    }
                })
    }
}
