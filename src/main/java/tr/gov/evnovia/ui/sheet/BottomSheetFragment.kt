/*
 * Shows a bottom-sheet dialog with one date picker that fills in either a start date or an end
 * date, depending on the selected tab. When the host is not a SubRoleActivity, an Alert must be
 * passed in the arguments, and Confirm saves its warning range through SheetViewModel. Inside
 * SubRoleActivity no alert is read, so the sheet instead passes the range and a checkbox state to
 * the activity's getDocument. The views are wired only after the dialog is shown, and then the
 * sheet is expanded. Dates are displayed through getMMMDate and converted back through getMMDate
 * before being sent.
 */
package tr.gov.evnovia.ui.sheet

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.TextView
import androidx.fragment.app.viewModels
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import dagger.hilt.android.AndroidEntryPoint
import java.util.Calendar
import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.dashboard.Alert
import tr.gov.evnovia.base.BaseActivity
import tr.gov.evnovia.ui.subrole.SubRoleActivity
import tr.gov.evnovia.util.getMMDate
import tr.gov.evnovia.util.getMMMDate

@AndroidEntryPoint
class BottomSheetFragment : Hilt_BottomSheetFragment() {

    /**
     * The view model is scoped to this fragment, and it is handed to the host only when the host
     * is not a SubRoleActivity.
     */
    private val viewModel by viewModels<SheetViewModel>()
    private var alert: Alert? = null
    override fun onAttach(context: Context) {
        super.onAttach(context)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (activity !is SubRoleActivity) {
            // The !! throws if the "alert" argument is missing. Inside SubRoleActivity the field
            // stays null, and that null later selects the document mode.
            alert = arguments?.getParcelable<Alert>("alert")!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.bottom_sheet_date_picker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (activity !is SubRoleActivity) {
            (activity as BaseActivity).initViewModel(viewModel)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (activity !is SubRoleActivity) {
            // This mirrors onViewCreated and only touches result in the mode where the host
            // received the view model.
            viewModel.result.removeObservers(this)
        }
    }

    /**
     * Runs the wiring in the show listener so that dialog.findViewById finds the inflated sheet
     * layout. The listener runs again each time the dialog is shown.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return (super.onCreateDialog(savedInstanceState) as BottomSheetDialog).also { dialog ->
            dialog.setOnShowListener {
                alertBottomSheet()
                // Opens the sheet fully instead of at its collapsed height.
                dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

    }

    private fun alertBottomSheet() {
        dialog?.let {
            // Each !! requires these ids to exist in bottom_sheet_date_picker.
            val box = it.findViewById<CheckBox>(R.id.checkboxDeleted)!!
            val txtAlertInfo = it.findViewById<TextView>(R.id.txtAlertInfo)!!
            val txtStartDate = it.findViewById<TextView>(R.id.txtStartDate)!!
            val txtEndDate = it.findViewById<TextView>(R.id.txtEndDate)!!
            val tabLayout = it.findViewById<TabLayout>(R.id.tabLayout)!!
            val picker = it.findViewById<DatePicker>(R.id.datePicker)!!
            val btnClose = it.findViewById<MaterialButton>(R.id.btnClose)!!
            val btnConfirm = it.findViewById<MaterialButton>(R.id.btnConfirm)!!
            val btnGetDocument = it.findViewById<MaterialButton>(R.id.btnGetDocument)!!
            // Selected tab: 0 edits the start date, 1 edits the end date
            var position = 0

            btnClose.setOnClickListener {
                dialog!!.dismiss()
            }

            btnConfirm.setOnClickListener {
                // Start times are pinned to 00:00:00 and end times to 23:59:00, so the range runs
                // from the start of the first day to the last minute of the last day.
                val startDate = "${getMMDate(txtStartDate.text.toString())} 00:00:00"
                val endDate = "${getMMDate(txtEndDate.text.toString())} 23:59:00"
                // This is only reachable when alert is non-null, because btnConfirm is hidden in
                // the null-alert mode.
                viewModel.insertAlert(alert!!.evrakKey!!, startDate, endDate)
                dismiss()
            }

            btnGetDocument.setOnClickListener {
                // btnGetDocument is shown only when alert is null, which happens only inside
                // SubRoleActivity, so the cast below matches the host.
                val startDate = "${getMMDate(txtStartDate.text.toString())} 00:00:00"
                val endDate = "${getMMDate(txtEndDate.text.toString())} 23:59:00"
                (activity as SubRoleActivity).getDocument(startDate, endDate, box.isChecked)
                dismiss()
            }

            // A null alert means document mode: both fields start at the picker's current date.
            // The month is zero-based, so a picker month of 0 is written as 1.
            if (alert == null) {
                txtStartDate.text = getMMMDate("${picker.dayOfMonth}.${picker.month + 1}.${picker.year}")
                txtEndDate.text = getMMMDate("${picker.dayOfMonth}.${picker.month + 1}.${picker.year}")
                box.visibility = View.VISIBLE
                btnGetDocument.visibility = View.VISIBLE
                btnConfirm.visibility = View.GONE
                txtAlertInfo.visibility = View.GONE
            } else {
                box.visibility = View.GONE
                btnGetDocument.visibility = View.GONE
                btnConfirm.visibility = View.VISIBLE
                txtAlertInfo.visibility = View.VISIBLE
                // Uses the alert's stored date when present, and otherwise falls back to the
                // picker's date.
                txtStartDate.text = if (alert!!.uyariTarihi.isNullOrEmpty()) {
                    getMMMDate("${picker.dayOfMonth}.${picker.month + 1}.${picker.year}")
                } else {
                    getMMMDate(alert!!.uyariTarihi!!)
                }
                txtEndDate.text = if (alert!!.sonUyariTarihi.isNullOrEmpty()) {
                    getMMMDate("${picker.dayOfMonth}.${picker.month + 1}.${picker.year}")
                } else {
                    getMMMDate(alert!!.sonUyariTarihi!!)
                }
            }

            val instance = Calendar.getInstance()
            val date = instance.time

            if (activity !is SubRoleActivity) {
                // Blocks past days when setting an alert. The lower bound sits 10000 ms before the
                // current time.
                picker.minDate = date.time - 10000
            }
            // Moves the picker to today's date. The text fields keep whatever was written above
            // until the user changes the picker.
            picker.init(
                instance.get(Calendar.YEAR),
                instance.get(Calendar.MONTH),
                instance.get(Calendar.DAY_OF_MONTH)
            ) { _, year, month, day ->
                when (position) {
                    // Tab 0 routes picker changes to the start field, and tab 1 routes them to the
                    // end field.
                    0 -> {
                        txtStartDate.text = getMMMDate("$day.${month + 1}.$year")
                    }
                    1 -> {
                        txtEndDate.text = getMMMDate("$day.${month + 1}.$year")
                    }
                }
            }

            // Switching tabs only changes which field later picker changes write to. The picker is
            // not moved to the other field's date.
            tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // The !! throws if the callback ever receives a null tab.
                    position = tab?.position!!
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {}

                override fun onTabReselected(tab: TabLayout.Tab?) {}
            })
        }
    }

}
