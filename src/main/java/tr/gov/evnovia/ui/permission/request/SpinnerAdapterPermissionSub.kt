/*
 * Works the same way as the permission-type spinner adapter, but over the sub types of one
 * PermissionType, labelling each row with altIzinTuruAdi in the shared
 * custom_spinner_item_permission layout. getItem returns the SubPermissionType at the given
 * position, so the chosen sub type can be read straight from the spinner.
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

class SpinnerAdapterPermissionSub(val context: Context, private var subPermissionTypes: List<GetRemainingPermissionInfoResponse.PermissionType.SubPermissionType>) :
    BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        val holder: SpinnerAdapterPermissionSub.ItemRowHolder
        var view = convertView
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.custom_spinner_item_permission, parent, false)
            holder = SpinnerAdapterPermissionSub.ItemRowHolder(view)
            view.tag = holder
        } else {
            // Reuse relies on the tag set when the row was inflated above; a recycled view
            // carrying any other kind of tag would make this cast throw.
            holder = view.tag as SpinnerAdapterPermissionSub.ItemRowHolder
        }
        holder.label.text = subPermissionTypes.get(position).altIzinTuruAdi
        return view
    }

    override fun getItem(position: Int): GetRemainingPermissionInfoResponse.PermissionType.SubPermissionType {
        return subPermissionTypes.get(position)
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getCount(): Int {
        return subPermissionTypes.size
    }

    private class ItemRowHolder(row: View?) {
        val label: TextView

        init {
            // The row must contain txtSpinnerItem; the non-null cast throws if the row is null or
            // the view is absent.
            this.label = row?.findViewById<View>(R.id.txtSpinnerItem) as TextView
        }
    }
}
