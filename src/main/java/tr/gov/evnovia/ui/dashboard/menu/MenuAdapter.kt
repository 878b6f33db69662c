/*
 * Displays a list of Role entries, one row each, with a title, an optional count in parentheses
 * and a click that passes the role and its position to the listener given at construction. Each
 * holder looks up its two text views once, when the row is inflated from row_dashboard_second.
 */
package tr.gov.evnovia.ui.dashboard.menu

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.login.Role
import tr.gov.evnovia.util.AppData

class MenuAdapter(private val mainItems: List<Role>, private val onItemClickListener: OnClickListener) :
    RecyclerView.Adapter<MenuAdapter.MyViewHolder?>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v: View = LayoutInflater.from(parent.context).inflate(R.layout.row_dashboard_second, parent, false)
        return MyViewHolder(v)
    }

    override fun getItemCount(): Int {
        return mainItems.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val role = mainItems[position]
        try {
            // Looks up the title by resourceName; a null name makes the !! throw, and any
            // exception from the lookup falls back to showing the raw resourceName.
            holder.txtTitle.text = AppData.getString(holder.itemView.context, role.resourceName!!)
        } catch (e: Exception) {
            println("role.resourceName = " + role.resourceName)
            holder.txtTitle.text = role.resourceName
        }
        // For example a count of 3 shows "(3)"; when count is null the text view is left
        // unchanged.
        if (role.count != null)
            holder.txtCount.text = "(" + role.count + ")"
        // The click handler captures the position at bind time together with the role.
        holder.itemView.setOnClickListener {
            onItemClickListener.onItemClick(role, position)
        }
    }

    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtTitle: TextView = view.findViewById(R.id.txtTitle)
        val txtCount: TextView = view.findViewById(R.id.txtCount)
    }

    interface OnClickListener {
        fun onItemClick(role: Role, position: Int)
    }
}
