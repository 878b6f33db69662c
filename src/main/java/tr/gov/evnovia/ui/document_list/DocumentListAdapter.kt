/*
 * Shows a list of Document rows in a RecyclerView. Each row has a subject, a date, a direction
 * rendered as HTML, a signature icon and a number. Row taps and popup menu choices go to an
 * OnClickListener. Selection lives in a parallel list of (selected, document) pairs, one per row
 * and read by adapter position. Each checkbox toggle, selectAll and clearAll reports to the
 * listener whether any document is selected. getSelectedItems and getSelectedEvrakKeys read that
 * list.
 */
package tr.gov.evnovia.ui.document_list

import android.animation.ObjectAnimator
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.RecyclerView
import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.document_list.Document

class DocumentListAdapter(
    private val documentListType: String?,
    private val mainItems: MutableList<Document>,
    private val onClickListener: OnClickListener,
    private val showCheckBox: Boolean
) : RecyclerView.Adapter<DocumentListAdapter.MyViewHolder>() {

    /**
     * Filled only in init, selectAll and clearAll, so its length matches mainItems only as of the
     * last of those calls.
     */
    private val array = ArrayList<Pair<Boolean, Document>>()

    init {
        initSparseArray()
    }

    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgEImza: ImageView = view.findViewById(R.id.imgE_Imza)
        val txtTitle: TextView = view.findViewById(R.id.txtTitle)
        val txtDirection: TextView = view.findViewById(R.id.txtDirection)
        val txtDate: TextView = view.findViewById(R.id.txtDate)
        val txtEvrakNo: TextView = view.findViewById(R.id.txtEvrakNo)
        val checkbox: ImageButton = view.findViewById(R.id.checkbox)
        val popup: ImageButton = view.findViewById(R.id.popup)
        val linearBg: LinearLayout = view.findViewById(R.id.linearBg)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.row_document_list_subrole, parent, false)
        return MyViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return mainItems.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = mainItems[position]
        holder.txtTitle.text = item.konu
        holder.txtDate.text = item.evrakTar

        // Falls back to gonderilecekBirim when geldigiGittigiYer is null or empty; for example, a
        // null place with a unit of "A" shows "A".
        val txtDirection: String? = if (item.geldigiGittigiYer.isNullOrEmpty()) item.gonderilecekBirim
        else item.geldigiGittigiYer
        holder.txtDirection.text = txtDirection
        // A null or empty value keeps the plain assignment above; otherwise it is replaced by
        // parsed HTML, using compact mode on API 24 and later.
        if(txtDirection != null && txtDirection.isNotEmpty()){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.txtDirection.text = Html.fromHtml(txtDirection,Html.FROM_HTML_MODE_COMPACT)
            } else {
                @Suppress("DEPRECATION")
                holder.txtDirection.text = Html.fromHtml(txtDirection)
            }
        }

        // Only an imzalimi of exactly 0 hides the signature icon; null, 1 or any other value shows
        // it.
        holder.imgEImza.visibility = if (item.imzalimi == null || item.imzalimi != 0) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // An evrakNo of 0 hides the number instead of showing "0"; a null one shows no number.
        // Both are set on every bind, so a recycled row keeps nothing of its previous document.
        holder.txtEvrakNo.visibility = if (item.evrakNo == 0) View.GONE else View.VISIBLE
        holder.txtEvrakNo.text = item.evrakNo?.toString()
        // The listener is set again on each bind, so a recycled row reports the document it now
        // shows.
        holder.linearBg.setOnClickListener {
            onClickListener.onItemClick(item)
        }
        holder.checkbox.visibility = if (showCheckBox) View.VISIBLE else View.GONE
        // The image comes from the selection list, not the view, so a recycled row shows the right
        // state.
        holder.checkbox.setImageResource(if (array[position].first) R.mipmap.checked_selection else R.mipmap.checked_not_selection)
        holder.checkbox.setOnClickListener {
            // At most 10 documents can be selected; deselecting is always allowed
            if (getSelectedEvrakKeys().size < 10 || array[position].first) {
                // Uses the position captured at bind time and replaces the pair, keeping the same
                // document with the flag flipped.
                array[position] = Pair(!array[position].first, item)
                if (array[position].first) {
                    holder.checkbox.setImageResource(R.mipmap.checked_selection)
                    // The box turns from 90 to 0 degrees on select and from 90 to 180 on deselect,
                    // over 300 ms.
                    ObjectAnimator.ofFloat(it, View.ROTATION_Y, 90f, 0f).setDuration(300)
                        .start()
                } else {
                    holder.checkbox.setImageResource(R.mipmap.checked_not_selection)
                    ObjectAnimator.ofFloat(it, View.ROTATION_Y, 90f, 180f).setDuration(300)
                        .start()
                }
                // Runs after each accepted toggle, so the listener's button follows the last
                // change.
                checkVisibility()
            }
        }
        holder.popup.setOnClickListener {
            val wrapper = ContextThemeWrapper(holder.itemView.context, R.style.PopupMenuStyle)
            // The menu is rebuilt on each tap. Item 1 is always added, and items 2 and 3 only when
            // the document's flags allow them.
            val popupMenu = PopupMenu(wrapper, holder.popup)
            popupMenu.menu.add(
                Menu.NONE, 1, Menu.NONE,
                holder.itemView.context.getString(R.string.ButtonPDFGoster)
            )
            if (item.buttonGeriVisible) {
                popupMenu.menu.add(
                    Menu.NONE, 2, Menu.NONE,
                    holder.itemView.context.getString(R.string.ButtonGeriGonder)
                )
            }
            if (item.buttonMobilImzalaVisible) {
                popupMenu.menu.add(
                    Menu.NONE, 3, Menu.NONE,
                    holder.itemView.context.getString(R.string.mobil_imzala)
                )
            }
            // Each id is mapped to its listener method; returning false reports the click as not
            // consumed.
            popupMenu.setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    1 -> onClickListener.menuButtonEvrakOnizleme(item)
                    2 -> onClickListener.menuButtonGeri(item)
                    3 -> onClickListener.menuButtonMobilImzala(item)
                }
                false
            }
            popupMenu.show()
        }
    }

    /**
     * Reports VISIBLE when at least one pair is selected and GONE when none are.
     */
    private fun checkVisibility() {
        val secili = array.any { it.first }
        onClickListener.buttonVisibility(if (secili) View.VISIBLE else View.GONE)
    }

    private fun initSparseArray() {
        val size = mainItems.size
        if (size > 0) {
            for (i in 0 until size) {
                array.add(Pair(false, mainItems[i]))
            }
        }
    }

    /**
     * Returns the selected documents in list order; the result is empty if nothing is selected.
     */
    fun getSelectedItems(): List<Document> {
        val selectedList = ArrayList<Document>()
        array.forEach {
            if (it.first) {
                selectedList.add(it.second)
            }
        }
        return selectedList
    }

    fun getSelectedEvrakKeys(): ArrayList<Int> {
        val selectedList = ArrayList<Int>()
        array.forEach {
            if (it.first) {
                selectedList.add(it.second.evrakKey!!)
            }
        }
        return selectedList
    }

    /**
     * Empties both lists but does not call buttonVisibility, so the listener keeps its last
     * reported state.
     */
    fun clearList() {
        mainItems.clear()
        this.notifyDataSetChanged()
        array.clear()
    }

    /**
     * Marks every document selected, ignoring the ten-document cap that the checkbox enforces.
     */
    fun selectAll() {
        array.clear()
        mainItems.forEach {
            array.add(Pair(true, it))
        }
        this.notifyDataSetChanged()
        onClickListener.buttonVisibility(View.VISIBLE)
    }

    /**
     * Rebuilds the list with every flag false and hides the button.
     */
    fun clearAll() {
        array.clear()
        mainItems.forEach {
            array.add(Pair(false, it))
        }
        this.notifyDataSetChanged()
        onClickListener.buttonVisibility(View.GONE)
    }

    /**
     * Only buttonVisibility has to be implemented; the other callbacks default to doing nothing.
     */
    interface OnClickListener {
        fun onItemClick(item: Document) {}
        fun menuButtonEvrakOnizleme(item: Document) {}
        fun menuButtonGeri(item: Document) {}
        fun menuButtonMobilImzala(item: Document) {}
        fun buttonVisibility(status: Int)
    }
}
