/*
 * Renders the mixed list from the result screen: headers, InitializedObject rows, and any other
 * entries, which are cast to FinalizedObject. getItemViewType sorts each position into type 0, 1
 * or 2. onCreateViewHolder inflates a header row for type 0 and uses one shared result-row layout
 * for every other type. onBindViewHolder then dispatches on the holder's class. Items are read by
 * position from a list that the adapter never changes.
 */
package tr.gov.evnovia.arksignerv9.activities

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.aldarex.FinalizedObject
import tr.gov.evnovia.api.response.aldarex.InitializedObject
import tr.gov.evnovia.util.AldaRexHeaderModel
import tr.gov.evnovia.util.BaseModel

class AldaRexResultAdapter(private val mainItems: List<BaseModel>) :
    RecyclerView.Adapter<AldaRexResultAdapter.BaseViewHolder>() {

    override fun getItemCount() = mainItems.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        when (viewType) {
            0 -> HeaderHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.row_havale_header, parent, false)
            )
            else -> ItemHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.row_ark_signer_result, parent, false)
            )
        }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (holder is HeaderHolder) {
            // The cast relies on getItemViewType returning 0 only for AldaRexHeaderModel, so a
            // header position always gets a HeaderHolder.
            val header = mainItems[position] as AldaRexHeaderModel
            holder.txtName.text = header.name
            // The header layout has a count field, which this screen hides.
            holder.txtCount.visibility = View.GONE
        }
        if (holder is ItemHolder) {
            val item = mainItems[position]
            if (item is InitializedObject) {
                holder.txtEvrakKey.text = "${item.evrakKey}"
                holder.txtDesc.text = item.initializationMessage
            } else {
                val fItem = item as FinalizedObject
                holder.txtEvrakKey.text = "${fItem.evrakKey}"
                holder.txtDesc.text = fItem.finalizationMessage
            }
        }
    }

    // 0: header, 1: initialized object, 2: finalized object
    override fun getItemViewType(position: Int) = when {
        mainItems[position] is AldaRexHeaderModel -> 0
        mainItems[position] is InitializedObject -> 1
        else -> 2
    }

    open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class HeaderHolder(itemView: View) : BaseViewHolder(itemView) {
        val txtName: TextView = itemView.findViewById(R.id.txtName)
        val txtCount: TextView = itemView.findViewById(R.id.txtCount)
    }

    class ItemHolder(itemView: View) : BaseViewHolder(itemView) {
        val txtEvrakKey: TextView = itemView.findViewById(R.id.txtEvrakKey)
        val txtDesc: TextView = itemView.findViewById(R.id.txtDesc)
    }
}
