/*
 * The top-level helpers serve every test in this package: record reads the test server's private
 * model by reflection, alerts and alertText read the AlertDialogs shown so far, text reads a
 * TextView, and row lays out a RecyclerView so a row's view holder exists. MobileSignJobsTest
 * drives MobileSignActivity. open starts it for a document key and resource name and waits until
 * the GSM number is filled. prepare taps the mobile-sign button and builds the fingerprint
 * activity from the intent started for a result. The tests follow a signature from the send button
 * back to the sign screen and check what the server's records keep.
 */
package tr.gov.evnovia.sign

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tr.gov.evnovia.AppTestBase
import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.gsm.Operator
import tr.gov.evnovia.login.signInHome
import tr.gov.evnovia.server.EvnoviaServer
import tr.gov.evnovia.ui.sign.MobileSignActivity
import tr.gov.evnovia.ui.sign.MsFingerPrintActivity
import tr.gov.evnovia.util.Event
import tr.gov.evnovia.util.RxBus

/** A record of the server stand-in's model (table "docs", "leaves", "persons"), read as the tests' check of its state. */
@Suppress("UNCHECKED_CAST")
fun EvnoviaServer.record(table: String, key: Int): JsonObject {
    // getDeclaredField sees only fields declared on that exact class, so renaming "office" or a
    // table field breaks every check that reads a record.
    val office = javaClass.getDeclaredField("office").apply { isAccessible = true }.get(this)
    // The map's own JsonObject is returned, so editing it, as the last test does, changes what the
    // server answers; a missing key throws on !!.
    return (office.javaClass.getDeclaredField(table).apply { isAccessible = true }.get(office) as Map<Int, JsonObject>)[key]!!
}

/**
 * Counts every alert shown since the test began, including dismissed ones, so tests compare it
 * with running totals.
 */
fun alerts() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().size

/** The message of the last alert the app showed. */
fun alertText(): String =
    ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last().findViewById<TextView>(android.R.id.message)!!.text.toString()

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** Row [n] of a list, scrolled to and laid out at the list's size on screen, as a user would bring it into view. */
fun RecyclerView.row(n: Int): View {
    // Before the first layout the list's width and height are 0, so a fixed 1080 by 1920 size is
    // used instead.
    val w = if (width > 0) width else 1080
    val h = if (height > 0) height else 1920
    scrollToPosition(n)
    // An exact measure and layout make the list bind the rows around position n; without them
    // findViewHolderForAdapterPosition returns null and !! throws.
    measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
    layout(left, top, left + w, top + h)
    return findViewHolderForAdapterPosition(n)!!.itemView
}

class MobileSignJobsTest : AppTestBase() {

