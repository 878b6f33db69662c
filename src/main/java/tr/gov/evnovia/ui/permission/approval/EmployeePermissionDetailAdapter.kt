/*
 * Shows a list of title/value pairs in a RecyclerView, one row_profile row for each
 * EmployeePermissionItem. The view holder finds its two text views once, and binding fills them
 * from header and desc and picks the title colour from the row's position. addItem only appends to
 * the list the adapter reads from and sends no change notification.
 */
package tr.gov.evnovia.ui.permission.approval

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import tr.gov.evnovia.R

class EmployeePermissionDetailAdapter(private var pemissionList: ArrayList<EmployeePermissionItem>) :
    RecyclerView.Adapter<EmployeePermissionDetailAdapter.ProfileViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_profile, parent, false)
        return ProfileViewHolder(view)
    }

    override fun getItemCount() = pemissionList.size

    /**
     * Both branches set a colour because a recycled holder keeps the colour of the row it last
     * showed. For example, a holder reused from position 12 would otherwise keep the highlight
     * colour at position 3.
     */
    override fun onBindViewHolder(holder: ProfileViewHolder, position: Int) {
        val item = pemissionList[position]
        holder.txtTitle.text = item.header
        holder.txtValue.text = item.desc
        // Rows after the first nine use a different title colour
        if (position > 8) {
            holder.txtTitle.setTextColor(
                ContextCompat.getColor(
                    holder.itemView.context,
                    R.color.text_high_light
                )
            )
        } else {
            holder.txtTitle.setTextColor(
                ContextCompat.getColor(
                    holder.itemView.context,
                    R.color.text_light_orange
                )
            )
        }
    }

    fun addItem(employeePermissionItem: EmployeePermissionItem) {
        pemissionList.add(employeePermissionItem)
    }


    /**
     * The id is the row index, so ids follow positions rather than the items shown in them.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


    /**
     * Holds the title and value views so binding does not look them up again for each row.
     */
    class ProfileViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val txtTitle: TextView = view.findViewById(R.id.txtTitle)
        val txtValue: TextView = view.findViewById(R.id.txtValue)

    }


}
