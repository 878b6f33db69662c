/*
 * Lets the user search employees by name, list the matches, and, from each row's menu, request one
 * of four PDF reports or open the phone dialer. Search and download requests go to the view model.
 * The activity reacts to three LiveData streams: result, progressDialog and pdfDownloadResult.
 * Each carries a pair whose first flag chooses between the success and error paths, and the
 * observer casts the second value to match that path. Each search result builds a new adapter
 * rather than updating the old one.
 */
package tr.gov.evnovia.ui.employee_report

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

import dagger.hilt.android.AndroidEntryPoint

import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.EmployeeReport
import tr.gov.evnovia.base.BaseActivity
import tr.gov.evnovia.util.ServiceProgressDialog
import tr.gov.evnovia.util.ViewContentTypeEmployee
import tr.gov.evnovia.util.actionViewIntent

@AndroidEntryPoint
class EmployeeReportActivity : Hilt_EmployeeReportActivity() {

    private val viewModel: EmployeeReportViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_employee_report)
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setTitle(getString(R.string.personel_rapor_sayfa))
        findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(Color.WHITE)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        initViewModel(viewModel)
        // The view model keeps a reference to this activity instance, so this assignment has to
        // happen here during creation.
        viewModel.employeeReportActivity = this

        // The layout manager is set once here; later calls to setAdapter only swap the adapter.
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)

        findViewById<MaterialButton>(R.id.buttonSearch).setOnClickListener {
            // Trimming makes whitespace-only input count as empty, so "   " shows the alert and no
            // search is sent.
            val name = findViewById<EditText>(R.id.edtSearch).text.toString().trim()
            if (name.isNullOrEmpty()) {
                showAlert("Lütfen personel adı giriniz.")
                return@setOnClickListener
            }
            viewModel.searchEmployeeToReportByName(name)
        }

        viewModel.result.observe(this) {
            // On success the second value is treated as a list, and any element that is not an
            // EmployeeReport is dropped.
            if (it.first) {
                val resultList: MutableList<EmployeeReport> = mutableListOf()
                (it.second as List<*>).forEach { element ->
                    if (element is EmployeeReport) {
                        resultList.add(element)
                    }
                }
                // An empty list still reaches setAdapter, so rows from the previous search are
                // cleared while the error text is shown.
                if (resultList.isEmpty()) {
                    findViewById<TextView>(R.id.txtError).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.txtError).visibility = View.GONE
                }
                setAdapter(resultList)
            } else {
                showAlert(it.second as String)
            }
        }

        viewModel.progressDialog.observe(this) {
            // The dialog is started only if it is not already open, so repeated progress events
            // reuse one dialog.
            if (it.first) {
                if (!ServiceProgressDialog.isShowing()) {
                    ServiceProgressDialog.start(this)
                }
                // The progress value may be any Number and is truncated to Int, so 42.7 becomes
                // 42.
                ServiceProgressDialog.progressUpdate((it.second as Number).toInt())
            } else {
                ServiceProgressDialog.stop()
            }
        }

        viewModel.pdfDownloadResult.observe(this) {
            if (it.first) {
                // On success the second value is the string handed to actionViewIntent; on failure
                // it is the message to show.
                actionViewIntent(this, it.second as String)
            } else {
                showAlert(it.second as String)
            }
        }

    }

    private fun setAdapter(employeeReportList: List<EmployeeReport>) {
        // Each call builds a fresh adapter over a mutable copy of the list.
        findViewById<RecyclerView>(R.id.recyclerView).adapter =
            EmployeeReportAdapter(mainItems = employeeReportList.toMutableList(),
                onClickListener = object : EmployeeReportAdapter.OnClickListener {
                    override fun menuButtonSeniorityReport(item: EmployeeReport) {
                        // Each report callback passes the row's kisiKey together with the
                        // ViewContentTypeEmployee that selects which report to download.
                        viewModel.downloadPdf(item.kisiKey, ViewContentTypeEmployee.SeniorityReport)
                    }

                    override fun menuButtonBiographyReport(item: EmployeeReport) {
                        viewModel.downloadPdf(item.kisiKey, ViewContentTypeEmployee.BiographyReport)
                    }

                    override fun menuButtonPlainBiographyReport(item: EmployeeReport) {
                        viewModel.downloadPdf(
                            item.kisiKey,
                            ViewContentTypeEmployee.PlainBiographyReport
                        )
                    }

                    override fun menuButtonKaymakamReport(item: EmployeeReport) {
                        viewModel.downloadPdf(
                            item.kisiKey,
                            ViewContentTypeEmployee.KaymakamAdayiTanitimKartiReport
                        )
                    }

                    override fun menuButtonPhoneReport(item: EmployeeReport) {
                        // The phone entry does no download; it goes straight to the dialer.
                        startCallIntent(item.telefonNo)
                    }
                })
    }

    private fun startCallIntent(phone: String?) {
        // A null or empty number shows the telefon_bos alert instead of opening the dialer.
        if (!phone.isNullOrEmpty()) {
            // ACTION_DIAL opens the dialer with the number filled in but places no call, so no
            // call permission is required.
            val callIntent = Intent(Intent.ACTION_DIAL)
            callIntent.data = Uri.parse("tel:$phone")
            startActivity(callIntent)
        } else {
            showAlert(getString(R.string.telefon_bos))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled in onCreate closes this screen; all other items go to the
        // superclass.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }

}
