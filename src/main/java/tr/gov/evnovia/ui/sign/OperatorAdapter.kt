/*
 * Feeds operator names to a list or spinner widget, with one row per Operator, and reuses row
 * views through a holder stored in each view's tag.
 */
package tr.gov.evnovia.ui.sign

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.gsm.Operator

class OperatorAdapter(
    val context: Context,
    private var operatorList: List<Operator>
) : BaseAdapter() {


    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val view: View
        val holder: ItemRowHolder

        // New rows are inflated without being attached to the parent, and the holder is stored in
        // the tag so that reused rows skip the view lookup.
        if (convertView == null) {
            val layoutInflater =
                LayoutInflater.from(context)
            view =
                layoutInflater.inflate(R.layout.custom_spinner_item, parent, false)
            holder = ItemRowHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ItemRowHolder
        }

        holder.label.text = operatorList[position].operatorName

        return view
    }

    override fun getItem(position: Int): Operator {
        return operatorList[position]
    }

    override fun getItemId(position: Int): Long {
        return 0L
    }

    override fun getCount(): Int {
        return operatorList.size
    }

    /**
     * Caches the row's label; the cast throws if the row is null or lacks txtSpinnerItem.
     */
    private class ItemRowHolder(row: View?) {

        val label: TextView = row?.findViewById<View>(R.id.txtSpinnerItem) as TextView

    }
}
