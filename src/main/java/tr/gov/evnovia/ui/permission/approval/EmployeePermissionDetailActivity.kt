/*
 * Shows one employee leave request's details, or its process steps, in a RecyclerView, with a
 * bottom sheet of actions opened from the floating button. onCreate reads the EmployeePermission
 * and process list from the intent extras, builds the sheet and calls setAdapter to fill the list.
 * The sheet's buttons either fetch the remaining leave balance and append it as rows, or fetch the
 * request's report file. Both network paths send an encrypted request object. The balance reply is
 * decrypted and parsed with Gson, while the report is saved through DownloadUtil, reused from the
 * cache when a copy with the same hashed name exists, and opened with a view intent.
 */
package tr.gov.evnovia.ui.permission.approval

import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import javax.inject.Inject
import tr.gov.evnovia.R
import tr.gov.evnovia.api.ApiClient
import tr.gov.evnovia.api.request.EmployeePermissionRequest
import tr.gov.evnovia.api.request.ViewReportContentRequest
import tr.gov.evnovia.api.response.BaseResponse
import tr.gov.evnovia.api.response.permission.EmployeePermission
import tr.gov.evnovia.api.response.permission.EmployeePermissionProcessInfoResponse
import tr.gov.evnovia.api.response.permission.GetRemainingPermissionInfoResponse
import tr.gov.evnovia.base.BaseActivity
import tr.gov.evnovia.download.DownloadListener
import tr.gov.evnovia.download.DownloadUtil
import tr.gov.evnovia.util.AESEncyption
import tr.gov.evnovia.util.ServiceProgressDialog
import tr.gov.evnovia.util.ServiceType
import tr.gov.evnovia.util.ViewContentTypeEmployee
import tr.gov.evnovia.util.actionViewIntent
import tr.gov.evnovia.util.encryptParamObject
import tr.gov.evnovia.util.getFilePath
import tr.gov.evnovia.util.md5
import tr.gov.evnovia.util.showFileAlert

/**
 * Hilt injects apiClient during super.onCreate, so it is ready for every click handler set up in
 * onCreate.
 */
@AndroidEntryPoint
class EmployeePermissionDetailActivity : Hilt_EmployeePermissionDetailActivity() {

    private lateinit var btnRemainingPermission: MaterialButton
    private lateinit var btnDownloadReportFile: MaterialButton
    private lateinit var btnClose: MaterialButton
    /**
     * Nine label/value rows built by setAdapter. It stays null when no permission extra was
     * passed.
     */
    private var list: ArrayList<EmployeePermissionItem>? = null
    private var adapter: EmployeePermissionDetailAdapter? = null
    /**
     * Both this and processList come from intent extras, and either may be null.
     */
    var permission: EmployeePermission? = null
    var processList: ArrayList<EmployeePermissionProcessInfoResponse>? = null
    /**
     * The bottom sheet holds the three action buttons, and each button dismisses it after its
     * action.
     */
    private lateinit var dialog: BottomSheetDialog

