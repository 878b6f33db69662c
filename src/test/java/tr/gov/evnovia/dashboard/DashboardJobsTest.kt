/*
 * Drives the dashboard, the folder screens and their lists through real taps under Robolectric
 * against EvnoviaServer, checking counts, titles and the intents each tap starts. Every test signs
 * in through LoginActivity first, then builds the activity it needs directly, and waitFor lets the
 * looper and background requests finish between steps. Rows are read by binding adapter positions
 * into fresh holders, not from laid-out children. AppData's static fields carry state between app
 * and test (the document counts, the chosen segment, ALERT_ADDED), so tests set or clear them
 * before use.
 */
package tr.gov.evnovia.dashboard

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonPrimitive
import java.text.SimpleDateFormat
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import tr.gov.evnovia.AppTestBase
import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.login.Role
import tr.gov.evnovia.server.EvnoviaServer
import tr.gov.evnovia.sign.record
import tr.gov.evnovia.ui.dashboard.DashboardActivity
import tr.gov.evnovia.ui.dashboard.list.TabListFragment
import tr.gov.evnovia.ui.dashboard.menu.MenuFragment
import tr.gov.evnovia.ui.document.DocumentActivity
import tr.gov.evnovia.ui.document_list.DocumentListActivity
import tr.gov.evnovia.ui.login.LoginActivity
import tr.gov.evnovia.ui.search.DocumentSearchActivity
import tr.gov.evnovia.ui.sheet.BottomSheetFragment
import tr.gov.evnovia.ui.subrole.SubRoleActivity
import tr.gov.evnovia.util.AppData
import tr.gov.evnovia.util.SegmentTypes

/** Signs in through LoginActivity as a user does, and takes MainActivity off the started activities. */
fun AppTestBase.signIn(email: String = "ayse.yilmaz@ministry.example", password: String = "Ayse.2025") {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.findViewById<EditText>(R.id.editMail).setText(email)
    login.findViewById<EditText>(R.id.editPassword).setText(password)
    login.findViewById<View>(R.id.buttonLogin).performClick()
    // A finishing LoginActivity marks a successful sign-in; the 30-second limit is twice waitFor's
    // default.
    waitFor("sign-in", 30000) { login.isFinishing }
    // Taking the started intent off the queue keeps later checks of started activities from seeing
    // MainActivity; MainActivity itself is never built.
    shadowOf(login).nextStartedActivity
}

/** Row [i] of a list, bound by its own adapter. */
@Suppress("UNCHECKED_CAST")
fun row(list: RecyclerView, i: Int): View {
    // The cast lets a holder of any type go through createViewHolder and bindViewHolder. Each call
    // makes a new holder, so the view returned is not the one on screen, but its click listeners
    // are the ones bound for position i; row(list, 1) binds item 1 with item 1's view type.
    val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    val holder = adapter.createViewHolder(list, adapter.getItemViewType(i))
    adapter.bindViewHolder(holder, i)
    return holder.itemView
}

fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

fun list(activity: Activity): RecyclerView = activity.findViewById(R.id.recyclerView)

/**
 * Binds each position from 0 to itemCount minus 1 and reads its txtTitle; the list must already
 * have an adapter.
 */
