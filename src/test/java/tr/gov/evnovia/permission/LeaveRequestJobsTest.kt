/*
 * Holds LeaveTestBase, the shared driver of the leave tests, and LeaveRequestJobsTest, which puts
 * the request form through its cases. The base signs in through the login screen, then fills the
 * request fragment's date picker, fields, spinners and search sheets as a user does. It reads the
 * office tables by reflection, so a test can check what an action stored. Many helpers end with
 * waitFor { true }, whose condition holds at once, before the next read. The tests send annual and
 * sick leave requests, attach reports from the gallery and the camera, pass the permission
 * rationale, hit the form checks and the server's refusal, and list, inspect and delete the user's
 * own requests by year.
 */
package tr.gov.evnovia.permission

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.JsonObject
import com.karumi.dexter.DexterActivity
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tr.gov.evnovia.AppTestBase
import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.permission.EmployeePermissionProcessInfoResponse
import tr.gov.evnovia.ui.login.LoginActivity
import tr.gov.evnovia.ui.permission.approval.EmployeePermissionDetailActivity
import tr.gov.evnovia.ui.permission.request.PermissionRequestActivity
import tr.gov.evnovia.ui.permission.request.SubstituteEmployeeSheet

/** Sign-in and the leave request form driven as a user does it; shared by the leave tests. */
abstract class LeaveTestBase : AppTestBase() {
    /**
     * Day and month have two digits and the parts are joined by dots. This is the text that the
     * screens show and that BaslamaTarihi holds in the leaves table.
     */
    val d: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

