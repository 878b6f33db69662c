/*
 * Lists an employee's permission records, one row per EmployeePermissionResponse showing its type,
 * approval status, state and date range. Interaction goes back to the owner through two callbacks
 * given at construction: a long press on the row passes the whole record, and a tap on the info
 * button passes only its izinKey. The adapter keeps the list it was given and reads it directly
 * for the count and for binding.
 */
package tr.gov.evnovia.ui.permission.request

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.permission.EmployeePermissionResponse

class UserPermissionAdapter(
    private var pemissionList: ArrayList<EmployeePermissionResponse>,
    private val onLongClickListener: (EmployeePermissionResponse) -> Unit,
    private val employeePermissionProcessInfo: (Int) -> Unit
) : RecyclerView.Adapter<UserPermissionAdapter.ProfileViewHolder>() {


    class ProfileViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtIzinTipAdi: TextView = view.findViewById(R.id.txtIzinTipAdi)
        val txtDate: TextView = view.findViewById(R.id.txtDate)
        val txtIzinOnayDurum: TextView = view.findViewById(R.id.txtIzinOnayDurum)
        val txtIzinDurumTipiAdi: TextView = view.findViewById(R.id.txtIzinDurumTipiAdi)
        val imgInfo: ImageView = view.findViewById<ImageButton>(R.id.imgInfo)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.row_user_permission_list,
            parent, false
        )

        return ProfileViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return pemissionList.size
    }

    override fun onBindViewHolder(holder: ProfileViewHolder, position: Int) {
        val item = pemissionList.get(position)
        holder.txtIzinTipAdi.text = item.izinTipAdi
        holder.txtIzinOnayDurum.text = item.izinOnayDurumTipAdi
        holder.txtIzinDurumTipiAdi.text = item.izinDurumTipAdi
        // The range is joined with a spaced dash, so start A and end B show as "A - B".
        holder.txtDate.text = item.baslamaTarihi + " - " + item.bitisTarihi

        holder.itemView.setOnLongClickListener {
            onLongClickListener(item)
            // Returning true consumes the long press, so no ordinary click follows it.
            true
        }

        holder.imgInfo.setOnClickListener {
            employeePermissionProcessInfo.invoke(item.izinKey)
        }
    }

    override fun getItemId(position: Int): Long {
        // The id is just the position, so row 3 reports 3L and ids shift whenever rows are added
        // or removed before it.
        return position.toLong()
    }
}
