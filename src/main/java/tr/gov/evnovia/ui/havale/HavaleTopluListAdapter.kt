/*
 * Shows a mixed list of section headers and selectable units, where the user ticks units and flips
 * each one between the "geregi" and "bilgi" labels. mainItems sets the view type of each row. Two
 * lists, array and switchArray, hold each position's checked flag and switch state, and both are
 * indexed the same way as mainItems. Binding a header records its position by header type. Ticking
 * an item then recounts the ticked items of that type and refreshes the matching header. The
 * caller reads getSelectedItems to collect the ticked units.
 */
package tr.gov.evnovia.ui.havale

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.Pair
import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.havale_transfer.Birimler
import tr.gov.evnovia.api.response.havale_transfer.GeregiBilgiTur
import tr.gov.evnovia.util.BaseModel
import tr.gov.evnovia.util.HeaderModel
import tr.gov.evnovia.util.HeaderModelType

class HavaleTopluListAdapter(private val mainItems: List<BaseModel>, private val geregiBilgiTurList: List<GeregiBilgiTur>) :
    RecyclerView.Adapter<HavaleTopluListAdapter.BaseViewHolder>() {

    /**
     * Holds a checked flag and the item for each position, so position i matches mainItems[i],
     * headers included; updateSelectedItemCount relies on this to reach a HeaderModel through it.
     */
    private val array = ArrayList<Pair<Boolean, BaseModel>>()
    /**
     * Holds the switch state for each position: false shows the geregi label in white, true shows
     * the bilgi label in green.
     */
    private val switchArray = ArrayList<Pair<Boolean, BaseModel>>()

    /**
     * Holds the positions of the three header kinds; each one is set only when that header is
     * bound and stays 0 until then.
     */
    private var positionIcBirim: Int = 0
    private var positionDisBirim: Int = 0
    private var positionPersonel: Int = 0

    open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view)

    class HeaderHolder(view: View) : BaseViewHolder(view) {

        val txtName: TextView = view.findViewById(R.id.txtName)
        val txtCount: TextView = view.findViewById(R.id.txtCount)
    }

    class ItemHolder(view: View) : BaseViewHolder(view) {

        val checkBox: CheckBox = view.findViewById(R.id.checkBox)
        val txtName: TextView = view.findViewById(R.id.txtName)
        val linearSwitch: LinearLayout = view.findViewById(R.id.linearSwitch)
        val txtSwitch: TextView = view.findViewById(R.id.txtSwitch)
    }


    override fun getItemViewType(position: Int): Int {
        // Headers get view type 0 and every other item gets 1, and onCreateViewHolder and
        // onBindViewHolder both depend on these values.
        return if (mainItems[position] is HeaderModel) 0 else 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {

        val root = if (viewType == 0) R.layout.row_havale_header else R.layout.row_havale_item
        val inflate = LayoutInflater.from(parent.context).inflate(root, parent, false)

        // Fills the state lists while holders are created, so they are populated before the first
        // bind reads array[position] and switchArray[position].
        initSparseArray()
        initSwitchArray()

        return if (viewType == 0) HeaderHolder(inflate) else ItemHolder(inflate)
    }

    override fun getItemCount(): Int {
        return mainItems.size
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {

        if (holder is HeaderHolder) {
            val headerModel = mainItems[position] as HeaderModel
            holder.txtName.text = headerModel.name
            holder.txtCount.text = holder.itemView.context.getString(R.string.kisi_secildi, headerModel.count)

            if (headerModel.id == HeaderModelType.HAVALE_IC_BIRIM) positionIcBirim = position
            if (headerModel.id == HeaderModelType.HAVALE_DIS_BIRIM) positionDisBirim = position
            if (headerModel.id == HeaderModelType.HAVALE_PERSONEL) positionPersonel = position
        }

        if (holder is ItemHolder) {

            val item = mainItems[position] as Birimler

            holder.txtName.text = item.uzunAd
            // Removes the old listener before isChecked is set, so a recycled holder's listener
            // does not fire and write this value into another position's state.
            holder.checkBox.setOnCheckedChangeListener(null)
            holder.checkBox.isChecked = array[position].first
            // The lambda captures this bind's position and item, so a toggle updates exactly that
            // entry and then recounts its header.
            holder.checkBox.setOnCheckedChangeListener { _, isChecked ->
                array[position] = Pair(isChecked, item)
                updateSelectedItemCount(item)
            }

            // switch
            if (!switchArray[position].first) {
                holder.txtSwitch.text = holder.itemView.context.getString(R.string.geregi)
                holder.txtSwitch.setTextColor(Color.WHITE)
            } else {
                holder.txtSwitch.text = holder.itemView.context.getString(R.string.bilgi)
                holder.txtSwitch.setTextColor(Color.GREEN)
            }

            holder.linearSwitch.setOnClickListener {
                // Only the stored state flips here; the label and color change on the rebind
                // triggered below.
                switchArray[position] = Pair(!switchArray[position].first, item)
                // The new type is the one not currently shown on the switch
                val value = geregiBilgiTurList.firstOrNull { it.adi != holder.txtSwitch.text.toString() }

                // value is the first GeregiBilgiTur whose adi differs from the label still on
                // screen, and its number goes into the item so batchDoTransfer sends it. For
                // example, while geregi is shown, the other type is picked.
                item.geregiBilgiTipNo = value!!.geregiBilgiTurNo

                // Rebinding this position redraws the label and color from the updated
                // switchArray.
                notifyItemChanged(position, false)
            }
        }
    }

    /**
     * Returns the ticked entries in list order, and the safe cast drops anything that is not a
     * Birimler.
     */
    fun getSelectedItems(): List<Birimler> {
        val result = array.filter { it.first }
        return result.mapNotNull { it.second as? Birimler }
    }

    private fun updateSelectedItemCount(item: Birimler) {

        // Counts the ticked entries whose headerModelType matches the changed item; ticking two
        // personnel units, for example, gives 2.
        val actualCount = array.filter { it.first }.filter { (it.second as Birimler).headerModelType == item.headerModelType }.size

        // Each recognised type writes the count into its own header's model and rebinds it; any
        // other type changes nothing.
        when (item.headerModelType) {
            HeaderModelType.HAVALE_PERSONEL -> {
                (array[positionPersonel].second as HeaderModel).count = actualCount
                notifyItemChanged(positionPersonel, false)

            }
            HeaderModelType.HAVALE_IC_BIRIM -> {
                (array[positionIcBirim].second as HeaderModel).count = actualCount
                notifyItemChanged(positionIcBirim, false)
            }
            HeaderModelType.HAVALE_DIS_BIRIM -> {
                (array[positionDisBirim].second as HeaderModel).count = actualCount
                notifyItemChanged(positionDisBirim, false)
            }
            else -> {}
        }
    }

    /**
     * Appends one unchecked pair per item in mainItems, so position i starts as not selected.
     */
    private fun initSparseArray() {
        val count = mainItems.size
        if (count > 0) {
            for (i in 0 until count) {
                array.add(Pair(false, mainItems[i]))
            }
        }
    }

    /**
     * Appends one false pair per item, so every unit starts on the geregi label.
     */
    private fun initSwitchArray() {
        val count = mainItems.size
        if (count > 0) {
            for (i in 0 until count) {
                switchArray.add(Pair(false, mainItems[i]))
            }
        }
    }
}
