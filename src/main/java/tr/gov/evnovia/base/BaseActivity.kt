/*
 * Gives every screen that extends it a shared loading dialog, toasts, alert dialogs and keyboard
 * hiding. A BaseViewModel is wired in through initViewModel: its loading LiveData shows or hides a
 * single full-screen dialog, and its appError LiveData becomes an alert. The dialog reference is
 * shared state, so showLoading and hideLoading only ever act on the latest dialog. Teardown in
 * onDestroy dismisses that dialog and detaches the view model observers.
 */
package tr.gov.evnovia.base

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.net.UnknownHostException
import tr.gov.evnovia.BuildConfig
import tr.gov.evnovia.R
import tr.gov.evnovia.util.Event
import tr.gov.evnovia.util.RxBus

open class BaseActivity : AppCompatActivity() {

    /**
     * Holds the current loading dialog; showLoading replaces it, and hideLoading dismisses
     * whichever instance is stored here.
     */
    private var dialog: Dialog? = null

    //LOADING
    private var baseViewModel: BaseViewModel? = null

    /**
     * Observers are bound to this activity's lifecycle, so they only fire while it is started. A
     * loading value of null matches neither branch and leaves the dialog as it is.
     */
    fun initViewModel(viewModel: BaseViewModel) {
        baseViewModel = viewModel
        baseViewModel?.loading?.observe(this, Observer { state ->
            if (state == true) {
                showLoading()
            } else if (state == false) {
                hideLoading()
            }
        })

        // Every error posted to appError is routed through showAlert(Throwable), which picks the
        // message.
        baseViewModel?.appError?.observe(this, Observer { appError ->
            showAlert(appError)
        })
    }

    override fun onDestroy() {
        hideLoading()
        super.onDestroy()

        // Removes the observers this activity registered on all three LiveData fields, including
        // result, which initViewModel does not observe here.
        baseViewModel?.result?.removeObservers(this)
        baseViewModel?.loading?.removeObservers(this)
        baseViewModel?.appError?.removeObservers(this)
    }

    fun showLoading() {
        // Dismisses any earlier dialog first, so two true loading values in a row leave one
        // visible dialog rather than an orphaned one.
        hideLoading()
        dialog = Dialog(this)
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.setContentView(R.layout.dialog_loading)
        dialog?.setCancelable(false)
        // The transparent window background lets the dialog_loading layout draw its own shape
        // without the default dialog frame.
        dialog?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Skips showing when the activity is finishing or destroyed, because a dialog attached to
        // a dead window cannot be shown.
        if (!isFinishing && !isDestroyed) {
            if (dialog?.isShowing != true) {
                dialog?.show()
            }
        }
    }

    fun hideLoading() {
        // Once isDestroyed reports true, this returns without dismissing.
        if (isDestroyed){
            return
        }
        dialog?.dismiss()
    }

    //ALERT
    fun showToast(message: String) {
        toast(message)
    }

    fun showToast(resId: Int) {
        toast(getString(resId))
    }

    fun showAlert(t: Throwable) {
        // An UnknownHostException, for example with no network, publishes Event(true) on RxBus and
        // shows the internet_exception string. Any other throwable, such as a timeout, shows the
        // fixed server message instead.
        if (t is UnknownHostException) {
            RxBus.publish(Event(true))
            showAlert(getString(R.string.internet_exception))
        } else {
            showAlert("Sunucu tarafında bir hata meydana geldi.")

            // Exceptions are recorded to Crashlytics only in the app_test flavor.
            if (BuildConfig.FLAVOR == "app_test"){
                FirebaseCrashlytics.getInstance().recordException(t)
            }

        }
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    fun showAlert(message: String) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.app_name))
            .setMessage(message)
            .setCancelable(true)
            .setPositiveButton(R.string.Kapat) { dialog, whichButton -> dialog.cancel() }
            .show()
    }

    fun showAlert(message: String, buttonPressed: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.app_name))
            .setMessage(message)
            .setCancelable(true)
            .setPositiveButton(R.string.Kapat) { dialog, whichButton ->
                buttonPressed.invoke()
                dialog.cancel()
            }
            .show()
    }

    /**
     * Only the positive button runs the callback; the negative button and outside taps just
     * cancel.
     */
    fun showAlertWithTwoButtons(message: String, buttonPressed: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.app_name))
            .setMessage(message)
            .setCancelable(true)
            .setPositiveButton(R.string.tamam) { dialog, whichButton ->
                buttonPressed.invoke()
                dialog.cancel()
            }
            .setNegativeButton(R.string.Kapat) { dialog, whichButton -> dialog.cancel() }
            .show()
    }

    /**
     * Builds the same two-button dialog as showAlertWithTwoButtons.
     */
    fun showAlertWithButtons(message: String, buttonPressed: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.app_name))
            .setMessage(message)
            .setCancelable(true)
            .setPositiveButton(R.string.tamam) { dialog, whichButton ->
                buttonPressed.invoke()
                dialog.cancel()
            }
            .setNegativeButton(R.string.Kapat) { dialog, whichButton -> dialog.cancel() }
            .show()
    }

    fun hideKeyboard() {
        // Check if no view has focus:
        val view = this.currentFocus

        // With no focused view there is no window token to use, so nothing happens.
        view?.let { v ->
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

}
