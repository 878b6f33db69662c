/*
 * Lets the user pick a unit, a date range, text filters and three switches, then sends a detailed
 * document search through DocumentSearchViewModel. onCreate first asks for the unit list. A single
 * observer on result then tells the two replies apart by payload type: a list fills the spinner,
 * and a DocumentListResponse either shows a not-found toast or opens DocumentListActivity. A
 * failure in either call reaches showAlert as a string. Both date labels start at today and change
 * only through the date-picker dialog.
 */
package tr.gov.evnovia.ui.search

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.Window
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.button.MaterialButton
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.android.synthetic.main.activity_document_search.*
import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.autobahn.Autobahn
import tr.gov.evnovia.api.response.document_list.DocumentListResponse
import tr.gov.evnovia.base.BaseActivity
import tr.gov.evnovia.ui.document_list.DocumentListActivity
import tr.gov.evnovia.util.getMMDate
import tr.gov.evnovia.util.getMMMDate
import tr.gov.evnovia.util.getToday

@AndroidEntryPoint
class DocumentSearchActivity : Hilt_DocumentSearchActivity() {

    /**
     * Set from the unit-list reply, and the spinner adapter is built on the same list.
     */
    private lateinit var autobahnList: List<Autobahn>

    private val viewModel: DocumentSearchViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document_search)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = "Otoban Evrak Arama"
        }

        initViewModel(viewModel)
        // The reply to this request arrives through the result observer registered below, not as a
        // return value.
        viewModel.getExternalUnitListForAutobahn()

        imgDocumentNumber.setOnClickListener { edtDocumentNumber.text.clear() }
        imgDocumentCount.setOnClickListener { edtDocumentCount.text.clear() }
        imgKeywords.setOnClickListener { edtKeywords.text.clear() }
        linearStartDate.setOnClickListener { showDialog(txtStartDate) }
        linearEndDate.setOnClickListener { showDialog(txtEndDate) }
        // The labels hold dates formatted by getMMMDate, and the search turns them back with
        // getMMDate, so both helpers must agree on the label format.
        txtStartDate.text = getMMMDate(getToday(""))
        txtEndDate.text = getMMMDate(getToday(""))

        btnSearch.setOnClickListener {
            // No unit selected (the unit list has not arrived or failed) sends no request. The
            // selected unit must have a non-null birimKey.
            val key = (spinner.selectedItem as? Autobahn ?: return@setOnClickListener).birimKey!!
            // The start gets the first second of its day and the end gets the last, so equal
            // dates, such as the default today-to-today, still cover the whole day.
            val startDate = getMMDate(txtStartDate.text.toString()) + " 00:00:00"
            val endDate = getMMDate(txtEndDate.text.toString()) + " 23:59:59"
            val evrakNo = edtDocumentNumber.text.toString().trim()
            val evrakSayi = edtDocumentCount.text.toString().trim()
            val konu = edtKeywords.text.toString().trim()
            val isApprovalDocument = switchApprovalDocument.isChecked
            val isOutgoingDocument = switchOutGoing.isChecked
            val deletedVisible = switchDeleted.isChecked
            viewModel.documentSearch(
                key,
                startDate,
                endDate,
                evrakNo,
                evrakSayi,
                konu,
                isApprovalDocument,
                isOutgoingDocument,
                deletedVisible
            )
        }

        // result carries Pair(success, payload), and both view model calls post to it.
        viewModel.result.observe(this, { resp ->
            if (resp.first) {
                // This type check is the only thing that separates the unit-list reply from the
                // search reply.
                if (resp.second is List<*>) {
                    // filterIsInstance drops any element that is not an Autobahn before it reaches
                    // the spinner.
                    autobahnList = (resp.second as List<*>).filterIsInstance<Autobahn>()
                    val adapter = SpinnerAdapter(applicationContext, autobahnList)
                    spinner.adapter = adapter
                } else {
                    val searchResult = resp.second as DocumentListResponse
                    // A count of zero leaves the user on this screen with a toast, and only a
                    // non-empty result opens the list screen.
                    if (searchResult.documentListCount == 0) showToast(R.string.document_not_found)
                    else {
                        val intent = Intent(this, DocumentListActivity::class.java)
                        // The whole response travels as the extra named "search".
                        intent.putExtra("search", searchResult)
                        startActivity(intent)
                    }
                }
            } else showAlert(resp.second as String)
        })
    }

    /**
     * Opens a dialog without a title that holds a DatePicker. Confirm writes the chosen date into
     * the given label and Cancel leaves it unchanged.
     */
    private fun showDialog(item: TextView) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_date_picker)

        val datePicker: DatePicker = dialog.findViewById(R.id.datePicker)
        val btnCancel: MaterialButton = dialog.findViewById(R.id.btnCancel)
        val btnConfirm: MaterialButton = dialog.findViewById(R.id.btnConfirm)

        btnConfirm.setOnClickListener {
            // DatePicker months are zero-based, so month index 2 becomes 3 in the day.month.year
            // string passed to getMMMDate.
            val date =
                "${datePicker.dayOfMonth}.${datePicker.month + 1}.${datePicker.year}"
            item.text = getMMMDate(date)
            dialog.dismiss()
        }
        btnCancel.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar Up arrow closes this screen, and other items go to the default handling.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }
}
