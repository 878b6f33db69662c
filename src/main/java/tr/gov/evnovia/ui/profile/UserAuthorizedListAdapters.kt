/*
 * Shows the user's authorized units as buttons inside UserAuthorizedListFragment, marking the
 * default unit in red. Tapping a button publishes that unit on RxBus and dismisses the fragment,
 * so whichever RxBus subscriber receives it handles the change.
 */
package tr.gov.evnovia.ui.profile

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.authorized_list.GetUserAuthorizedUnit
import tr.gov.evnovia.util.RxBus

class UserAuthorizedListAdapters(
    private val moduleItems: List<GetUserAuthorizedUnit>,
    private val userAuthorizedListFragment: UserAuthorizedListFragment
) : RecyclerView.Adapter<UserAuthorizedListAdapters.MyViewHolder>() {

    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtName: MaterialButton = view.findViewById(R.id.txtName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_authorize, parent, false)
        return MyViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return moduleItems.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = moduleItems[position]
        holder.txtName.text = item.birimAdi

        // Color is set in both branches because a recycled holder would otherwise keep the
        // previous row's color.
        if (item.varsayilanMi) {
            holder.txtName.setTextColor(Color.RED)
        } else {
            holder.txtName.setTextColor(Color.BLACK)
        }

        // A new listener is set on every bind, replacing the one left from the holder's previous
        // item.
        holder.txtName.setOnClickListener {
            RxBus.publish(item)
            userAuthorizedListFragment.dismiss()
        }
    }
}
