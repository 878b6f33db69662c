/*
 * Shows search results of several kinds in one list, each row with a name line and a detail line.
 * Employees show name and title, provinces or districts show name and details, and countries show
 * only the name with the detail line hidden. A selection leaves through RxBus rather than a
 * callback, so whoever subscribed for that model type receives it, and the adapter then closes the
 * SubstituteEmployeeSheet it was given.
 */
package tr.gov.evnovia.ui.permission.request

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.permission.Country
import tr.gov.evnovia.api.response.permission.ProvinceOrDistrictResponse
import tr.gov.evnovia.api.response.permission.SearchSubstituteEmployeeByNameResponse
import tr.gov.evnovia.util.BaseSearchModel
import tr.gov.evnovia.util.RxBus

class SubstituteEmployeeListAdapter (
    private val moduleItems: List<BaseSearchModel>,
    private val substituteEmployeeSheet: SubstituteEmployeeSheet
) : RecyclerView.Adapter<SubstituteEmployeeListAdapter.MyViewHolder>() {

    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtName: TextView = view.findViewById(R.id.txtName)
        val txtUnvan: TextView = view.findViewById(R.id.txtUnvan)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.row_substitute_employe,
            parent, false
        )
        return MyViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return moduleItems.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = moduleItems[position]
        // The list is typed only as BaseSearchModel, so what a row shows is picked by the item's
        // runtime type.
        when (item) {
            is SearchSubstituteEmployeeByNameResponse -> {
                holder.txtName.text = item.adiSoyadi
                holder.txtUnvan.text = item.unvanAdi
            }
            is ProvinceOrDistrictResponse -> {
                holder.txtName.text = item.locationName
                holder.txtUnvan.text = item.locationDetails
            }
            is Country -> {
                holder.txtName.text = item.countryName
                holder.txtUnvan.visibility = View.GONE
            }
        }
        // Publish the chosen item to subscribers and close the sheet
        holder.itemView.setOnClickListener {
            // The item is published before dismiss, so subscribers get it even as the sheet
            // closes.
            RxBus.publish(item)
            substituteEmployeeSheet.dismiss()
        }
    }
}
