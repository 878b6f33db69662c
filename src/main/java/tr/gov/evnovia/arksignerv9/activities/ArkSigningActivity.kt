/*
 * Runs a document-signing screen. It reads a resource name and a list of integer keys from the
 * launching intent, passes them to AldaRexViewModel, and updates the screen from its LiveData
 * streams: status text, a certificate common name, an initialize result that splits objects into
 * unsignable and signable ones, signing progress, a finalize list and a failure result. Each
 * outcome either opens AldaRexResultActivity with parcelable lists or shows a dialog, and then
 * finishes. wontBeSign is set by the initialize observer and read by the finalize observer, so
 * initialize has to emit first.
 */
package tr.gov.evnovia.arksignerv9.activities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.activity.viewModels
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.android.synthetic.main.activity_ark_signing.*
import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.aldarex.InitializedObject
import tr.gov.evnovia.util.Event
import tr.gov.evnovia.util.RxBus
import tr.gov.evnovia.util.aldaRexUnsignableMessage
import tr.gov.evnovia.util.aldaRexSignableCountMessage

@AndroidEntryPoint
class ArkSigningActivity : Hilt_ArkSigningActivity() {
    private val viewModel: AldaRexViewModel by viewModels()

    /**
     * Holds the number of keys requested. Both messages use it as the total, even when fewer
     * documents can be signed.
     */
    private var documentSize = 0

    /**
     * Only the initialize observer assigns this. If finalize emitted before initialize, reading it
     * would throw UninitializedPropertyAccessException.
     */
    private lateinit var wontBeSign: ArrayList<InitializedObject>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ark_signing)
        // Keeps the display awake for as long as this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        toolbar.setTitleTextColor(Color.WHITE)
        toolbar.title = getString(R.string.e_imzala)
        setSupportActionBar(toolbar)

        initViewModel(viewModel)

        // The info panel stays hidden until a certificate name arrives. The spinner stays visible
        // until the initialize result comes in.
        linearInfo.visibility = View.INVISIBLE
        progress_bar.visibility = View.VISIBLE

        // Both extras are required. Starting the activity without either one throws
        // NullPointerException here.
        val resourceName = intent.getStringExtra("resource.name")!!
        val evrakKeys = intent.getIntegerArrayListExtra("evrakkey.list")!!
        documentSize = evrakKeys.size

        // Hides the password panel and the keyboard before the typed password goes to the view
        // model.
        btnSign.setOnClickListener {
            linearPassword.visibility = View.INVISIBLE
            val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(edtPassword.windowToken, 0)
            viewModel.performSigningOfTheDocuments(edtPassword.text.toString())
        }

        edtPassword.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                btnSign.callOnClick()
                return@setOnKeyListener true
            }
            false
        }

        btnCancel.setOnClickListener {
            // Only the positive answer closes the screen. The negative answer just dismisses the
            // dialog.
            MaterialAlertDialogBuilder(this, R.style.LoginThemeAlert)
                .setTitle("e-İmzalama")
                .setMessage("İptal etmek istediğinize emin misiniz?")
                .setPositiveButton(getString(R.string.yes)) { dialog, _ ->
                    dialog.cancel()
                    finish()
                }
                .setNegativeButton(getString(R.string.no)) { dialog, _ ->
                    dialog.cancel()
                }.show()
        }

        viewModel.setVariables(resourceName, evrakKeys)
        viewModel.initializeBLE()

        // These observers are registered after setVariables and initializeBLE. A value posted
        // before this point still reaches them, because LiveData delivers its latest value once
        // the activity is started.
        viewModel.getMessageLiveData().observe(this) { message ->
            txtStatus.text = message
        }

        viewModel.getRetrieveCertificatesLiveData().observe(this) { commonName ->
            linearInfo.visibility = View.VISIBLE
            txtSubjectCommonName.text = commonName
        }

        viewModel.getSigningLiveData().observe(this) { evrakKey ->
            txtSubjectCommonName.text = "$evrakKey imzalanıyor..."
            edtPassword.visibility = View.GONE
            btnSign.visibility = View.GONE
            progress_bar.visibility = View.VISIBLE
        }

        viewModel.getInitializeLiveData().observe(this) { pair ->
            wontBeSign = pair.first
            val rootObjects = pair.second
            // The RxBus event is published on every initialize emission, whatever the outcome.
            RxBus.publish(Event(true))
            if (rootObjects.isNullOrEmpty()) {
                if (wontBeSign.isEmpty()) {
                    MaterialAlertDialogBuilder(this, R.style.LoginThemeAlert)
                        .setTitle("e-İmzalama")
                        .setMessage(aldaRexUnsignableMessage(documentSize))
                        .setPositiveButton(getString(R.string.tamam)) { dialog, _ ->
                            dialog.dismiss()
                            finish()
                        }.show()
                } else {
                    val intent = Intent(this, AldaRexResultActivity::class.java)
                    intent.putParcelableArrayListExtra("evrakkey.wont.be.sign", wontBeSign)
                    startActivity(intent)
                    finish()
                }
            } else {
                // Example: 5 requested, 3 signable gives aldaRexSignableCountMessage(5, 3).
                txtCount.text = aldaRexSignableCountMessage(documentSize, pair.second.size)
                linearPassword.visibility = View.VISIBLE
                progress_bar.visibility = View.INVISIBLE
            }
        }

        viewModel.getFinalizeLiveData().observe(this) {
            // Handler() binds to the current thread's looper. It waits 1000 ms before opening the
            // result screen with both lists.
            Handler().postDelayed({
                val intent = Intent(this, AldaRexResultActivity::class.java)
                intent.putParcelableArrayListExtra("evrakkey.finalize.object", it)
                intent.putParcelableArrayListExtra("evrakkey.wont.be.sign", wontBeSign)
                startActivity(intent)
                finish()
            }, 1000)
        }

        viewModel.result.observe(this) { pair ->
            RxBus.publish(Event(true))
            // Only a false first value is handled. The second value is cast to String, so any
            // other type would throw ClassCastException.
            if (!pair.first) {
                progress_bar.visibility = View.INVISIBLE

                MaterialAlertDialogBuilder(this, R.style.LoginThemeAlert)
                    .setTitle("e-İmzalama")
                    .setMessage(pair.second as String)
                    .setPositiveButton(getString(R.string.tamam)) { dialog, _ ->
                        dialog.dismiss()
                        finish()
                    }.show()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This call also runs when the activity is recreated for a configuration change, even
        // though the viewModels() instance is kept.
        viewModel.onDestroy()
    }
}
