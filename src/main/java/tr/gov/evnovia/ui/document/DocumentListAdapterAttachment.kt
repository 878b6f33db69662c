/*
 * Lists Attachment items by title in rows from row_document_list and hands the tapped Attachment
 * to an ItemClickListener. Each bind sets txtFirst to the item's title and replaces the row's
 * click handler, so a recycled view always reports the item it now shows.
 */
package tr.gov.evnovia.ui.document

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import tr.gov.evnovia.R
import tr.gov.evnovia.api.request.Attachment

class DocumentListAdapterAttachment(
    private val mainItems: List<Attachment>,
    private val itemClickListener: ItemClickListener,
) : RecyclerView.Adapter<DocumentListAdapterAttachment.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_document_list, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount() = mainItems.size


    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = mainItems[position]
        holder.txtFirst.text = item.title
        holder.itemView.setOnClickListener {
            // Passes the Attachment object itself rather than its index, so the receiver needs no
            // access to mainItems.
            itemClickListener.onItemClickListener(item)
        }
    }

    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtFirst: TextView = view.findViewById(R.id.txtFirst)
    }

    interface ItemClickListener {
        fun onItemClickListener(attachment: Attachment)
    }
}