    private fun open(evrakKey: Int, resourceName: String): MobileSignActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MobileSignActivity::class.java)
            .putExtra("evrakKey", evrakKey).putExtra("ResourceName", resourceName)
        val sign = Robolectric.buildActivity(MobileSignActivity::class.java, intent).setup().get()
        // A filled phone field shows the GSM number list has loaded.
        waitFor("GSM numbers") { sign.text(R.id.edtPhoneNumber).isNotEmpty() }
        return sign
    }

    /** Taps "Mobil İmza" and opens the fingerprint screen that it starts. */
    private fun prepare(sign: MobileSignActivity): Pair<Intent, MsFingerPrintActivity> {
        sign.findViewById<View>(R.id.buttonMobilImza).performClick()
        waitFor("fingerprint screen") { shadowOf(sign).peekNextStartedActivity() != null }
        // each start is also kept among the starts for a result, the sign-in's home screen first
        val started = generateSequence { shadowOf(sign).nextStartedActivityForResult }.first { it.intent.component!!.className == MsFingerPrintActivity::class.java.name }
        // The request code is checked here so that receiveResult later can hand back the same
        // intent.
        assertEquals(2323, started.requestCode)
        // The fingerprint activity is built from the started intent, so it gets exactly the extras
        // the sign screen sent.
        return started.intent to Robolectric.buildActivity(MsFingerPrintActivity::class.java, started.intent).setup().get()
    }

    @Test
    fun mobileParaphSignsEachItemInTurnAndReportsBack() {
        signInHome("mehmet.demir@ministry.example", "Mehmet.2025")
        val events = mutableListOf<Boolean>()
        // Collects the status of each Event posted on RxBus until disposed at the end.
        val subscription = RxBus.listen(Event::class.java).subscribe { events += it.status }
        val sign = open(5001, "ButtonMobilParaflaGonder")
        assertEquals("5331110002", sign.text(R.id.edtPhoneNumber))
        assertEquals("Vodafone", (sign.findViewById<Spinner>(R.id.spinner).selectedItem as Operator).operatorName)

        val (intent, print) = prepare(sign)
        assertEquals("Veri 1/2", print.text(R.id.txtVeri))
        val first = print.text(R.id.txtFingerPrint)
        // The fingerprint shown is eight uppercase hex digits.
        assertTrue(first.matches(Regex("[0-9A-F]{8}")))
        print.findViewById<View>(R.id.btnSend).performClick()
        // One tap signs both items: the screen moves to 2/2 with a new fingerprint, then finishes.
        waitFor("both items signed") { print.isFinishing }
        assertEquals("Veri 2/2", print.text(R.id.txtVeri))
        assertNotEquals(first, print.text(R.id.txtFingerPrint))
        assertTrue(ShadowToast.showedToast("1. veri imzalandı."))
        assertEquals("Evrak mobil imza ile imzalandı.", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(print).resultCode)

        // Handing the result back makes the sign screen finish and post exactly one Event, with
        // true.
        shadowOf(sign).receiveResult(intent, Activity.RESULT_OK, null)
        assertTrue(sign.isFinishing)
        assertEquals(listOf(true), events)
        subscription.dispose()
        // the paraph moved the document on to the last signer, with the operator's two signatures kept
        val doc = server.record("docs", 5001)
        assertEquals("ImzaBekleyenIB", doc.getAsJsonObject("At").get("1").asString)
        assertFalse(doc.getAsJsonObject("At").has("2"))
        assertEquals(2, doc.getAsJsonObject("MobilImza").getAsJsonArray("Imzalar").size())
    }

    @Test
    fun leaveApprovalGoesThroughThePysPaths() {
        signInHome("mehmet.demir@ministry.example", "Mehmet.2025")
        val (_, print) = prepare(open(7001, "permission"))
        assertEquals("Veri 1/1", print.text(R.id.txtVeri))
        print.findViewById<View>(R.id.btnSend).performClick()
        waitFor("approval") { print.isFinishing }
        assertEquals("İzin mobil imza ile onaylandı.", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(print).resultCode)
        // The leave record keeps the approval as its first entry in Onaylar.
        val approval = server.record("leaves", 7001).getAsJsonArray("Onaylar")[0].asJsonObject
        assertEquals(2, approval.get("KisiKey").asInt)
        assertEquals("Onayladı", approval.get("Durum").asString)
    }

    @Test
    fun unknownNumberAndOperatorRefusalStopTheSignature() {
        signInHome("ayse.yilmaz@ministry.example", "Ayse.2025")
        val sign = open(5002, "ButtonMobilImzalaGonder")
        val spinner = sign.findViewById<Spinner>(R.id.spinner)
        assertEquals("Turkcell", (spinner.selectedItem as Operator).operatorName)

        // a number that is not the user's: the server's reason, and no fingerprint screen
        sign.findViewById<EditText>(R.id.edtPhoneNumber).setText("5009999999")
        sign.findViewById<View>(R.id.buttonMobilImza).performClick()
        waitFor("refusal") { alerts() == 1 }
        assertTrue(alertText().contains("GSM numarası ve operatör bilgisi kayıtlarınızla uyuşmuyor."))
        assertEquals(null, shadowOf(sign).peekNextStartedActivity())

        // the second line, whose operator has no mobile signature for it, refuses to sign
        sign.findViewById<RecyclerView>(R.id.recyclerGsm).row(1).findViewById<View>(R.id.linear).performClick()
        assertEquals("5421110001", sign.text(R.id.edtPhoneNumber))
        assertEquals("Vodafone", (spinner.selectedItem as Operator).operatorName)
        val (_, print) = prepare(sign)
        print.findViewById<View>(R.id.btnSend).performClick()
        waitFor("operator's answer") { print.isFinishing }
        assertTrue(alertText().contains("Operatör isteği reddetti: 5421110001 numaralı hat mobil imza hizmetine kayıtlı değil."))
        // The refusal cancels the result and the document keeps its earlier state.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(print).resultCode)
        assertEquals("ImzaBekleyenIB", server.record("docs", 5002).getAsJsonObject("At").get("1").asString)
    }

    @Test
    fun signWithNoKnownOperatorSendsNothingOrTheShownOne() {
        signInHome("zeynep.kaya@ministry.example", "Zeynep.2025")
        // Removes the person's first line from the live record; the removed array holds the number
        // first and the operator second, and is put back below.
        val line = server.record("persons", 3).getAsJsonArray("Gsm").remove(0).asJsonArray
        // the number list failed: the spinner is empty, and a typed number sends no request
        val intent = Intent(RuntimeEnvironment.getApplication(), MobileSignActivity::class.java)
            .putExtra("evrakKey", 5002).putExtra("ResourceName", "ButtonMobilImzalaGonder")
        val failed = Robolectric.buildActivity(MobileSignActivity::class.java, intent).setup().get()
        waitFor("number list refusal") { alerts() == 1 }
        failed.findViewById<EditText>(R.id.edtPhoneNumber).setText(line[0].asString)
        failed.findViewById<View>(R.id.buttonMobilImza).performClick()
        // One pass of waiting lets any started request answer, and the alert count staying at 1
        // shows nothing came back.
        waitFor { true }
        assertEquals(1, alerts())

        // the line's operator is not in the operator list: the spinner keeps the operator it shows, and that one is sent
        line.set(1, JsonPrimitive(9))
        // The changed line goes back onto the live record before a fresh screen asks for the
        // numbers.
        server.record("persons", 3).getAsJsonArray("Gsm").add(line)
        val sign = open(5002, "ButtonMobilImzalaGonder")
        assertEquals("Turkcell", (sign.findViewById<Spinner>(R.id.spinner).selectedItem as Operator).operatorName)
        sign.findViewById<View>(R.id.buttonMobilImza).performClick()
        // The second alert is the server's refusal of the operator the spinner showed, which does
        // not match the line.
        waitFor("refusal") { alerts() == 2 }
        assertTrue(alertText().contains("GSM numarası ve operatör bilgisi kayıtlarınızla uyuşmuyor."))
    }
}