    /** A table of the server stand-in's in-memory model (Office): leaves, reports, reportTypes. */
    @Suppress("UNCHECKED_CAST")
    fun <T> office(name: String): Map<Int, T> = server.javaClass.getDeclaredField("office").apply { isAccessible = true }.get(server)
        .let { o -> o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o) as Map<Int, T> }

    /**
     * A getter, so each use reads the table anew after whatever the previous step changed.
     */
    val leaves get() = office<JsonObject>("leaves")


    fun signIn(email: String, password: String) {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        waitFor("login screen") { true }
        login.findViewById<EditText>(R.id.editMail).setText(email)
        login.findViewById<EditText>(R.id.editPassword).setText(password)
        login.findViewById<View>(R.id.buttonLogin).performClick()
        // Sign-in is done once the login screen finishes.
        waitFor("sign-in") { login.isFinishing }
        // Takes every intent the login screen started off the queue without starting it, so the
        // home screen never opens.
        while (shadowOf(login).nextStartedActivity != null) Unit // the home screen is not needed
    }

    /** A start day in this year clear of the seeded requests (the list screen offers no later year). */
    fun freeDay(): LocalDate = LocalDate.now().plusDays(30).takeIf { it.year == LocalDate.now().year } ?: LocalDate.now().minusDays(50)

    fun openForm(): PermissionRequestActivity {
        val screen = Robolectric.buildActivity(PermissionRequestActivity::class.java).setup().get()
        // An adapter on the types spinner means the leave types have arrived and the form can be
        // filled.
        waitFor("leave types") { form(screen).findViewById<Spinner>(R.id.spnPermissionTypes).adapter != null }
        return screen
    }

    /** The view of the fragment that the tab shows. */
    fun form(screen: PermissionRequestActivity): View = screen.supportFragmentManager.findFragmentById(R.id.fragment)!!.requireView()

    fun pickDate(screen: PermissionRequestActivity, day: LocalDate) {
        form(screen).findViewById<View>(R.id.linearStartDate).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog counts months from 0, so March (monthValue 3) is passed as 2.
        picker.updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { true }
    }

    fun type(screen: PermissionRequestActivity, id: Int, text: String) = form(screen).findViewById<EditText>(id).setText(text)

    fun select(screen: PermissionRequestActivity, spinner: Int, position: Int) {
        // The spinner's listener may change the form, such as the sub-type row, so a waitFor pass
        // follows before the next read.
        form(screen).findViewById<Spinner>(spinner).setSelection(position)
        waitFor { true }
    }

    /** Types [text], searches, and picks the first row that SubstituteEmployeeSheet lists. */
    fun search(screen: PermissionRequestActivity, field: Int, button: Int, text: String) {
        type(screen, field, text)
        form(screen).findViewById<View>(button).performClick()
        // The sheet is added as a fragment only after the search answers, so its arrival is
        // awaited.
        waitFor("search sheet") { screen.supportFragmentManager.fragments.any { it is SubstituteEmployeeSheet } }
        val sheet = screen.supportFragmentManager.fragments.filterIsInstance<SubstituteEmployeeSheet>().single()
        clickRow(sheet.dialog!!.findViewById(R.id.list), 0)
        // Waiting for the sheet to go keeps the next search's single() from seeing two sheets.
        waitFor("sheet closed") { screen.supportFragmentManager.fragments.none { it is SubstituteEmployeeSheet } }
    }

    /** Lays out [list] as a screen would, so that its rows exist. */
    fun lay(list: RecyclerView) {
        // EXACTLY specs fix the list at 1080 by 1920. Rows beyond that area get no view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
    }

    fun clickRow(list: RecyclerView, position: Int, long: Boolean = false) {
        lay(list)
        // The non-null assertion fails for a position outside the laid-out area.
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        if (long) row.performLongClick() else row.performClick()
    }

    fun send(screen: PermissionRequestActivity) = form(screen).findViewById<View>(R.id.btnRequest).performClick()

    /**
     * The cast throws when the latest dialog is not an AlertDialog, for example while the loading
     * dialog is still the latest.
     */
    fun alert(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** The message of the alert shown last, or "" while another dialog (the loading one) is the last. */
    fun message(): String = (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString() ?: ""

    /** Sends an annual leave request of [days] days from [day] as the signed-in user; the screen closes on the server's answer. */
    fun requestAnnualLeave(day: LocalDate, days: Int) {
        val screen = openForm()
        // Only the date and the day count are set; every other field keeps the form's default.
        pickDate(screen, day)
        type(screen, R.id.edtPermissionCount, "$days")
        send(screen)
        waitFor("answer") { message().startsWith("İzin talebiniz alınmıştır") }
        // Confirming the answer closes the form screen.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }
}

class LeaveRequestJobsTest : LeaveTestBase() {
    @Test
    fun annualLeaveRequestIsSavedWithItsSearchesAndLowersTheBalance() {
        signIn("zeynep.kaya@ministry.example", "Zeynep.2025")
        val screen = openForm()
        // 14 days, less the 3 of the seeded request still awaiting approval
        assertEquals("11", form(screen).findViewById<TextView>(R.id.txtPermissionCount).text.toString())
        val day = freeDay()
        pickDate(screen, day)
        assertEquals(day.format(d), form(screen).findViewById<TextView>(R.id.txtStartDate).text.toString())
        type(screen, R.id.edtPermissionCount, "2")
        type(screen, R.id.edtRoadCount, "1")
        type(screen, R.id.edtDescription, "Bayram ziyareti")
        type(screen, R.id.edtAddress, "Kadıköy")
        // Each search picks the first row of its sheet and writes it into the field. The two
        // asserts below check what was written.
        search(screen, R.id.edtSubstituteEmployee, R.id.btnSubstituteEmployee, "Mehmet")
        search(screen, R.id.edtCity, R.id.btnCity, "Kadık")
        assertEquals("Mehmet Demir", form(screen).findViewById<EditText>(R.id.edtSubstituteEmployee).text.toString())
        assertEquals("Kadıköy / İstanbul", form(screen).findViewById<EditText>(R.id.edtCity).text.toString())
        // sick leave (with a sub-type) looked at, then annual leave again: no sub-type goes with it
        select(screen, R.id.spnPermissionTypes, 2)
        // Position 2 is sick leave and position 0 annual leave.
        select(screen, R.id.spnPermissionTypes, 0)
        send(screen)
        waitFor("answer") { message().startsWith("İzin talebiniz alınmıştır") }
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("screen closed") { screen.isFinishing }

        val saved = leaves.values.last()
        // The values are checked in order: person key 3, type 1 (annual), sub-type 0, 2 days, 1
        // road day, the searched substitute's key 2, the picked city's key, status Talep, the
        // phone number and the start date in d's format.
        assertEquals(listOf(3, 1, 0, 2, 1, 2, 3401, "Talep", "5051110003", day.format(d)), listOf(saved["KisiKey"].asInt, saved["IzinTipNo"].asInt,
                saved["AltIzinTuru"].asInt, saved["IzinSure"].asInt, saved["YolIzni"].asInt, saved["YerineBakacakKisiKey"].asInt, saved["CografiKey"].asInt,
                saved["Durum"].asString, saved["TelefonNo"].asString, saved["BaslamaTarihi"].asString))
        // A fresh form shows 11 − 2 = 9, so the road day is not taken from the balance.
        assertEquals("9", form(openForm()).findViewById<TextView>(R.id.txtPermissionCount).text.toString())
    }

    /** The sick leave form (its sub-type needs a report) with a source of the report sheet tapped, past Dexter's check. */
    private fun pickReport(source: Int): Pair<PermissionRequestActivity, Intent> {
        signIn("zeynep.kaya@ministry.example", "Zeynep.2025")
        // Without this mapping the jpg extension would not resolve to image/jpeg, which
        // reportTypes is later expected to hold.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg")
        // Granting camera and storage up front lets Dexter's check pass straight away, so the tap
        // opens the file sheet.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val screen = openForm()
        select(screen, R.id.spnPermissionTypes, 2)
        // Sick leave shows the sub-permission row, whose sub-type calls for a report.
        assertEquals(View.VISIBLE, form(screen).findViewById<View>(R.id.linearSubPermission).visibility)
        form(screen).findViewById<View>(R.id.linearAddFile).performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(sheet.isShowing)
        sheet.findViewById<View>(source)!!.performClick()
        // The intent started for result is returned so the test can answer it through
        // receiveResult.
        return screen to shadowOf(screen).nextStartedActivityForResult.intent
    }

    @Test
    fun sickLeaveCarriesTheReportPickedFromTheGallery() {
        val (screen, chooser) = pickReport(R.id.btnGallery)
        assertEquals("image/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        // the gallery hands back a content Uri whose bytes its provider serves
        val app = RuntimeEnvironment.getApplication()
        // The file sits in the cache dir so the provider with this authority can hand out a
        // content Uri for it.
        val picked = FileProvider.getUriForFile(app, "tr.gov.evnovia.provider", File(app.cacheDir, "rapor.jpg").apply { writeText("JPEG rapor") })
        // The content resolver is made to serve these bytes when the form opens the picked Uri.
        shadowOf(app.contentResolver).registerInputStream(picked, "JPEG rapor".byteInputStream())
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        waitFor { true }
        // linearPath is shown once the form has accepted the file.
        assertEquals(View.VISIBLE, form(screen).findViewById<View>(R.id.linearPath).visibility)
        pickDate(screen, freeDay())
        type(screen, R.id.edtPermissionCount, "3")
        search(screen, R.id.edtCountry, R.id.btnCountry, "Alman")

        send(screen)
        waitFor("answer") { message().startsWith("İzin talebiniz alınmıştır") }
        val saved = leaves.values.last()
        // The saved request carries the sick leave type, its sub-type and the country key picked
        // by the search.
        assertEquals(listOf(3, 31, 49), listOf(saved["IzinTipNo"].asInt, saved["AltIzinTuru"].asInt, saved["UlkeKey"].asInt))
        // The report's bytes and its MIME type are stored under the new request's key.
        assertEquals("JPEG rapor", String(office<ByteArray>("reports")[saved["IzinKey"].asInt]!!))
        assertEquals("image/jpeg", office<String>("reportTypes")[saved["IzinKey"].asInt])
    }

    @Test
    fun aCameraPhotoComesBackThroughTheTargetUriWithoutData() {
        val (screen, chooser) = pickReport(R.id.btnCamera)
        val camera = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The camera intent names where the photo goes through EXTRA_OUTPUT, and the bytes are
        // registered for that Uri.
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(photo, "JPEG foto".byteInputStream())
        // The camera answers with null data, so the form can find the photo only through the
        // EXTRA_OUTPUT Uri.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, null)
        waitFor { true }
        val path = form(screen).findViewById<TextView>(R.id.edtPath).text.toString()
        // edtPath holds a file path whose content equals the bytes served for the Uri, so the
        // photo was copied into a readable file.
        assertEquals(listOf(View.VISIBLE, "JPEG foto"), listOf(form(screen).findViewById<View>(R.id.linearPath).visibility, File(path).readText()))
    }

    @Test
    fun aPermissionRefusedBeforeShowsWhyAndALaterTapOpensTheSheetOnceGranted() {
        signIn("zeynep.kaya@ministry.example", "Zeynep.2025")
        val screen = openForm()
        select(screen, R.id.spnPermissionTypes, 2)
        // the camera was refused before, so the reason is asked for instead of the system's question
        shadowOf(screen.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        form(screen).findViewById<View>(R.id.linearAddFile).performClick()
        // Dexter runs its check in an activity of its own, which is built here from the intent the
        // tap started.
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        waitFor("reason") { message() == "Dosya gönderebilmek için erişim izni vermelisiniz." }
        // Once the reason is shown, Dexter's activity finishes.
        assertTrue(dexter.isFinishing)

        // granted in the app's settings: the next tap opens the file sheet
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        form(screen).findViewById<View>(R.id.linearAddFile).performClick()
        waitFor { true }
        // The safe cast yields false rather than throwing when the latest dialog is some other
        // kind.
        assertTrue((ShadowDialog.getLatestDialog() as? BottomSheetDialog)?.isShowing == true)
    }

    @Test
    fun formChecksStopTheRequestBeforeTheServerAndItsRefusalIsShown() {
        signIn("zeynep.kaya@ministry.example", "Zeynep.2025")
        // The row count is kept so the test can show that neither a failed check nor the refusal
        // stores anything.
        val before = leaves.size
        val screen = openForm()
        send(screen)
        // No waitFor is needed here: each check shows its message at once, before any call to the
        // server.
        assertEquals("Lütfen bir tarih seçiniz.", message())
        pickDate(screen, freeDay())
        send(screen)
        assertEquals("Lütfen gün sayısı giriniz.", message())
        type(screen, R.id.edtPermissionCount, "20")
        // A single space counts as a missing phone number.
        type(screen, R.id.edtGSM, " ")
        send(screen)
        assertEquals("Lütfen telefon numarası giriniz.", message())
        type(screen, R.id.edtGSM, "5051110003")
        select(screen, R.id.spnPermissionTypes, 2)
        send(screen)
        // A type with sub-types needs a report file before it can be sent.
        assertEquals("Lütfen rapor dosyası seçiniz.", message())
        assertEquals(before, leaves.size)
        // a type without sub-types needs no file; the server refuses more days than are left
        select(screen, R.id.spnPermissionTypes, 0)
        send(screen)
        // 20 days exceed the balance of 11, so the server refuses, and its message is shown in the
        // same alert.
        waitFor("refusal") { message().startsWith("Yıllık izin bakiyeniz yetersiz") }
        // On a refusal the screen stays open so the user can correct the form.
        assertFalse(screen.isFinishing)
        assertEquals(before, leaves.size)
    }

    @Test
    fun myRequestsByYearOfferDeleteOnlyInTalepAndShowTheRoute() {
        signIn("mehmet.demir@ministry.example", "Mehmet.2025")
        requestAnnualLeave(freeDay(), 2)
        val key = leaves.values.last()["IzinKey"].asInt
        // The same form screen is opened again; btnRoute switches it to the user's own requests.
        val screen = Robolectric.buildActivity(PermissionRequestActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.btnRoute).performClick()
        waitFor("my requests") { form(screen).findViewById<RecyclerView>(R.id.recyclerView).adapter != null }
        val list = form(screen).findViewById<RecyclerView>(R.id.recyclerView)
        fun status(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.txtIzinOnayDurum).text.toString()
        fun year(year: Int) {
            screen.findViewById<View>(R.id.imageButton).performClick()
            val years = alert().listView
            // The year list starts at the current year, so item 5 is five years back.
            assertEquals(LocalDate.now().year - 5, years.adapter.getItem(5))
            // A year's position is its distance from the current year; for example, the current
            // year is 0 and five years back is 5.
            shadowOf(years).performItemClick(LocalDate.now().year - year)
            // The wait ends when the list holds as many rows as the table has for person key 2
            // with start dates ending in that year. The list is laid out on each pass so rows
            // exist for status reads.
            waitFor("year $year") { lay(list); list.adapter!!.itemCount == leaves.values.count { it["KisiKey"].asInt == 2 && it["BaslamaTarihi"].asString.endsWith("$year") } }
        }

        // the seeded approved request, in its year: a long press offers no delete
        year(LocalDate.parse(leaves.getValue(7003)["BaslamaTarihi"].asString, d).year)
        val approved = (0 until list.adapter!!.itemCount).first { status(it) == "Onaylandı" }
        val shown = ShadowDialog.getLatestDialog()
        clickRow(list, approved, long = true)
        // The latest dialog is the same object as before, so a long press on an approved request
        // opened nothing.
        assertTrue(shown === ShadowDialog.getLatestDialog())

        year(LocalDate.now().year)
        val mine = (0 until list.adapter!!.itemCount).first { status(it) == "Talep" }
        list.findViewHolderForAdapterPosition(mine)!!.itemView.findViewById<View>(R.id.imgInfo).performClick()
        waitFor("route") { shadowOf(screen).peekNextStartedActivity() != null }
        val route = next(screen, EmployeePermissionDetailActivity::class.java)
        val steps = route.intent.getParcelableArrayListExtra<EmployeePermissionProcessInfoResponse>("process_item")!!
        // The user's own pending request has a single approval step, still pending.
        assertEquals(listOf("Ayşe Yılmaz" to "Onay bekliyor"), steps.map { it.adiSoyadi to it.amirOnayDurumu })
        assertEquals(1, route.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)

        val before = list.adapter!!.itemCount
        clickRow(list, mine, long = true)
        // A long press on a request in Talep asks for confirmation before deleting it.
        assertEquals("İzni silmek istediğinize emin misiniz?", message())
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("reload") { list.adapter!!.itemCount == before - 1 }
        // After the reload the list is one row shorter and the key is gone from the table.
        assertNull(leaves[key])
        // a year without requests shows none
        year(LocalDate.now().year - 5)
        assertEquals(0, list.adapter!!.itemCount)
    }
}
