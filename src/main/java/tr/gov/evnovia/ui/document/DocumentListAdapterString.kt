/*
 * Shows plain strings in rows from row_document_list using only the first text line, without click
 * handling.
 */
package tr.gov.evnovia.ui.document

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import tr.gov.evnovia.R

class DocumentListAdapterString(
    private val mainItems: List<String>,
) : RecyclerView.Adapter<DocumentListAdapterString.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_document_list, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount() = mainItems.size


    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = mainItems[position]
        holder.txtFirst.text = item
        // The layout's second line is hidden on every bind, and this adapter never shows it again,
        // so recycled rows stay single-line.
        holder.txtSecond.visibility = View.GONE
    }

    /**
     * Holds both views so lookups happen once per row, even though only txtFirst gets text.
     */
    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtFirst: TextView = view.findViewById(R.id.txtFirst)
        val txtSecond: TextView = view.findViewById(R.id.txtSecond)
    }
}
