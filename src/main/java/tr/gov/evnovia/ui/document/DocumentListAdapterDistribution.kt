/*
 * Shows DocumentDistribution entries in two-line rows from row_document_list, with no click
 * handling. onBindViewHolder puts gonderilenYerUzunAd in txtFirst and geregiBilgiTipNoUzunAd in
 * txtSecond; both text views are looked up once in MyViewHolder when the row is created.
 */
package tr.gov.evnovia.ui.document

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.document.DocumentDistribution

class DocumentListAdapterDistribution(
    private val mainItems: List<DocumentDistribution>,
) : RecyclerView.Adapter<DocumentListAdapterDistribution.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_document_list, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount() = mainItems.size


    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = mainItems[position]
        holder.txtFirst.text = item.gonderilenYerUzunAd
        // Both fields are set on every bind, so a recycled row keeps no text from the entry it
        // showed before.
        holder.txtSecond.text = item.geregiBilgiTipNoUzunAd
    }

    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtFirst: TextView = view.findViewById(R.id.txtFirst)
        val txtSecond: TextView = view.findViewById(R.id.txtSecond)
    }
}
