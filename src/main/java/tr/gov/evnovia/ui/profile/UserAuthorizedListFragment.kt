/*
 * Shows a bottom sheet that lists the GetUserAuthorizedUnit items passed in the fragment's
 * arguments. onCreate reads the list, and onCreateView inflates the sheet layout. The RecyclerView
 * is set up only once the dialog is shown, because it is looked up through the dialog rather than
 * through the fragment's view.
 */
package tr.gov.evnovia.ui.profile

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.authorized_list.GetUserAuthorizedUnit

class UserAuthorizedListFragment : BottomSheetDialogFragment() {

    /**
     * Filled in onCreate. It stays null when the arguments carry no list under the expected key.
     */
    private var arrayList: ArrayList<GetUserAuthorizedUnit>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The caller must put the list into the arguments under the key "GetUserAuthorizedUnit",
        // since showBottomSheet needs it to be non-null.
        arrayList = arguments?.getParcelableArrayList("GetUserAuthorizedUnit")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_authorize_list, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bottomSheetDialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // The show listener runs after the inflated layout has been attached to the dialog, so the
        // RecyclerView can be found there.
        bottomSheetDialog.setOnShowListener { dialog ->
            showBottomSheet()
        }
        return bottomSheetDialog
    }

    private fun showBottomSheet() {
        val listView = dialog!!.findViewById<View>(R.id.listView) as RecyclerView
        listView.layoutManager = LinearLayoutManager(activity)
        // The adapter gets a new mutable copy of the list plus this fragment, so changes the
        // adapter makes to its list do not touch arrayList.
        listView.adapter = UserAuthorizedListAdapters(arrayList!!.toMutableList(), this)

    }
}
