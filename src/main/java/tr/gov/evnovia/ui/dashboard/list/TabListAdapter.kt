/*
 * Renders a mixed list of dashboard entities in one row layout and picks what to show, and which
 * callback to fire, from each item's runtime type. The owning screen supplies the list and an
 * OnClickListener. onBindViewHolder fills the title, date and otoban marker, and row or icon taps
 * go back through the listener, so the adapter holds no navigation state of its own.
 */
package tr.gov.evnovia.ui.dashboard.list

import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.dashboard.Alert
import tr.gov.evnovia.api.response.dashboard.BaseEntity
import tr.gov.evnovia.api.response.dashboard.Notification
import tr.gov.evnovia.api.response.dashboard.Task

/**
 * The given list is kept by reference and read on every bind, so item count and positions follow
 * whatever that list holds.
 */
class TabListAdapter(
    private val mainItems: MutableList<BaseEntity>,
    private val onClickListener: OnClickListener
) :
    RecyclerView.Adapter<TabListAdapter.MyViewHolder>() {
    /**
     * Notification and task rows report only the document key, while alert rows pass the whole
     * Alert and tell a row tap apart from a tap on the action icon.
     */
    interface OnClickListener {
        fun onItemClick(evrakKey: Int?, otobanMi: Boolean)
        fun onAlertItemClick(alert: Alert, otobanMi: Boolean)
        fun onAlertClick(alert: Alert, otobanMi: Boolean)
    }

    /**
     * Row views are looked up once per inflated row, so a reused holder skips the view search.
     */
    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtTitle: TextView = view.findViewById(R.id.txtTitle)
        val txtDate: TextView = view.findViewById(R.id.txtDate)
        val txtOtoban: TextView = view.findViewById(R.id.txtOtoban)
        val imgAlertAction: ImageView = view.findViewById<ImageButton>(R.id.imgAlertAction)


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_dashboard_first, parent, false)
        return MyViewHolder(itemView)
    }


    override fun getItemCount(): Int {
        return mainItems.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = mainItems[position]

        if (item is Notification) {

            // FROM_HTML_MODE_LEGACY exists from API 24 (N); older devices use the single-argument
            // overload, which parses the same way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.txtTitle.text =
                    Html.fromHtml(item.bildirimMetni, Html.FROM_HTML_MODE_LEGACY)
            } else {
                holder.txtTitle.text = Html.fromHtml(item.bildirimMetni)
            }
            holder.txtDate.text = item.bildirimTarihi
            // otobanMi is an integer flag: only the value 1 shows the marker and becomes true for
            // the listener, and any other value hides it.
            holder.txtOtoban.isVisible = item.otobanMi == 1
            holder.itemView.setOnClickListener {
                onClickListener.onItemClick(
                    item.evrakKey,
                    item.otobanMi == 1
                )
            }
        } else if (item is Task) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.txtTitle.text =
                    Html.fromHtml(item.bildirimMetni, Html.FROM_HTML_MODE_LEGACY)
            } else {
                holder.txtTitle.text = Html.fromHtml(item.bildirimMetni)
            }
            holder.txtDate.text = item.bildirimTarihi
            holder.txtOtoban.isVisible = item.otobanMi == 1
            holder.itemView.setOnClickListener {
                onClickListener.onItemClick(
                    item.evrakKey,
                    item.otobanMi == 1
                )
            }
        } else if (item is Alert) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.txtTitle.text =
                    Html.fromHtml(item.konu, Html.FROM_HTML_MODE_LEGACY)
            } else {
                holder.txtTitle.text = Html.fromHtml(item.konu)
            }
            holder.txtDate.text = item.sonUyariTarihi
            // Alert rows never show the otoban marker and always report false. Only they show the
            // action icon, whose own click opens the alert actions instead of the row action.
            holder.txtOtoban.isVisible = false
            holder.imgAlertAction.isVisible = true
            holder.itemView.setOnClickListener {
                onClickListener.onAlertItemClick(item, false)
            }
            holder.imgAlertAction.setOnClickListener {
                onClickListener.onAlertClick(item, false)
            }



        }

    }

}
