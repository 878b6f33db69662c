/*
 * Shows one of three lists passed in through the intent (distribution entries, attachments or
 * related items) in a single RecyclerView, and handles taps on attachment rows. Depending on the
 * row's contentLinkType, a tap downloads the item, opens its URL in a Custom Tab, opens
 * DocumentActivity for it or does nothing. Downloads go through DownloadUtil with an encrypted
 * request object. Their progress is posted to the progressDialog LiveData, and the observer
 * registered in onCreate turns that into ServiceProgressDialog calls. The otobanMi flag read in
 * onCreate is forwarded unchanged to both downloads and detail screens.
 */
package tr.gov.evnovia.ui.document

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import tr.gov.evnovia.R
import tr.gov.evnovia.api.request.Attachment
import tr.gov.evnovia.api.request.GetDocumentDownload
import tr.gov.evnovia.api.response.document.DocumentDistribution
import tr.gov.evnovia.base.BaseActivity
import tr.gov.evnovia.download.DownloadListener
import tr.gov.evnovia.download.DownloadUtil
import tr.gov.evnovia.util.ContentLinkType
import tr.gov.evnovia.util.ServiceProgressDialog
import tr.gov.evnovia.util.ViewContentType
import tr.gov.evnovia.util.actionViewIntent
import tr.gov.evnovia.util.encryptParamObject
import tr.gov.evnovia.util.getFilePath
import tr.gov.evnovia.util.md5
import tr.gov.evnovia.util.showFileAlert

@AndroidEntryPoint
class DocumentListDetailActivity : Hilt_DocumentListDetailActivity(), DocumentListAdapterAttachment.ItemClickListener {
    /**
     * Read from the launching intent with a default of false, then copied into GetDocumentDownload
     * and into the DocumentActivity extras.
     */
    private var otobanMi = false
    /**
     * Assigned only in the branches that install DocumentListAdapterAttachment, the only adapter
     * given this activity as click listener, so download always finds it set.
     */
    private lateinit var viewContentType: String
    /**
     * Pair of (visible, percent): true starts the dialog if needed and updates it to the percent,
     * false stops it.
     */
    val progressDialog = MutableLiveData<Pair<Boolean, Int>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document_list_detail)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        otobanMi = intent.getBooleanExtra("otobanMi", false)
        val distribution = intent.getParcelableArrayListExtra<DocumentDistribution>("DocumentDistribution")
        val attachmentList = intent.getParcelableArrayListExtra<Attachment>("AttachmentList")
        val interestList = intent.getParcelableArrayListExtra<Attachment>("DocumentInterestList")

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        // These checks run in sequence and each non-empty list replaces the adapter and title, so
        // if several are present the interest list wins over attachments, which wins over
        // distribution.
        if (!distribution.isNullOrEmpty()) {
            supportActionBar?.title = getString(R.string.evrakin_gidecegi_yerler)
            findViewById<RecyclerView>(R.id.recyclerView).adapter = DocumentListAdapterDistribution(distribution.toMutableList())
        }

        if (!attachmentList.isNullOrEmpty()) {
            viewContentType = ViewContentType.ATTACHMENT.toString()
            supportActionBar?.title = getString(R.string.evrakin_ekleri)
            findViewById<RecyclerView>(R.id.recyclerView).adapter = DocumentListAdapterAttachment(attachmentList, this)
        }

        if (!interestList.isNullOrEmpty()) {
            viewContentType = ViewContentType.INTEREST.toString()
            supportActionBar?.title = getString(R.string.ilgililer)
            findViewById<RecyclerView>(R.id.recyclerView).adapter = DocumentListAdapterAttachment(interestList, this)
        }

        // The observer is bound to this activity's lifecycle; the isShowing check lets repeated
        // progress values update one dialog rather than start a new one each time.
        progressDialog.observe(this) { progress ->
            if (progress.first) {
                if (!ServiceProgressDialog.isShowing()) {
                    ServiceProgressDialog.start(this@DocumentListDetailActivity)
                }
                ServiceProgressDialog.progressUpdate(progress.second)
            } else {
                ServiceProgressDialog.stop()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Types are compared as enum toString values; a null or unknown type matches no branch and is
     * ignored, the same as None.
     */
    override fun onItemClickListener(attachment: Attachment) {
        val contentLinkType = attachment.contentLinkType
        when {
            contentLinkType == ContentLinkType.Download.toString() -> downloadFile(attachment)
            contentLinkType == ContentLinkType.URL.toString() -> {
                val customTabsIntent = CustomTabsIntent.Builder()
                    .build()
                customTabsIntent.launchUrl(this, Uri.parse(attachment.url))
            }
            contentLinkType == ContentLinkType.Detail.toString() -> {
                val intent = Intent(this, DocumentActivity::class.java).apply {
                    putExtra("evrakKey", attachment.evrakKey)
                    putExtra("otobanMi", otobanMi)
                    putExtra("DocumentListType", attachment.documentListType)
                }
                startActivity(intent)
            }

            contentLinkType == ContentLinkType.None.toString() -> {}
        }
    }

    private fun downloadFile(attachment: Attachment) {
        // The cache name is the md5 of the key followed by the title, e.g. key 42 and title "Ek"
        // hash the string "42Ek", so the same attachment always maps to the same name.
        val filename = md5(attachment.evrakKey.toString() + attachment.title)
        val filePath = getFilePath(filename, this)
        val files = File(cacheDir.path).listFiles()
        // A cached copy of this attachment lets the user choose between re-downloading and opening it
        val file = files.firstOrNull { it.nameWithoutExtension == filename }
        if (file != null) {
            if (file.exists()) {
                // The first action downloads again to filePath, the second opens the existing
                // cached file.
                showFileAlert(this@DocumentListDetailActivity, { download(attachment.evrakKey, otobanMi, filePath) }, { actionViewIntent(this@DocumentListDetailActivity, file.path) })
            }
        } else {
            download(attachment.evrakKey, otobanMi, filePath)
        }
    }

    private fun download(evrakKey: Int, otobanMi: Boolean, filepath: String) {
        // The dialog is shown at 0 before the request starts, so it is visible even before the
        // first progress callback.
        progressDialog.value = Pair(true, 0)
        val getDocumentDownload = GetDocumentDownload(evrakKey, otobanMi, viewContentType)
        DownloadUtil().downloadFile(encryptParamObject(getDocumentDownload), filepath, listener = object : DownloadListener {
            override fun onFinish(file: File) {
                // The dialog is hidden before the downloaded file is handed to a viewer.
                progressDialog.value = Pair(false, 100)
                actionViewIntent(this@DocumentListDetailActivity, file.absolutePath)
            }

            override fun onProgress(progress: Int) {
                progressDialog.value = Pair(true, progress)
            }

            override fun onFailed(errMsg: String) {
                showAlert(errMsg)
                // On failure the message is shown and the dialog is hidden; nothing is opened.
                progressDialog.value = Pair(false, 0)
            }
        })
    }
}
