/*
 * Drives the leave approval list as an approver would, on top of the sign-in, form and
 * office-table helpers of LeaveTestBase. Each test signs in and opens the list through
 * openApprovals. It finds a request by the start date its row shows, ticks its checkbox and taps a
 * button of the action sheet through act. It then checks the leaves table, the intents the screen
 * started, or view state. reason fills and confirms the latest alert, so it must follow an action
 * that opens one. Any helper that reads rows lays the list out first, because an unlaid
 * RecyclerView has no view holders.
 */
package tr.gov.evnovia.permission

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.permission.EmployeePermissionProcessInfoResponse
import tr.gov.evnovia.arksignerv9.activities.ArkSigningActivity
import tr.gov.evnovia.arksignerv9.activities.InitialActivity
import tr.gov.evnovia.ui.permission.approval.EmployeePermissionDetailActivity
import tr.gov.evnovia.ui.permission.approval.EmployeesPermissionListActivity
import tr.gov.evnovia.ui.sign.MobileSignActivity

class LeaveApprovalJobsTest : LeaveTestBase() {
    private fun openApprovals(): EmployeesPermissionListActivity {
        val screen = Robolectric.buildActivity(EmployeesPermissionListActivity::class.java).setup().get()
        // Either condition ends the wait: an adapter means the requests arrived, while a visible
        // linear view is the no-authority state, where the adapter stays null, as the last test
        // shows.
        waitFor("approvable requests") {
            screen.findViewById<RecyclerView>(R.id.recyclerView).adapter != null || screen.findViewById<View>(R.id.linear).visibility == View.VISIBLE
        }
        return screen
    }

    /**
     * Laying the list out before returning it lets every caller read view holders at once.
     */
    private fun list(screen: EmployeesPermissionListActivity) = screen.findViewById<RecyclerView>(R.id.recyclerView).also { lay(it) }

    private fun row(screen: EmployeesPermissionListActivity, dates: String): View {
        val list = list(screen)
        // Every adapter position is mapped to its item view, so all rows must fit in the area lay
        // uses, or the non-null assertion fails. single throws unless exactly one row's txtEvrakNo
        // starts with dates, so the date text must single out one request.
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
            .single { it.findViewById<TextView>(R.id.txtEvrakNo).text.startsWith(dates) }
    }

    /** Opens the action sheet of the selection and taps [button] in it. */
    private fun act(screen: EmployeesPermissionListActivity, button: Int): BottomSheetDialog {
        screen.findViewById<View>(R.id.fabButton).performClick()
        // The cast holds only while the fab click has made a BottomSheetDialog the latest dialog.
        // The sheet is returned so callers can check its buttons' visibility afterwards.
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        sheet.findViewById<View>(button)!!.performClick()
        return sheet
    }

