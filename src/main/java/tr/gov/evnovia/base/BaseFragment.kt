/*
 * Gives fragments the same loading, alert and view model helpers as BaseActivity by forwarding
 * each call to the host activity. The host is captured in onAttach and cleared in onDetach, so
 * these helpers only work between those two callbacks.
 */
package tr.gov.evnovia.base

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {

    //REFERANCE TO PARENT ACTIVITY
    var baseActivity: BaseActivity? = null
        private set


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    public override fun onAttach(context: Context) {
        super.onAttach(context)
        // Left null if the host is not a BaseActivity, so every forwarding method below would then
        // throw.
        if (context is BaseActivity) {
            baseActivity = context
        }
    }

    public override fun onDetach() {
        baseActivity = null
        super.onDetach()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    fun showLoading() {
        // Throws NullPointerException if called before attach or after detach.
        baseActivity!!.showLoading()
    }

    fun hideLoading() {
        baseActivity!!.hideLoading()
    }

    fun initViewModel(viewModel: BaseViewModel?) {
        // Observers are registered against the activity's lifecycle, not the fragment's, so they
        // outlive this fragment's view. A null view model throws here.
        baseActivity!!.initViewModel(viewModel!!)
    }

    //ALERT
    fun showToast(resId: Int) {
        baseActivity!!.showToast(resId)
    }

    fun showToast(message: String?) {
        // A null message throws rather than showing an empty toast.
        baseActivity!!.showToast(message!!)
    }

    fun showAlert(message: String?) {
        baseActivity!!.showAlert(message!!)
    }

    fun showAlert(message: String, buttonPressed: () -> Unit) {
        baseActivity!!.showAlert(message, buttonPressed)
    }

    fun showAlertWithTwoButtons(message: String, buttonPressed: () -> Unit) {
        baseActivity!!.showAlertWithTwoButtons(message, buttonPressed)
    }

    fun showAlertWithButtons(message: String, buttonPressed: () -> Unit) {
        baseActivity!!.showAlertWithButtons(message, buttonPressed)
    }
}
