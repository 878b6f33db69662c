/*
 * Binds MainItemModel rows to row_main views and reports a tapped row's RoleType through the
 * caller's onItemClick callback.
 */
package tr.gov.evnovia.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import tr.gov.evnovia.R
import tr.gov.evnovia.util.RoleType
import java.util.Locale

class MainAdapter(
    private val mainItems: List<MainItemModel>,
    private val onItemClick: (RoleType) -> Unit
) :
    RecyclerView.Adapter<MainAdapter.MyViewHolder>() {

    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgIcon: ImageView = view.findViewById(R.id.imgIcon)
        val txtTitle: TextView = view.findViewById(R.id.txtTitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return MyViewHolder(inflater.inflate(R.layout.row_main, parent, false))
    }

    override fun getItemCount() = mainItems.size

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = mainItems[position]
        holder.imgIcon.setImageResource(item.icon)
        // Uppercasing uses the Turkish locale, so i becomes İ and ı becomes I, which a non-Turkish
        // default locale would map differently.
        holder.txtTitle.text = item.title.uppercase(Locale("tr"))
        holder.txtTitle.setTextColor(
            ContextCompat.getColor(
                holder.itemView.context,
                item.titleColor
            )
        )

        // The listener is set again on each bind, so a recycled view reports the role of the item
        // it now shows.
        holder.itemView.setOnClickListener {
            onItemClick.invoke(item.roleType)
        }
    }
}