    private fun reason(text: String) {
        // alert() is read again for each step, so no other dialog may open between setting the
        // text and pressing the positive button.
        alert().findViewById<EditText>(R.id.editText)!!.setText(text)
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun aRequestReachesItsApproverWhoRejectsOrSendsBackWithAReason() {
        signIn("zeynep.kaya@ministry.example", "Zeynep.2025")
        val day = freeDay()
        requestAnnualLeave(day, 2)
        // The last entry, in the table's iteration order, is taken as the request just sent.
        val key = leaves.values.last()["IzinKey"].asInt
        signIn("mehmet.demir@ministry.example", "Mehmet.2025")
        val screen = openApprovals()
        // The list holds two rows, the new request and the seeded 7001. It drops to 1 after the
        // rejection and to none after 7001 is sent back.
        assertEquals(2, list(screen).adapter!!.itemCount)
        val request = row(screen, day.format(d))
        assertEquals("Zeynep Kaya", request.findViewById<TextView>(R.id.txtTitle).text.toString())
        assertEquals("2 gün Yıllık İzin", request.findViewById<TextView>(R.id.txtDate).text.toString())

        // Ticking the checkbox makes this request the selection that the fab's sheet acts on.
        request.findViewById<View>(R.id.checkbox).performClick()
        act(screen, R.id.btnReject)
        reason("Birimde yoğunluk var")
        // The table is checked before the list, because the list reloads only after the server has
        // answered.
        waitFor("rejection") { leaves.getValue(key)["Durum"].asString == "Reddedildi" }
        waitFor("reload") { list(screen).adapter!!.itemCount == 1 }
        // The reason typed into the alert is saved as Aciklama of the first entry of Onaylar.
        assertEquals("Birimde yoğunluk var", leaves.getValue(key)["Onaylar"].asJsonArray[0].asJsonObject["Aciklama"].asString)

        // the route of the request left, then it is sent back
        val seeded = row(screen, leaves.getValue(7001)["BaslamaTarihi"].asString)
        seeded.findViewById<View>(R.id.imgInfo).performClick()
        // The detail screen does not start within the click, so its start is awaited before next
        // takes it.
        waitFor("route") { shadowOf(screen).peekNextStartedActivity() != null }
        val route = next(screen, EmployeePermissionDetailActivity::class.java).intent.getParcelableArrayListExtra<EmployeePermissionProcessInfoResponse>("process_item")!!
        // The route is passed in the process_item extra; both of its steps still show the pending
        // status.
        assertEquals(listOf("Mehmet Demir" to "Onay bekliyor", "Ayşe Yılmaz" to "Onay bekliyor"), route.map { it.adiSoyadi to it.amirOnayDurumu })
        seeded.findViewById<View>(R.id.checkbox).performClick()
        act(screen, R.id.btnSendBack)
        reason("Tarihleri düzeltiniz")
        waitFor("send back") { leaves.getValue(7001)["Durum"].asString == "Geri Gönderildi" }
        // Sending back the last remaining request leaves the list empty, and txtEmpty shows
        // instead.
        waitFor("empty list") { screen.findViewById<View>(R.id.txtEmpty).visibility == View.VISIBLE }
    }

    @Test
    fun approvalStartsTheSigningScreensWithTheSelectedKeys() {
        signIn("ayse.yilmaz@ministry.example", "Ayse.2025")
        val screen = openApprovals()
        // The seeded requests 7002 and 7004 are found by the start dates their rows show.
        val rows = listOf(7002, 7004).map { row(screen, leaves.getValue(it)["BaslamaTarihi"].asString) }
        rows[0].findViewById<View>(R.id.checkbox).performClick()
        val sheet = act(screen, R.id.btnMobileSign)
        // nextStartedActivity takes the intent off the queue, so each later call sees only starts
        // made after it.
        val mobile = shadowOf(screen).nextStartedActivity
        assertEquals(MobileSignActivity::class.java.name, mobile.component!!.className)
        // With one request ticked, mobile signing gets that request's key as evrakKey and the
        // resource name permission.
        assertEquals(7002 to "permission", mobile.getIntExtra("evrakKey", 0) to mobile.getStringExtra("ResourceName"))

        // with two selected only the batch actions are offered; without a stored card certificate the card setup comes first
        rows[1].findViewById<View>(R.id.checkbox).performClick()
        act(screen, R.id.btnApproveAll)
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(R.id.btnMobileSign, R.id.btnRejectAll).map { sheet.findViewById<View>(it)!!.visibility })
        // No certificateBase64 is stored yet, so approving all opens the card setup screen, with
        // both keys in evrakkey.list and has.document set.
        val card = shadowOf(screen).nextStartedActivity
        assertEquals(InitialActivity::class.java.name, card.component!!.className)
        assertEquals(listOf(7002, 7004), card.getIntegerArrayListExtra("evrakkey.list"))
        assertEquals(true to "permission", card.getBooleanExtra("has.document", false) to card.getStringExtra("resource.name"))
        // Any value stored under certificateBase64 is enough for the next tap to skip the setup.
        // commit writes synchronously, so that tap already sees it.
        screen.getSharedPreferences("cardReaderSettings", Context.MODE_PRIVATE).edit().putString("certificateBase64", "MIIB").commit()
        act(screen, R.id.btnApproveAll)
        assertEquals(ArkSigningActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        // a closed screen no longer listens to the bus
        val closed = Robolectric.buildActivity(EmployeesPermissionListActivity::class.java).setup()
        // Driving the screen through to destroy must dispose the subscription it holds on the bus.
        closed.pause().stop().destroy()
        assertTrue(closed.get().disposable!!.isDisposed)
    }

    @Test
    fun typeFilterThenDetailWithRemainingLeaveAndReportFile() {
        signIn("ayse.yilmaz@ministry.example", "Ayse.2025")
        val screen = openApprovals()
        // This approver starts with two requests before the type filter is applied.
        assertEquals(2, list(screen).adapter!!.itemCount)
        shadowOf(screen).clickMenuItem(R.id.action_filter)
        // Position 3 of the filter list is checked to be the sick leave type, and picking it
        // leaves the single request 7004.
        assertEquals("Hastalık İzni", alert().listView.adapter.getItem(3))
        shadowOf(alert().listView).performItemClick(3)
        assertEquals(1, list(screen).adapter!!.itemCount)

        // A tap on linearBg, not on the checkbox, opens the detail screen of that request.
        row(screen, leaves.getValue(7004)["BaslamaTarihi"].asString).findViewById<View>(R.id.linearBg).performClick()
        val detail = next(screen, EmployeePermissionDetailActivity::class.java)
        val rows = detail.findViewById<RecyclerView>(R.id.recyclerView)
        // value lays the list out on every call, because the list grows once remaining leave is
        // added.
        fun value(position: Int): String { lay(rows); return rows.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.txtValue).text.toString() }
        // Positions 1, 4 and 7 hold the person, the leave type and the duration.
        assertEquals(listOf("Hasan Çelik", "Hastalık İzni", "2 gün"), listOf(1, 4, 7).map { value(it) })
        detail.findViewById<View>(R.id.fabButton).performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        sheet.findViewById<View>(R.id.btnRemainingPermission)!!.performClick()
        waitFor("remaining leave") { rows.adapter!!.itemCount == 11 }
        sheet.findViewById<View>(R.id.btnRemainingPermission)!!.performClick()
        // A second tap on remaining leave, then one waitFor pass, must not append the rows again,
        // so the count stays at 11.
        waitFor { true }
        assertEquals(11, rows.adapter!!.itemCount)
        // Rows 9 and 10 are the remaining-leave values that the first tap appended.
        assertEquals(listOf("12", "0"), listOf(value(9), value(10)))

        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.btnDownloadReportFile)!!.visibility)
        sheet.findViewById<View>(R.id.btnDownloadReportFile)!!.performClick()
        waitFor("report") { shadowOf(detail).peekNextStartedActivity() != null }
        // The started intent is a chooser whose EXTRA_INTENT is the viewing intent for a PDF.
        val view = shadowOf(detail).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW to "application/pdf", view.action to view.type)
        // The file is named by the Uri's last path segment in the detail screen's cache dir. Its
        // bytes must equal the report stored for 7004.
        val file = File(detail.cacheDir, view.data!!.lastPathSegment!!)
        assertArrayEquals(office<ByteArray>("reports").getValue(7004), file.readBytes())
    }

    @Test
    fun aUserWithoutApprovalRightsSeesTheNoAuthorityState() {
        signIn("zeynep.kaya@ministry.example", "Zeynep.2025")
        val screen = openApprovals()
        // A user who approves nothing sees the linear view, and no adapter is ever set.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.linear).visibility)
        assertEquals(null, screen.findViewById<RecyclerView>(R.id.recyclerView).adapter)
    }
}
