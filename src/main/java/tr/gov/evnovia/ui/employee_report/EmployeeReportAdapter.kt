/*
 * Shows each EmployeeReport as a row with its name and description, plus a button that opens a
 * popup menu with five fixed entries. Each entry's numeric item id is matched in a when block that
 * forwards the row's item to the matching OnClickListener callback. The adapter does no work
 * itself; the listener supplied by the owner decides what each entry does.
 */
package tr.gov.evnovia.ui.employee_report

import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.RecyclerView

import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.EmployeeReport

class EmployeeReportAdapter(
    private val mainItems: MutableList<EmployeeReport>,
    private val onClickListener: OnClickListener
) :
    RecyclerView.Adapter<EmployeeReportAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_employee_report, parent, false)
        return MyViewHolder(view)
    }

    /**
     * The count comes from the list passed in at construction; nothing in this class changes that
     * list.
     */
    override fun getItemCount() = mainItems.size

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = mainItems[position]

        holder.txtAdiSoyad.text = item.adiSoyadi
        holder.txtAciklama.text = item.aciklama

        // The click listener is replaced on every bind, so it always holds the item for the
        // position currently bound to this holder.
        holder.popup.setOnClickListener {
            // The theme wrapper applies PopupMenuStyle to the popup without changing the row's own
            // context.
            val wrapper = ContextThemeWrapper(holder.itemView.context, R.style.PopupMenuStyle)
            val popup = PopupMenu(wrapper, holder.popup)

            // Item ids 1 to 5 must match the branches of the when block below; the order of the
            // add calls sets the order in the menu.
            popup.menu.add(
                Menu.NONE,
                1,
                Menu.NONE,
                holder.itemView.context.getString(R.string.biografi)
            )

            popup.menu.add(
                Menu.NONE,
                2,
                Menu.NONE,
                holder.itemView.context.getString(R.string.biografi_duz)
            )

            popup.menu.add(
                Menu.NONE,
                3,
                Menu.NONE,
                holder.itemView.context.getString(R.string.kidem_tablosu)
            )

            popup.menu.add(
                Menu.NONE,
                4,
                Menu.NONE,
                holder.itemView.context.getString(R.string.kaymakam_adayi)
            )

            popup.menu.add(
                Menu.NONE,
                5,
                Menu.NONE,
                holder.itemView.context.getString(R.string.telefon_ara)
            )

            popup.setOnMenuItemClickListener { menuItem ->
                when (menuItem!!.itemId) {
                    1 -> {
                        onClickListener.menuButtonBiographyReport(item = item)
                    }

                    2 -> {
                        onClickListener.menuButtonPlainBiographyReport(item = item)
                    }

                    3 -> {
                        onClickListener.menuButtonSeniorityReport(item = item)
                    }

                    4 -> {
                        onClickListener.menuButtonKaymakamReport(item = item)
                    }

                    5 -> {
                        onClickListener.menuButtonPhoneReport(item = item)
                    }
                }
                // Returning false tells the menu that this listener did not consume the click.
                false
            }

            popup.show()
        }

    }

    /**
     * Looks up the name text, description text and menu button once for each inflated row, so
     * binding does not search the view again.
     */
    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtAdiSoyad: TextView = view.findViewById(R.id.txtAdiSoyad)
        val txtAciklama: TextView = view.findViewById(R.id.txtAciklama)
        val popup: ImageButton = view.findViewById(R.id.popup)
    }

    /**
     * Every method has an empty default body, so an implementer can override only the entries it
     * needs, and any entry left alone does nothing when picked.
     */
    interface OnClickListener {
        fun menuButtonSeniorityReport(item: EmployeeReport) {}
        fun menuButtonBiographyReport(item: EmployeeReport) {}
        fun menuButtonPlainBiographyReport(item: EmployeeReport) {}
        fun menuButtonKaymakamReport(item: EmployeeReport) {}
        fun menuButtonPhoneReport(item: EmployeeReport) {}
    }

}
