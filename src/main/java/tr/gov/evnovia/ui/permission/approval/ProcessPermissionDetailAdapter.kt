/*
 * Lists a permission's approval steps in a RecyclerView, one row_process_list row per item in the
 * list it is given. Each row shows the item's name, title, approval state and action date as plain
 * text.
 */
package tr.gov.evnovia.ui.permission.approval

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.permission.EmployeePermissionProcessInfoResponse

class ProcessPermissionDetailAdapter(private val pemissionList: ArrayList<EmployeePermissionProcessInfoResponse>) : RecyclerView.Adapter<ProcessPermissionDetailAdapter.ProfileViewHolder>() {

    /**
     * The four text views are looked up once per inflated row, so binding only assigns text.
     */
    class ProfileViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtAdSoyad: TextView = view.findViewById(R.id.txtAdSoyad)
        val txtAmirUnvan: TextView = view.findViewById(R.id.txtAmirUnvan)
        val txtOnayDurumu: TextView = view.findViewById(R.id.txtOnayDurumu)
        val txtAmirIslemTarihi: TextView = view.findViewById(R.id.txtAmirIslemTarihi)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileViewHolder {
        return ProfileViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_process_list, parent, false))
    }

    override fun getItemId(position: Int): Long {
        // Ids equal positions: the row at position 2 has id 2.
        return position.toLong()
    }

    override fun getItemCount() = pemissionList.size

    override fun onBindViewHolder(holder: ProfileViewHolder, position: Int) {
        // The list is read directly, not copied, so later changes to it appear only after the
        // adapter is notified.
        val item = pemissionList[position]
        holder.txtAdSoyad.text = item.adiSoyadi
        holder.txtAmirUnvan.text = item.amirUnvan
        holder.txtOnayDurumu.text = item.amirOnayDurumu
        holder.txtAmirIslemTarihi.text = item.amirIslemTarihi
    }
}
