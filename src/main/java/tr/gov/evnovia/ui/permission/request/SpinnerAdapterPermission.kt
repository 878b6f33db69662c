/*
 * Feeds permission types into a spinner, with each row showing the type's description in the
 * custom_spinner_item_permission layout. Rows are recycled through a holder stored in the view
 * tag. getItem hands back the full PermissionType, so the selection can be read straight from the
 * spinner.
 */
package tr.gov.evnovia.ui.permission.request

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.permission.GetRemainingPermissionInfoResponse

class SpinnerAdapterPermission(
    val context: Context,
    private var permissionTypes: List<GetRemainingPermissionInfoResponse.PermissionType>
) :
    BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        val holder: SpinnerAdapterPermission.ItemRowHolder
        var view = convertView
        // A fresh row is inflated only when the spinner has nothing to recycle; its holder is
        // stored in the tag so later reuse skips the findViewById lookup.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.custom_spinner_item_permission, parent, false)
            holder = SpinnerAdapterPermission.ItemRowHolder(view)
            view.tag = holder
        } else {
            holder = view.tag as SpinnerAdapterPermission.ItemRowHolder
        }
        holder.label.text = permissionTypes.get(position).description
        return view
    }

    override fun getItem(position: Int): GetRemainingPermissionInfoResponse.PermissionType {
        return permissionTypes.get(position)
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getCount(): Int {
        return permissionTypes.size
    }

    /**
     * Requires the row to contain txtSpinnerItem; the non-null cast throws when the row is null or
     * lacks that view.
     */
    private class ItemRowHolder(row: View?) {
        val label: TextView

        init {
            this.label = row?.findViewById<View>(R.id.txtSpinnerItem) as TextView
        }
    }
}
