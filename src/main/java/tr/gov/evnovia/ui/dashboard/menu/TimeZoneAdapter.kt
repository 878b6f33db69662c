/*
 * Shows a list of strings as RecyclerView rows from row_dashboard_second and passes taps back
 * through OnClickListener. onCreateViewHolder inflates a row, and MyViewHolder looks up its text
 * views once; onBindViewHolder then fills txtTitle and attaches the click handler.
 */
package tr.gov.evnovia.ui.dashboard.menu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import tr.gov.evnovia.R

class TimeZoneAdapter(
    private val mainItems: List<String>,
    private val onItemClickListener: OnClickListener,
) : RecyclerView.Adapter<TimeZoneAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_dashboard_second, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount() = mainItems.size


    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = mainItems[position]
        holder.txtTitle.text = item
        holder.itemView.setOnClickListener {
            // The index reported is the one this row was last bound with, and the handler is
            // replaced on every bind, so a recycled row never reports an earlier position.
            onItemClickListener.onItemClick(position)
        }
    }

    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtTitle: TextView = view.findViewById(R.id.txtTitle)
        val txtCount: TextView = view.findViewById(R.id.txtCount)
    }

    interface OnClickListener {
        fun onItemClick(position: Int)
    }
}
