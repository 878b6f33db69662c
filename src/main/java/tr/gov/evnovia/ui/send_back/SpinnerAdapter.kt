/*
 * Feeds the send-back spinner one row per DocumentPerson, showing personelAdSoyad in the
 * txtSpinnerItem view of custom_spinner_item. A new row stores an ItemRowHolder in its tag and a
 * recycled row reuses it. SendBackActivity reads the chosen person's personelKisiKey through
 * getItem.
 */
package tr.gov.evnovia.ui.send_back

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.route.DocumentPerson

class SpinnerAdapter(
    val context: Context,
    private var personList: List<DocumentPerson>
) :
    BaseAdapter() {
    override fun getCount(): Int {
        return personList.size
    }

    override fun getItem(position: Int): DocumentPerson {
        return personList[position]
    }

    /**
     * Every position reports id 0, so selection must go by position or getItem.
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
            // A recycled row always has a holder, since only rows built above come back here.
            holder = convertView.tag as ItemRowHolder
        }
        holder.label?.text = personList[position].personelAdSoyad
        return convertView
    }

    private class ItemRowHolder(row: View?) {
        val label: TextView?

        init {
            label = row?.findViewById<View>(R.id.txtSpinnerItem) as TextView
        }
    }
}
