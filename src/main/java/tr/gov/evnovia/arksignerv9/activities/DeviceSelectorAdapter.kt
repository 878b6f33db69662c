/*
 * Lists device names in a RecyclerView, one row per name, each with a spinner that starts hidden.
 * Tapping a row reports the name and its bound position to DeviceSelectorListener, then shows that
 * row's spinner.
 */
package tr.gov.evnovia.arksignerv9.activities

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tr.gov.evnovia.R

class DeviceSelectorAdapter(
    private val mainItems: List<String>,
    private val deviceSelectorListener: DeviceSelectorListener
) :
    RecyclerView.Adapter<DeviceSelectorAdapter.MyViewHolder>() {

    interface DeviceSelectorListener {
        fun onDeviceSelected(deviceName: String, position: Int)
    }

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtName: TextView = itemView.findViewById(R.id.txtName)
        val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val myView =
            LayoutInflater.from(parent.context).inflate(R.layout.row_device_selector, parent, false)
        return MyViewHolder(myView)
    }

    override fun getItemCount(): Int {
        return mainItems.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val deviceName = mainItems[position]
        holder.txtName.text = deviceName
        // Holders are recycled, so every bind resets the spinner. Otherwise a spinner shown after
        // a tap would reappear on whichever item reuses that holder.
        holder.progressBar.visibility = View.GONE

        // The name and position are captured when the row is bound. The listener runs before the
        // row's spinner is shown; binding the row again hides it.
        holder.itemView.setOnClickListener {
            deviceSelectorListener.onDeviceSelected(deviceName, position)
            holder.progressBar.visibility = View.VISIBLE
        }
    }
}