    @Inject
    lateinit var apiClient: ApiClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_employee_permission_detail)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.izin_onay)
        findViewById<FloatingActionButton>(R.id.fabButton).setColorFilter(Color.WHITE)
        permission = intent.getParcelableExtra("permission_item")
        processList = intent.getParcelableArrayListExtra("process_item")
        val mLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = mLayoutManager
        val inflater = layoutInflater
        // The view is inflated without a parent because the dialog becomes its container.
        val dialogView: View = inflater.inflate(R.layout.bottom_sheet_permission_detail, null)
        dialog = BottomSheetDialog(this)
        dialog.setContentView(dialogView)

        // These lookups work only after setContentView on the dialog. A missing id makes the !!
        // throw.
        btnRemainingPermission = dialog.findViewById(R.id.btnRemainingPermission)!!
        btnDownloadReportFile = dialog.findViewById(R.id.btnDownloadReportFile)!!
        btnClose = dialog.findViewById(R.id.btnClose)!!

        // This must run after the button lookups, since setAdapter sets btnDownloadReportFile's
        // visibility.
        setAdapter()

        btnRemainingPermission.setOnClickListener {
            // Only fetch once; the remaining-permission rows are appended after the 9 detail rows
            if (list!!.size == 9)
                getRemainingPermissionInfo()
            dialog.dismiss()
        }
        btnDownloadReportFile.setOnClickListener {
            downloadFile()
            dialog.dismiss()
        }
        btnClose.setOnClickListener {
            dialog.dismiss()
        }

        val fab = findViewById<FloatingActionButton>(R.id.fabButton)
        fab.setOnClickListener {
            dialog.show()
        }

    }

    /**
     * Rows follow a fixed order, and each null or empty field becomes "-"; for example, an empty
     * aciklama shows as "Açıklama:" with "-". The floating button becomes visible only here, when
     * a permission is present. The report button shows only when isReportFileExist is true.
     */
    private fun setAdapter() {
        permission?.let {
            list = arrayListOf(
                EmployeePermissionItem(
                    "Personel Tip:",
                    if (it.personelTipi.isNullOrEmpty()) "-" else it.personelTipi
                ),
                EmployeePermissionItem(
                    "Adı Soyadı :",
                    if (it.adiSoyadi.isNullOrEmpty()) "-" else it.adiSoyadi.toString()
                ),
                EmployeePermissionItem(
                    "Birim:",
                    if (it.birimAdi.isNullOrEmpty()) "-" else it.birimAdi.toString()
                ),
                EmployeePermissionItem(
                    "Unvan:",
                    if (it.unvanAdi.isNullOrEmpty()) "-" else it.unvanAdi.toString()
                ),
                EmployeePermissionItem(
                    "İzin Türü:",
                    if (it.izinTur.isNullOrEmpty()) "-" else it.izinTur
                ),
                EmployeePermissionItem(
                    "Başlama Tarihi:",
                    if (it.baslamaTarihi.isNullOrEmpty()) "-" else it.baslamaTarihi.toString()
                ),
                EmployeePermissionItem(
                    "Bitiş Tarihi:",
                    if (it.bitisTarihi.isNullOrEmpty()) "-" else it.bitisTarihi.toString()
                ),
                EmployeePermissionItem(
                    "Süre:",
                    if (it.izinSure.isNullOrEmpty()) "-" else it.izinSure.toString()
                ),
                EmployeePermissionItem(
                    "Açıklama:",
                    if (it.aciklama.isNullOrEmpty()) "-" else it.aciklama.toString()
                )
            )

            adapter = EmployeePermissionDetailAdapter(list!!)
            findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

            findViewById<FloatingActionButton>(R.id.fabButton).visibility = View.VISIBLE

            if (it.isReportFileExist)
                btnDownloadReportFile.visibility = View.VISIBLE
            else btnDownloadReportFile.visibility = View.GONE
        }

        // When processList is present, this adapter is set last, so it is what the RecyclerView
        // shows even if permission rows were built.
        processList?.let {
            findViewById<RecyclerView>(R.id.recyclerView).adapter =
                ProcessPermissionDetailAdapter(it)
        }

    }

    /**
     * Requires permission to be non-null, since it sends its kisiKey. The call runs on the io
     * scheduler, its result is handled on the main thread, and loading is hidden on both outcomes.
     */
    private fun getRemainingPermissionInfo() {
        showLoading()
        val request = EmployeePermissionRequest()
        request.kisiKey = permission!!.kisiKey
        apiClient.getRemainingPermissionInfo(encryptParamObject(request))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : io.reactivex.SingleObserver<BaseResponse<Any>> {
                override fun onSubscribe(d: Disposable) {
                }

                override fun onSuccess(t: BaseResponse<Any>) {
                    hideLoading()
                    // Any resultCode other than 200 shows only its description, and no rows are
                    // added.
                    if (t.resultCode != 200) {
                        showToast(t.resultDescription)
                    } else {
                        // The payload arrives encrypted in resultObjectEnc. The decrypted JSON is
                        // read using the generic type from RemainingPermissionInfoType.
                        val response = AESEncyption.decrypt(t.resultObjectEnc)
                        val type = RemainingPermissionInfoType().type
                        val result: GetRemainingPermissionInfoResponse =
                            Gson().fromJson(response, type)
                        // Two rows are appended, annual leave and carried-over annual leave, each
                        // turned into text with toString.
                        adapter?.addItem(
                            EmployeePermissionItem(
                                "Yıllık İzin",
                                result.remainingPermissionInfo.annualPermission.yillikIzin.toString()
                            )
                        )
                        adapter?.addItem(
                            EmployeePermissionItem(
                                "Devreden Yıllık İzin",
                                result.remainingPermissionInfo.annualPermission.devredenYillikIzin.toString()
                            )
                        )
                        adapter?.notifyDataSetChanged()
                        // Scrolls to index list.size - 1 so the newly appended rows come into
                        // view.
                        findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(list!!.size - 1)
                    }
                }

                override fun onError(e: Throwable) {
                    hideLoading()
                    showAlert(e)
                }

            })

    }

    /**
     * The cache name is the md5 of izinKey and kisiKey joined as text; for example, izinKey 12 and
     * kisiKey 34 hash "1234". If a cacheDir file's name without extension equals that hash,
     * showFileAlert receives a re-download action and an open-existing action. With no match, the
     * report downloads straight to dest.
     */
    private fun downloadFile() {
        permission?.let {
            val geciciAd = md5("" + it.izinKey + it.kisiKey)
            val dest = getFilePath(geciciAd, applicationContext)
            // Look for a previously downloaded copy in the cache directory
            val file = File(cacheDir.path).listFiles().find {
                it.nameWithoutExtension == geciciAd
            }
            if (file != null) {
                if (file.exists()) {
                    showFileAlert(this, { download(it.izinKey, dest) }) {
                        actionViewIntent(this, file.path)
                    }
                }
            } else download(it.izinKey, dest)
        }
    }


    /**
     * The progress dialog is started unless one is already showing. It is stopped on both finish
     * and failure. The request carries the given key as izinKey and the PermissionReport type
     * name, and DownloadUtil is set to PYS before downloading.
     */
    private fun download(reportKey: Int, dest: String) {
        if (!ServiceProgressDialog.isShowing()) ServiceProgressDialog.start(this@EmployeePermissionDetailActivity)
        val request = ViewReportContentRequest()
        request.izinKey = reportKey
        request.contentReportType = ViewContentTypeEmployee.PermissionReport.name
        val downloadUtil = DownloadUtil()
        downloadUtil.serviceType(ServiceType.PYS)
        downloadUtil.downloadFile(encryptParamObject(request), dest, object : DownloadListener {
            // The saved file is opened in a viewer as soon as the download completes.
            override fun onFinish(file: File) {
                ServiceProgressDialog.stop()
                actionViewIntent(this@EmployeePermissionDetailActivity, file.absolutePath)
            }

            override fun onProgress(progress: Int) {
                ServiceProgressDialog.progressUpdate(progress)
            }

            override fun onFailed(errMsg: String) {
                showAlert(errMsg)
                ServiceProgressDialog.stop()
            }

        })

    }

    /**
     * The toolbar's up arrow closes this screen. Other items get the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }
}