fun titles(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { text(row(list, it), R.id.txtTitle) }

class DashboardJobsTest : AppTestBase() {

    private fun dashboard(): DashboardActivity {
        val dash = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        // An adapter on the ViewPager means the dashboard has its data.
        waitFor("dashboard") { dash.findViewById<ViewPager>(R.id.viewPager).adapter != null }
        return dash
    }

    private fun tabs(dash: FragmentActivity, tab: SegmentTypes): RecyclerView {
        // Page 1 holds the TabListFragment, so the page changes before the fragment is looked up;
        // single() fails unless exactly one is present.
        dash.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        waitFor("tab list") { true }
        val view = dash.supportFragmentManager.fragments.filterIsInstance<TabListFragment>().single().requireView()
        // SegmentTypes.position picks the tab, and selecting it switches the RecyclerView to that
        // segment's items.
        view.findViewById<TabLayout>(R.id.tabLayout).getTabAt(tab.position)!!.select()
        return view.findViewById(R.id.recyclerView)
    }

    /**
     * single() fails when no row, or more than one, has a title starting with start, so prefixes
     * such as "1201" must be unique in the list.
     */
    private fun rowWith(list: RecyclerView, start: String) =
        (0 until list.adapter!!.itemCount).map { row(list, it) }.single { text(it, R.id.txtTitle).startsWith(start) }

    private fun subRoles(folder: Int): SubRoleActivity = subRoleController(folder).get()

    /**
     * Builds a new dashboard on every call, taps menu row folder, and builds SubRoleActivity from
     * the intent that tap started.
     */
    private fun subRoleController(folder: Int): ActivityController<SubRoleActivity> {
        val dash = dashboard()
        val menu = dash.supportFragmentManager.fragments.filterIsInstance<MenuFragment>().single()
        row(menu.requireView().findViewById(R.id.recyclerView), folder).performClick()
        // The counts object is taken before SubRoleActivity is built and the wait compares
        // identity, so it ends only once the count request has put a new object in
        // AppData.previewDocumentCounts.
        val before = AppData.previewDocumentCounts
        val sub = Robolectric.buildActivity(SubRoleActivity::class.java, shadowOf(dash).nextStartedActivity).setup()
        waitFor("counts") { AppData.previewDocumentCounts !== before }
        return sub
    }

    @Test
    fun dashboardOpensOnFoldersAndRemembersThePage() {
        signIn()
        val dash = dashboard()
        val pager = dash.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(0, pager.currentItem)
        assertEquals(7, AppData.previewDocumentCounts.countOfDocumentsToBeProcessed)
        val menu = dash.supportFragmentManager.fragments.filterIsInstance<MenuFragment>().single()
        assertEquals(listOf("Bekleyen Evraklarım", "Otoban Evrakları", "Kapatma Onayı Bekleyenler", "İşlem Yaptıklarım", "İşlem Yaptıklarım (Otoban)"),
            titles(menu.requireView().findViewById(R.id.recyclerView)))
        pager.currentItem = 1
        assertEquals(1, dashboard().findViewById<ViewPager>(R.id.viewPager).currentItem)
    }

    @Test
    fun userWithoutTheDocumentsRoleIsSentBackToSignIn() {
        // Edits the server's data before sign-in: the EvrakAnaSayfa role goes from the first unit
        // of person record 3. The dashboard is then expected to show the user-info error, whose
        // positive button leads back to LoginActivity.
        server.record("persons", 3).getAsJsonArray("Units")[0].asJsonObject.getAsJsonArray("Roles").remove(JsonPrimitive("EvrakAnaSayfa"))
        signIn("zeynep.kaya@ministry.example", "Zeynep.2025")
        val dash = dashboard()
        waitFor("alert") { ShadowDialog.getShownDialogs().any { it is AlertDialog && it.isShowing } }
        val alert = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last()
        assertEquals(dash.getString(R.string.kullanici_bilgileri_hatasi), alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("sign-in screen") { shadowOf(dash).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(dash).nextStartedActivity.component!!.className)
    }

    @Test
    fun folderOpensItsListsWithLiveCounts() {
        signIn()
        // Folder 0 passes the BekleyenEvraklarim role, and its rows show live counts, row 1
        // reading "(1)" before its document is signed.
        val controller = subRoleController(0)
        val sub = controller.get()
        assertEquals("BekleyenEvraklarim", sub.intent.getParcelableExtra<Role>("role")!!.resourceName)
        assertEquals("İmza Bekleyenler", text(row(list(sub), 1), R.id.txtTitle))
        assertEquals(listOf("(0)", "(1)", "(1)", "(1)", "(1)"), (0 until 5).map { text(row(list(sub), it), R.id.txtCount) })
        row(list(sub), 1).performClick()
        val docs = next(sub, DocumentListActivity::class.java)
        assertEquals("ImzaBekleyenIB", docs.intent.getStringExtra("DocumentListType"))
        waitFor("list") { list(docs).adapter != null }
        // Ticks the first document, opens the FAB sheet and uses its multi-sign button; the empty
        // text appearing means no document is left.
        row(list(docs), 0).findViewById<View>(R.id.checkbox).performClick()
        docs.findViewById<View>(R.id.fabButton).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ButtonImzalaCokluVisible).performClick()
        waitFor("signed") { docs.findViewById<View>(R.id.txtEmpty).visibility == View.VISIBLE }
        // Pausing and resuming the folder screen makes it fetch the counts again, and the wait
        // allows for the reply arriving later.
        controller.pause().resume()
        waitFor("count") { text(row(list(sub), 1), R.id.txtCount) == "(0)" }
    }

    @Test
    fun subFolderBranches() {
        signIn()
        // Folder 1's row 3 starts DocumentSearchActivity; folder 3's row 1 opens the
        // TakipEttiklerimIY list and its row 0 opens a second SubRoleActivity marked isTimeZone
        // with position 0.
        val otoban = subRoles(1)
        row(list(otoban), 3).performClick()
        assertEquals(DocumentSearchActivity::class.java.name, shadowOf(otoban).nextStartedActivity.component!!.className)
        val done = subRoles(3)
        row(list(done), 1).performClick()
        assertEquals("TakipEttiklerimIY", shadowOf(done).nextStartedActivity.getStringExtra("DocumentListType"))
        row(list(done), 0).performClick()
        val zones = next(done, SubRoleActivity::class.java)
        assertTrue(zones.intent.getBooleanExtra("isTimeZone", false))
        assertEquals(0, zones.intent.getIntExtra("position", -1))
    }

    @Test
    fun refusedCountsLetTheScreenGo() {
        signIn()
        val controller = subRoleController(0)
        // A new EvnoviaServer on the same port replaces the one that saw the sign-in; the wait
        // label expects it to refuse the session on the reload that resume starts.
        server.shutdown()
        server = EvnoviaServer(System.getenv("EVNOVIA_PORT")!!.toInt()).apply { start() }
        controller.pause().resume()
        // The latest dialog right after resume is the loading dialog of that reload, and the test
        // passes once it is dismissed.
        val loading = ShadowDialog.getLatestDialog()
        waitFor("session refused") { !loading.isShowing }
    }

    @Test
    fun timeRangeAndDeletedBoxLeadToTheList() {
        signIn()
        val done = subRoles(3)
        row(list(done), 0).performClick()
        val zones = next(done, SubRoleActivity::class.java)
        // The time-range screen uses the TimeZones string array as its titles.
        assertEquals(zones.resources.getStringArray(R.array.TimeZones).toList(), titles(list(zones)))
        // Checking the box before the tap changes the list that row 1 opens: only the cancelled
        // draft is expected in it.
        zones.findViewById<CheckBox>(R.id.checkBox).isChecked = true
        row(list(zones), 1).performClick()
        val docs = next(zones, DocumentListActivity::class.java)
        // Row 1 covers the last seven days: start is today minus 7 days at 00:00:00, end is today
        // at 23:59:59, both as dd.MM.yyyy.
        val day = SimpleDateFormat("dd.MM.yyyy")
        val weekAgo = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -7) }.time
        assertEquals(day.format(weekAgo) + " 00:00:00", docs.intent.getStringExtra("startDate"))
        assertEquals(day.format(Calendar.getInstance().time) + " 23:59:59", docs.intent.getStringExtra("endDate"))
        assertEquals("IslemYaptiklarimIY", docs.intent.getStringExtra("DocumentListType"))
        waitFor("list") { list(docs).adapter != null }
        assertEquals(listOf("İptal Edilen Taslak Yazı"), titles(list(docs)))
    }

    @Test
    fun tasksAndNoticesOpenTheirDocument() {
        signIn()
        // SELECTED_SEGMENT is set before the dashboard is built so it opens on tasks; selecting
        // the notices tab must change it to Bildirim.
        AppData.SELECTED_SEGMENT = SegmentTypes.Gorev
        val dash = dashboard()
        val tasks = tabs(dash, SegmentTypes.Gorev)
        assertEquals(5, tasks.adapter!!.itemCount)
        assertTrue(text(row(tasks, 0), R.id.txtTitle).startsWith("Havale onayı bekliyor"))
        val notices = tabs(dash, SegmentTypes.Bildirim)
        assertEquals(SegmentTypes.Bildirim, AppData.SELECTED_SEGMENT)
        // Notice row 1 is an autobahn item: it shows txtOtoban and opens DocumentActivity with
        // evrakKey 5006 and otobanMi true.
        val otoban = row(notices, 1)
        assertEquals(View.VISIBLE, otoban.findViewById<View>(R.id.txtOtoban).visibility)
        otoban.performClick()
        val intent = shadowOf(dash).nextStartedActivity
        assertEquals(DocumentActivity::class.java.name, intent.component!!.className)
        assertEquals(5006, intent.getIntExtra("evrakKey", 0))
        assertTrue(intent.getBooleanExtra("otobanMi", false))
    }

    @Test
    fun alertOpensItsDocumentOrGoesWhenTheDocumentIsGone() {
        signIn()
        val dash = dashboard()
        val alerts = tabs(dash, SegmentTypes.Uyari)
        assertEquals(2, alerts.adapter!!.itemCount)
        // Alert 1201 opens document 5001 with a last-alert time ending 23:59:00; tapping alert
        // 1190 instead drops that row, so the count falls from 2 to 1.
        rowWith(alerts, "1201").performClick()
        waitFor("alert detail") { shadowOf(dash).peekNextStartedActivity() != null }
        val intent = shadowOf(dash).nextStartedActivity
        assertEquals(5001, intent.getIntExtra("evrakKey", 0))
        assertTrue(intent.getStringExtra("sonUyariTarihi")!!.endsWith("23:59:00"))
        rowWith(alerts, "1190").performClick()
        waitFor("alert removed") { alerts.adapter!!.itemCount == 1 }
        assertTrue(text(row(alerts, 0), R.id.txtTitle).startsWith("1201"))
    }

    @Test
    fun alertSheetClosesTheFollowUp() {
        signIn()
        val alerts = tabs(dashboard(), SegmentTypes.Uyari)
        // The row's action icon opens a dialog whose btnTakibiKapat closes the follow-up; a fresh
        // dashboard reading the server again still shows one alert.
        rowWith(alerts, "1201").findViewById<View>(R.id.imgAlertAction).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnTakibiKapat).performClick()
        waitFor("alert closed") { alerts.adapter!!.itemCount == 1 }
        // the server keeps it closed
        assertEquals(1, tabs(dashboard(), SegmentTypes.Uyari).adapter!!.itemCount)
    }

    @Test
    fun postponedAlertGetsItsNewDates() {
        signIn()
        // ALERT_ADDED is static and may be left true by an earlier test, so it is cleared first.
        AppData.ALERT_ADDED = false
        val controller = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        val dash = controller.get()
        waitFor("dashboard") { dash.findViewById<ViewPager>(R.id.viewPager).adapter != null }
        val alerts = tabs(dash, SegmentTypes.Uyari)
        rowWith(alerts, "1201").findViewById<View>(R.id.imgAlertAction).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnErtele).performClick()
        waitFor("sheet") { dash.supportFragmentManager.fragments.any { it is BottomSheetFragment } }
        val sheet = ShadowDialog.getLatestDialog()
        // Sheet tab 1 takes an end date, here nine days ahead, so the reloaded alert must show
        // that day with 23:59:00.
        sheet.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        val end = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 9) }
        sheet.findViewById<DatePicker>(R.id.datePicker).updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH))
        sheet.findViewById<View>(R.id.btnConfirm).performClick()
        waitFor("alert saved") { AppData.ALERT_ADDED }
        // Resuming the dashboard reloads the alerts and clears ALERT_ADDED, which the last assert
        // checks.
        controller.pause().resume()
        val expected = SimpleDateFormat("dd.MM.yyyy").format(end.time) + " 23:59:00"
        waitFor("dashboard reloaded") { (0 until alerts.adapter!!.itemCount).any { text(row(alerts, it), R.id.txtDate) == expected } }
        assertFalse(AppData.ALERT_ADDED)
    }

    @Test
    fun alertAddedOnADocumentReachesTheDashboard() {
        signIn()
        AppData.ALERT_ADDED = false
        // Builds DocumentActivity for document 5002 directly; its number field filling in means
        // the detail has loaded.
        val intent = Intent(RuntimeEnvironment.getApplication(), DocumentActivity::class.java).putExtra("evrakKey", 5002).putExtra("otobanMi", false)
        val doc = Robolectric.buildActivity(DocumentActivity::class.java, intent).setup().get()
        waitFor("document") { doc.findViewById<TextView>(R.id.txtNumberOfDocument).text.isNotEmpty() }
        doc.findViewById<View>(R.id.fabButton).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ButtonUyariEkle).performClick()
        waitFor("sheet") { doc.supportFragmentManager.fragments.any { it is BottomSheetFragment } }
        // Confirms the alert sheet with its preset values; the dashboard then lists three alerts,
        // one more than the two the other alert tests start from.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnConfirm).performClick()
        waitFor("alert saved") { AppData.ALERT_ADDED }
        assertEquals(3, tabs(dashboard(), SegmentTypes.Uyari).adapter!!.itemCount)
    }
}
