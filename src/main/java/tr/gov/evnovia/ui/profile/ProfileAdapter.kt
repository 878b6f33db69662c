/*
 * Renders profile rows in a RecyclerView in three layouts: section headers, notification rows with
 * a switch, and clickable value rows for everything else. getItemViewType maps each item's type to
 * a view type, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it by
 * checking the holder's class. Switch states live in a map keyed by notification ID. The map is
 * seeded once in init from the starting list and updated on every toggle, and each toggle is also
 * passed to the caller's callback. Taps on value rows send the bound item to onItemClick.
 */
package tr.gov.evnovia.ui.profile

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import tr.gov.evnovia.R

class ProfileAdapter(
    private var profileItem: List<ProfileItem>,
    private val onItemClick: (profileItem: ProfileItem) -> Unit,
    private val onCheckedChangeListener: (profileItem: ProfileItem, isChecked: Boolean) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Maps notification ID to current switch state; if two items share an ID they share one entry,
     * and the later item's starting value wins in init.
     */
    private val hashMap = HashMap<Int, Boolean>()



    init {
        // Only BILDIRIM items are seeded: items with ID 4 (true) and ID 7 (false) give {4=true,
        // 7=false}.
        val bildirimItem = profileItem.filter { it.profileItemType == ProfileItemType.BILDIRIM }
        bildirimItem.forEach {
            hashMap[it.notificationID] = it.notificationValue
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // These numbers must match getItemViewType; any value other than 0 or 1, including the 3
        // it returns, gets the plain row layout.
        return when (viewType) {
            0 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.row_profile_header, parent, false)
                Header(view)
            }
            1 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.row_profile_bildirim, parent, false)
                Bildirim(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.row_profile, parent, false)
                ProfileViewHolder(view)
            }
        }
    }

    override fun getItemCount(): Int {
        return profileItem.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = profileItem[position]

        if (holder is ProfileViewHolder) {
            holder.txtTitle.text = item.header
            holder.txtValue.text = item.value
            // Both branches set the drawable and the background, so a recycled holder never keeps
            // the previous row's look; OTHER rows get no arrow and a fixed dark color, other types
            // get the next arrow and blue.
            when (item.profileItemType) {
                ProfileItemType.OTHER -> {
                    holder.txtValue.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                    holder.linear.setBackgroundColor(Color.parseColor("#333c3f"))
                }
                else -> {
                    holder.txtValue.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_navigate_next), null)
                    holder.linear.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.blue))
                }
            }

            // Set again on every bind so the lambda captures the item now shown, not the one the
            // holder was created for.
            holder.itemView.setOnClickListener {
                onItemClick.invoke(item)
            }

        } else if (holder is Bildirim) {
            holder.txtTitle.text = item.header
            // Read from hashMap, not item.notificationValue, so the last toggle shows after
            // rebinding; the ID must have been seeded in init or this throws.
            // The recycled holder's listener belongs to its previous row, so it goes before the state is set.
            holder.switchCompat.setOnCheckedChangeListener(null)
            holder.switchCompat.isChecked = hashMap[item.notificationID]!!
            holder.switchCompat.setOnCheckedChangeListener { _, isChecked ->
                hashMap[item.notificationID] = isChecked
                onCheckedChangeListener.invoke(item, isChecked)
            }
        } else if (holder is Header) {
            holder.txtHeader.text = item.header
        }

    }

    override fun getItemViewType(position: Int): Int {
        // HEADER gives 0 and BILDIRIM gives 1; BIRIM, E_IMZA and OTHER all give 3.
        return when (profileItem[position].profileItemType) {
            ProfileItemType.HEADER -> 0

            ProfileItemType.BILDIRIM -> 1
            else -> 3
        }
    }

    class ProfileViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val linear: LinearLayout = view.findViewById(R.id.linear)
        val txtTitle: TextView = view.findViewById(R.id.txtTitle)
        val txtValue: TextView = view.findViewById(R.id.txtValue)

    }

    class Bildirim(view: View) : RecyclerView.ViewHolder(view) {
        val txtTitle: TextView = view.findViewById(R.id.txtTitle)
        val switchCompat: SwitchCompat = view.findViewById(R.id.checkbox)
    }

    class Header(view: View) : RecyclerView.ViewHolder(view) {
        val txtHeader: TextView = view.findViewById(R.id.txtHeader)
    }

    /**
     * Replaces the list that getItemCount and binding read; the switch map keeps only the entries
     * seeded in init.
     */
    fun updateData(profileItem: List<ProfileItem>) {
        this.profileItem = profileItem
    }

    /**
     * The ID is the position itself, so it follows the index rather than the item at it.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
