/*
 * Exposes loading, result and error LiveData; BaseActivity turns loading into a dialog and
 * appError into alerts.
 */
package tr.gov.evnovia.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

open class BaseViewModel : ViewModel() {

    val loading = MutableLiveData<Boolean>()
    val result = MutableLiveData<Pair<Boolean, Any>>()
    val appError = MutableLiveData<Throwable>()

}
