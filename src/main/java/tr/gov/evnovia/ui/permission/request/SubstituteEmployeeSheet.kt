/*
 * Presents a bottom sheet listing substitute employee candidates passed in through the fragment
 * arguments. onCreate reads the list and onCreateView inflates the sheet layout. Once the dialog
 * is shown, the RecyclerView is found through the dialog and given a
 * SubstituteEmployeeListAdapter. Picking a row publishes it through that adapter and dismisses
 * this sheet.
 */
package tr.gov.evnovia.ui.permission.request

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.permission.SearchSubstituteEmployeeByNameResponse
import tr.gov.evnovia.util.BaseSearchModel

class SubstituteEmployeeSheet : BottomSheetDialogFragment() {
    private var arrayList: ArrayList<SearchSubstituteEmployeeByNameResponse>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Callers must put the list under this key; showBottomSheet dereferences it with !! and
        // throws if it is missing.
        arrayList = arguments?.getParcelableArrayList("GetUserAuthorizedUnit")
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.bottom_sheet_substitute_employee, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // The list is wired only in the show listener, when the dialog already holds the inflated
        // layout so findViewById can reach R.id.list.
        dialog.setOnShowListener {
            showBottomSheet()
        }
        return dialog
    }

    private fun showBottomSheet() {
        val personListEmployees = dialog!!.findViewById<RecyclerView>(R.id.list)!!
        with(personListEmployees) {
            layoutManager = LinearLayoutManager(requireActivity())
            addItemDecoration(DividerItemDecoration(context, (layoutManager as LinearLayoutManager).orientation))
            // The employee list is copied and handed over as BaseSearchModel; the adapter decides
            // per element how to draw it.
            val list = arrayList!!.toMutableList() as List<BaseSearchModel>
            adapter = SubstituteEmployeeListAdapter(
                list,
                this@SubstituteEmployeeSheet
            )
        }

    }

}
