/*
 * Lists employee permission entries, each with a selection toggle, and reports to the listener
 * whether any entry is selected. Selection is kept in array, a list of (selected, item) pairs
 * built in step with mainItems when the adapter is created. Binding reads the flag by position,
 * and a tap on the toggle flips it, animates the button and calls checkVisibility. selectAll and
 * clearAll rebuild the pairs from mainItems and report visibility directly. getSelectedItems and
 * getSelectedEvrakKeys read the selected pairs back out.
 */
package tr.gov.evnovia.ui.permission.approval

import android.animation.ObjectAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.permission.EmployeePermission
import tr.gov.evnovia.util.AppData

class EmployeesPermissionListAdapter(
    private val mainItems: MutableList<EmployeePermission>,
    private val onClickListener: OnClickListener, private val showCheckBox: Boolean
) : RecyclerView.Adapter<EmployeesPermissionListAdapter.MyViewHolder>() {

    /**
     * onItemClick fires on a tap on the row background, buttonVisibility receives View.GONE or
     * View.VISIBLE, and infoClicked fires on a tap on the info button.
     */
    interface OnClickListener {
        fun onItemClick(item: EmployeePermission)
        fun buttonVisibility(status: Int)
        fun infoClicked(item: EmployeePermission)
    }

    /**
     * Entry i holds the flag for mainItems[i]. Binding indexes it by the same position, so it
     * needs at least as many entries as mainItems.
     */
    private val array: ArrayList<Pair<Boolean, EmployeePermission>> = ArrayList()

    init {
        initSparseArray()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_permission_list, parent, false)
        return MyViewHolder(v)
    }

    override fun getItemCount(): Int {
        return mainItems.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val permission = mainItems[position]

        holder.txtTitle.text = permission.adiSoyadi
        holder.txtDirection.text = permission.unvanAdi
        holder.txtEvrakNo.text = "${permission.baslamaTarihi}-${permission.bitisTarihi}"
        // The description comes from the first AppData.permissionTypes entry whose code equals
        // izinTipNo. If the list is null or has no match, the template prints null, for example "3
        // null".
        holder.txtDate.text = "${permission.izinSure} ${
            AppData.permissionTypes
                ?.firstOrNull { it.code == permission.izinTipNo }?.description
        }"

        holder.linearBg.setOnClickListener {
            onClickListener.onItemClick(permission)
        }

        // Set on every bind so that recycled rows follow showCheckBox.
        holder.checkbox.visibility = if (!showCheckBox) View.GONE else View.VISIBLE
        // The icon is taken from the stored flag, not from the recycled view, so a reused holder
        // shows this row's state.
        holder.checkbox.setImageResource(if (array[position].first) R.mipmap.checked_selection else R.mipmap.checked_not_selection)

        holder.checkbox.setOnClickListener {

            // At most 10 items can be selected at once
            if (getSelectedEvrakKeys().size >= 10 && !array[position].first) {
                return@setOnClickListener
            }
            // Pair is immutable, so the entry is replaced with the flipped flag.
            array[position] = Pair(!array[position].first, permission)
            if (array[position].first) {
                holder.checkbox.setImageResource(R.mipmap.checked_selection)


                // A 300 ms flip: 90 to 0 degrees when selecting, 90 to 180 degrees when
                // deselecting.
                ObjectAnimator.ofFloat(it, View.ROTATION_Y, 90f, 0f).apply {
                    duration = 300
                    start()
                }
            } else {
                holder.checkbox.setImageResource(R.mipmap.checked_not_selection)
                ObjectAnimator.ofFloat(it, View.ROTATION_Y, 90f, 180f).apply {
                    duration = 300
                    start()
                }
            }
            checkVisibility()
        }

        holder.imgInfo.setOnClickListener {
            onClickListener.infoClicked(permission)
        }

    }

    /**
     * Reports GONE only when no flag is set. A single selected entry is enough for VISIBLE.
     */
    private fun checkVisibility() {
        onClickListener.buttonVisibility(if (array.none { it.first }) View.GONE else View.VISIBLE)
    }

    private fun initSparseArray() {
        mainItems.forEach {
            array.add(Pair(false, it))
        }
    }

    /**
     * Returns the selected items in list order, or an empty list when nothing is selected.
     */
    fun getSelectedItems(): List<EmployeePermission> {
        val posArray = ArrayList<EmployeePermission>()
        array.forEach {
            if (it.first)
                posArray.add(it.second)
        }
        return posArray
    }

    /**
     * Collects izinKey from the selected pairs. The tap handler also uses its size for the
     * ten-item limit.
     */
    fun getSelectedEvrakKeys(): ArrayList<Int> {
        val posArray = ArrayList<Int>()
        array.forEach {
            if (it.first)
                posArray.add(it.second.izinKey)
        }
        return posArray
    }

    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtTitle: TextView = view.findViewById(R.id.txtTitle)
        val txtDirection: TextView = view.findViewById(R.id.txtDirection)
        val txtDate: TextView = view.findViewById(R.id.txtDate)
        val txtEvrakNo: TextView = view.findViewById(R.id.txtEvrakNo)
        val checkbox: ImageButton = view.findViewById(R.id.checkbox)
        val imgInfo: ImageButton = view.findViewById(R.id.imgInfo)
        val linearBg: LinearLayout = view.findViewById(R.id.linearBg)
    }

    /**
     * Empties both lists, so getItemCount returns zero and no selection remains.
     */
    fun clearList() {
        mainItems.clear()
        notifyDataSetChanged()
        array.clear()
    }

    /**
     * Rebuilds every pair as selected and reports VISIBLE directly instead of going through
     * checkVisibility.
     */
    fun selectAll() {
        array.clear()
        mainItems.forEach { array.add(Pair(true, it)) }
        notifyDataSetChanged()
        onClickListener.buttonVisibility(View.VISIBLE)
    }

    /**
     * Rebuilds every pair as unselected and reports GONE so the listener hides its action.
     */
    fun clearAll() {
        array.clear()
        mainItems.forEach { array.add(Pair(false, it)) }
        notifyDataSetChanged()
        onClickListener.buttonVisibility(View.GONE)
    }
}
