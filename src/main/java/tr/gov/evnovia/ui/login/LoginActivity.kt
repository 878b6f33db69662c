/*
 * Runs the sign-in screen. It loads the API base addresses from native code and asks the view
 * model for version info, then reacts to three LiveData streams in turn. The version result either
 * blocks the app with a forced-update dialog, offers an optional update, or goes on to checkUser.
 * The stored user that checkUser returns fills the form and, when the remember switch is on, logs
 * in at once or after a biometric prompt. A successful login saves the switch and, when
 * remembered, the credentials, then opens MainActivity; a failed one shows the returned message.
 */
package tr.gov.evnovia.ui.login

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.Gravity
import android.view.View
import androidx.activity.viewModels
import androidx.biometric.BiometricPrompt
import androidx.browser.customtabs.CustomTabsIntent
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.crashlytics.FirebaseCrashlytics
import dagger.hilt.android.AndroidEntryPoint
import de.adorsys.android.securestoragelibrary.SecurePreferences
import de.adorsys.android.securestoragelibrary.SecureStorageException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_login.*
import tr.gov.evnovia.R
import tr.gov.evnovia.base.BaseActivity
import tr.gov.evnovia.ui.main.MainActivity
import tr.gov.evnovia.util.AppData
import tr.gov.evnovia.util.BiometricUtil
import tr.gov.evnovia.util.LoginTextWatcher
import tr.gov.evnovia.util.VersionUpdate

@AndroidEntryPoint
class LoginActivity : Hilt_LoginActivity() {
    @Inject
    lateinit var editor: SharedPreferences.Editor

    @Inject
    lateinit var preferences: SharedPreferences

    /**
     * Holds the last version result, so onResume can bring back the blocking dialog after the user
     * returns from the store.
     */
    private var updateStatus: VersionUpdate? = null
    /**
     * Set once in onCreate. It decides whether a remembered user is logged in after a biometric
     * prompt or straight away.
     */
    private var hasBiometric = false

    private val viewModel: LoginViewModel by viewModels()

    /**
     * Filled from the form when the button is tapped or from the stored user, and read again when
     * credentials are saved after a successful login.
     */
    private lateinit var email: String
    private lateinit var password: String

    // API base addresses come from the native library
    private external fun api(): String
    private external fun apiTest(): String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        AppData.API_URL = api()
        AppData.API_TEST_URL = apiTest()
        // Cleared each time this screen is created, so a new login session starts as a non-test
        // user.
        AppData.IS_TEST_USER = false

        initViewModel(viewModel)

        txtVersion.text = "v1.8.7"

        // Starts the chain: its answer arrives through hasVersionUpdate, which decides whether
        // checkUser runs.
        viewModel.getMobileAppVersionInfo()

        editPassword.addTextChangedListener(LoginTextWatcher(inputPassword))
        editMail.addTextChangedListener(LoginTextWatcher(inputMail))

        hasBiometric = BiometricUtil.hasBiometricSupport(this@LoginActivity)
        // Without biometric support, the label loses its icon and shows the plain remember-me
        // text, aligned to the end.
        if (!hasBiometric) {
            txtBiometricText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            txtBiometricText.text = getString(R.string.beni_hatirla)
            txtBiometricText.gravity = Gravity.END
        }

        val isRemembered = preferences.getBoolean("shared.login.switch", false)
        switchLogin.isChecked = isRemembered

        // Persists every toggle with a synchronous commit, so the next launch restores the switch
        // even if no login is attempted.
        switchLogin.setOnCheckedChangeListener { buttonView, isChecked ->
            editor.putBoolean("shared.login.switch", isChecked)
            editor.commit()
        }

