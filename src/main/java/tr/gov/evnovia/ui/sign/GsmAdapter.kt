/*
 * Shows each Gsm entry as a row with its number, operator name and a checkbox, and keeps at most
 * one row checked, like a radio group. A tap reports the Gsm to the OnClickListener, records that
 * row as selected and rebinds the whole list, so every checkbox is reset from selectedIndex.
 */
package tr.gov.evnovia.ui.sign

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.gsm.Gsm

class   GsmAdapter(private val mainItems: List<Gsm>, private val onClickListener: OnClickListener)
    : RecyclerView.Adapter<GsmAdapter.MyViewHolder>() {

    var  position: Int = 0

    /**
     * Starts at 0, so the first row shows as checked before any tap.
     */
    private var selectedIndex = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val inflatedView =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.row_mobile_numbers, parent, false)
        return MyViewHolder(
            inflatedView
        )
    }

    override fun getItemCount(): Int = mainItems.size

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val item = mainItems[position]

        // Holds the last position bound, not the selected one.
        this.position = position

        holder.run {

            txtMobile.text = item.mobile
            txtOperatorName.text = item.operatorName

            // This is the code provides radio button select one at a time behaviour
            checkbox.isChecked = selectedIndex == position
            linear.setOnClickListener {

                checkbox.isChecked = !checkbox.isChecked
                onClickListener.onItemClick(item)
                // Setting this and then rebinding every row clears the row that was checked
                // before. The toggle above is overwritten on rebind, so a second tap on the same
                // row leaves it checked.
                selectedIndex = position
                notifyDataSetChanged()

            }

        }
    }

    class MyViewHolder(inflatedView: View) : RecyclerView.ViewHolder(inflatedView) {
        val txtMobile: TextView = itemView.findViewById(R.id.txtMobile)
        val txtOperatorName: TextView = itemView.findViewById(R.id.txtOperatorName)
        val checkbox: CheckBox = itemView.findViewById(R.id.checkbox)
        val linear: LinearLayout = itemView.findViewById(R.id.linear)

    }

    interface OnClickListener {
        /**
         * Has an empty default body, so an implementer need not override it.
         */
        fun onItemClick(item: Gsm) {}
    }
}
