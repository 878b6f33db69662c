/*
 * Feeds a spinner one row per Autobahn entry, showing each entry's birimAdi in the txtSpinnerItem
 * view of custom_spinner_item. Rows are recycled: a new row gets an ItemRowHolder stored in its
 * tag, and a reused row reads that holder back instead of searching the view again.
 */
package tr.gov.evnovia.ui.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.autobahn.Autobahn

class SpinnerAdapter(
  val context: Context,
  private var autobahnList: List<Autobahn>
) :
  BaseAdapter() {
    override fun getCount(): Int {
      return autobahnList.size
    }

    override fun getItem(position: Int): Autobahn {
      return autobahnList[position]
    }

    /**
     * Every position reports id 0, so callers must pick entries by position or through getItem.
     */
    override fun getItemId(position: Int): Long {
      return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
      var convertView = convertView
      val holder: ItemRowHolder
      if (convertView == null) {
        val inflater = LayoutInflater.from(context)
        convertView = inflater.inflate(R.layout.custom_spinner_item, parent, false)
        holder = ItemRowHolder(convertView)
        convertView!!.tag = holder
      } else {
        // A recycled row always carries a holder, because a row only comes back from the view that
        // tagged it above.
        holder = convertView.tag as ItemRowHolder
      }
      holder.label?.text = autobahnList[position].birimAdi
      return convertView
    }

    private class ItemRowHolder(row: View?) {
      val label: TextView?

      init {
        label = row?.findViewById<View>(R.id.txtSpinnerItem) as TextView
      }
    }
  }