        // Completes a bare user name with the institutional mail domain
        editPassword.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                val currentMail = editMail.text.toString()
                // Appends the suffix only when there is no "@", each time the password field gains
                // focus, and trims whitespace first; for example, " jdoe " becomes "jdoe" followed
                // by the suffix.
                if (!currentMail.trim().contains("@")) {
                    editMail.setText(editMail.text.toString().trim() + "@ministry.example")
                }
            }
        }

        linearPassword.setOnClickListener {
            val intent = CustomTabsIntent.Builder().build()
            intent.launchUrl(this@LoginActivity, Uri.parse("https://accounts.example/IBYetki/SifreIslemleri.aspx"))
        }
        linearGizlilik.setOnClickListener {
            val intent = CustomTabsIntent.Builder().build()
            intent.launchUrl(this@LoginActivity, Uri.parse("https://www.ministry.example/gizlilik-politikasi"))
        }
        linearIletisim.setOnClickListener {
            val intent = CustomTabsIntent.Builder().build()
            intent.launchUrl(this@LoginActivity, Uri.parse("https://www.ministry.example/iletisim"))
        }

        buttonLogin.setOnClickListener {

            hideKeyboard()

            email = editMail.text.toString()
            password = editPassword.text.toString()
            // The trimmed values are what gets validated and sent, while email and password keep
            // the text as typed.
            if (validateFields(email.trim(), password.trim())) {
                viewModel.login(email.trim(), password.trim())
            } else {
                return@setOnClickListener
            }
        }

        viewModel.hasVersionUpdate.observe(this) { updateStatus ->
            this.updateStatus = updateStatus
            // Neither update case calls checkUser here. Any other value, including null, goes
            // straight on; the optional dialog continues only from its later button.
            when (updateStatus) {
                VersionUpdate.FORCE -> forceUpdate()
                VersionUpdate.DO_NOT_FORCE -> showUpdateAlert()
                else -> viewModel.checkUser()
            }
        }

        // result.first marks success. On failure, result.second is cast to String, so it must
        // carry the message.
        viewModel.result.observe(this) { result ->
            if (result.first) {
                // Writes the switch again so the stored flag matches its state at the moment of
                // success.
                editor.putBoolean("shared.login.switch", switchLogin.isChecked)
                editor.commit()

                if (switchLogin.isChecked) {
                    try {
                        SecurePreferences.setValue(applicationContext, "c7ebc", email)
                        SecurePreferences.setValue(applicationContext, "dcc3b5", password)
                    } catch (e: SecureStorageException) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }

                startActivity(Intent(this, MainActivity::class.java))
                // Finishing removes the login screen from the back stack, so Back does not return
                // to it.
                finish()
            } else {
                showAlert(result.second as String)
            }
        }

        viewModel.hasUserLiveData.observe(this) { user ->
            if (user.first.isNotEmpty()) {
                email = user.first
                password = user.second

                editMail.setText(email)

                editPassword.requestFocus()

                // Automatic login happens only with the switch on. With biometrics, the password
                // field is filled only after authentication succeeds.
                if (switchLogin.isChecked) {
                    if (hasBiometric) {
                        showBiometricPrompt()
                    } else {
                        editPassword.setText(password)
                        viewModel.login(email, password)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Shows the non-cancelable dialog again each time the screen comes back, so a pending
        // forced update keeps blocking the screen.
        if (updateStatus == VersionUpdate.FORCE) {
            forceUpdate()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        hideLoading()
    }

    private fun showBiometricPrompt() {
        // The callbacks below run on this background thread, so every UI change inside them is
        // posted with runOnUiThread.
        val executor: Executor = Executors.newSingleThreadExecutor()
        val biometricPrompt = BiometricPrompt(this, executor, object : BiometricPrompt.AuthenticationCallback() {

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)

                // Only a missing enrolment gets a toast. A tap on the cancel button is ignored,
                // and other errors only print to standard output.
                when (errorCode) {
                    BiometricPrompt.ERROR_NO_BIOMETRICS -> {
                        runOnUiThread {
                            this@LoginActivity.showToast("Tanımladığınız biometrik veriniz yok.")
                        }
                    }

                    BiometricPrompt.ERROR_NEGATIVE_BUTTON -> {}

                    else -> {
                        println("biometricPrompt Called when an unrecoverable error has been encountered and the operation is complete.")
                    }
                }
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)

                runOnUiThread {
                    editPassword.setText(password)
                    viewModel.login()
                }
            }
        })

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("İçişleri Mobil")
            .setSubtitle("Devam etmek için parmak izi kullanın.")
            .setDescription("Hızlı giriş için parmak izi veya yüz tanımayı kullanabilirsiniz.")
            .setNegativeButtonText("İptal Et")
            .build()

        biometricPrompt.authenticate(promptInfo)
    }

    /**
     * With an empty field, each empty one is marked and false is returned. Only when both are
     * filled is the mail format checked. For example, "" and "" mark both inputs, while "jdoe"
     * with any password fails on format alone.
     */
    private fun validateFields(email: String, password: String): Boolean {
        if (email.isEmpty() || password.isEmpty()) {
            if (email.isEmpty()) {
                inputMail.error = getString(R.string.error_email_format)
            }

            if (password.isEmpty()) {
                inputPassword.error = getString(R.string.error_password_format)
            }

            return false
        } else {
            if (!isValidEmail(email)) {
                inputMail.error = getString(R.string.error_email_format)
                return false
            }

            return true
        }
    }

    private fun isValidEmail(email: String): Boolean {
        // Patterns.EMAIL_ADDRESS must match the whole string, not just a part of it.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    private fun forceUpdate() {
        // The dialog cannot be dismissed by Back or an outside tap, and this path never reaches
        // checkUser.
        MaterialAlertDialogBuilder(this@LoginActivity, R.style.LoginThemeAlert)
            .setTitle(getString(R.string.app_name))
            .setMessage(getString(R.string.uygulamayi_guncelle))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.tamam)) { dialog, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=tr.gov.evnovia")))
            }
            .show()
    }

    /**
     * Both buttons close the dialog, but only the later button goes on to checkUser. Choosing
     * update leaves the stored-user check unstarted.
     */
    private fun showUpdateAlert() {
        MaterialAlertDialogBuilder(this@LoginActivity, R.style.LoginThemeAlert)
            .setTitle(getString(R.string.app_name))
            .setMessage("Yeni bir güncelleme mevcut.")
            .setPositiveButton("Güncelle") { dialog, _ ->
                dialog.cancel()
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
            }
            .setNegativeButton("Daha Sonra") { dialog, _ ->
                dialog.cancel()
                viewModel.checkUser()
            }
            .show()
    }

}
