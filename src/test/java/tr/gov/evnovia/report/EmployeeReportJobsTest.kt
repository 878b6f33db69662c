/*
 * Drives the employee report screen through its search box and each result row's popup menu, and
 * checks what reaches the user. open signs in and builds the activity, so it must run before
 * search or pick, which both read the lateinit screen. search types a name, taps search and, when
 * given a count, waits until the adapter holds that many rows. pick opens a row's popup and fires
 * the chosen item through the shadow of the latest PopupMenu. The first test follows every report
 * to a chooser wrapping a PDF view intent from the app's provider, then to the dial intent; the
 * second covers a blank name, no match and a refused report.
 */
package tr.gov.evnovia.report

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import tr.gov.evnovia.AppTestBase
import tr.gov.evnovia.R
import tr.gov.evnovia.login.signInHome
import tr.gov.evnovia.sign.alertText
import tr.gov.evnovia.sign.alerts
import tr.gov.evnovia.sign.row
import tr.gov.evnovia.sign.text
import tr.gov.evnovia.ui.employee_report.EmployeeReportActivity

class EmployeeReportJobsTest : AppTestBase() {

    /**
     * Assigned only in open; any helper run before it fails with an uninitialized lateinit access.
     */
    private lateinit var screen: EmployeeReportActivity

    private fun search(name: String, found: Int?): RecyclerView {
        screen.findViewById<EditText>(R.id.edtSearch).setText(name)
        screen.findViewById<View>(R.id.buttonSearch).performClick()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // A null count skips the wait, as for a blank name, where an alert rather than a list
        // change is expected; 0 waits until the adapter is empty.
        if (found != null) waitFor("search") { list.adapter?.itemCount == found }
        return list
    }

    /** Picks item [id] of the row's menu (1-4 the reports, 5 the call). */
    private fun pick(row: View, id: Int) {
        row.findViewById<View>(R.id.popup).performClick()
        // The click on the row's popup view has just shown this menu; calling the shadow's
        // listener runs the activity's item handler without any touch on the menu itself.
        val menu: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(id))
    }

    private fun open() {
        signInHome("ayse.yilmaz@ministry.example", "Ayse.2025")
        screen = Robolectric.buildActivity(EmployeeReportActivity::class.java).setup().get()
    }

    @Test
    fun searchOpensEachReportInAViewerAndDials() {
        open()
        val row = search("çelik", 1).row(0)
        assertEquals("Hasan Çelik", row.text(R.id.txtAdiSoyad))
        assertEquals("Kaymakam Adayı - Personel Genel Müdürlüğü", row.text(R.id.txtAciklama))
        // Maps each report id to a text that only that PDF should hold; report 2 is also checked
        // below to leave the phone line out.
        val marks = mapOf(1 to "Telefon: 03124440105", 2 to "(Personel Genel Müdürlügü)", 3 to "Kidem: ", 4 to "Kaymakam Adayi Tanitim Karti")
        for ((id, mark) in marks) {
            pick(row, id)
            waitFor("report $id") { shadowOf(screen).peekNextStartedActivity() != null }
            val chooser = shadowOf(screen).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals("application/pdf", view.type)
            assertEquals("tr.gov.evnovia.provider", view.data!!.authority)
            // ISO-8859-1 turns every byte into one char, so the raw PDF bytes read back without
            // decoding errors and the text checks can search them.
            val pdf = String(screen.contentResolver.openInputStream(view.data!!)!!.readBytes(), Charsets.ISO_8859_1)
            assertTrue(pdf.startsWith("%PDF") && pdf.contains("Hasan Çelik") && pdf.contains(mark))
            if (id == 2) assertFalse(pdf.contains("Telefon"))
        }
        pick(row, 5)
        val dial = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:03124440105", dial.data.toString())
    }

    @Test
    fun emptySearchBlankNameAndRefusedReportSayWhy() {
        open()
        search("   ", null)
        assertEquals("Lütfen personel adı giriniz.", alertText())

        val list = search("Olmayan Kişi", 0)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.txtError).visibility)

        // the candidate card of someone who is no candidate: the server's reason, and no viewer
        pick(search("Zeynep", 1).row(0), 4)
        // The new search hides the error text shown for the earlier empty result.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.txtError).visibility)
        // The count of 2 is the blank-name alert plus the refusal.
        waitFor("refusal") { alerts() == 2 }
        assertEquals("Kisi kaymakam adayi degildir.", alertText())
        assertEquals(null, shadowOf(screen).peekNextStartedActivity())
        // list is the same RecyclerView that search returns, so a count of 1 shows the refused
        // report left the found row in place.
        assertEquals(1, list.adapter!!.itemCount)
    }
}
