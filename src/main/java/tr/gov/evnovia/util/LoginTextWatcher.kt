/*
 * Clears the error shown on a TextInputLayout as soon as the user edits its text.
 */
package tr.gov.evnovia.util

import android.text.Editable
import android.text.TextWatcher
import com.google.android.material.textfield.TextInputLayout

class LoginTextWatcher(private val view: TextInputLayout): TextWatcher {
    override fun afterTextChanged(editable: Editable) {
        // Runs after every edit, so any error set on the layout stays only until the next
        // keystroke.
        view.setErrorEnabled(false)
    }

    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
    }
}
