/*
 * Shows a screen with two tabs that swap fragments in the R.id.fragment container: a request form
 * and a list of the user's permissions. Each tab button, when tapped, tints itself white, tints
 * the other button with the field colour and replaces the fragment. The year button is shown only
 * while the list tab is active. Its dialog stores the chosen year in year and, if the list
 * fragment is showing, calls getPermissions with it.
 */
package tr.gov.evnovia.ui.permission.request

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import dagger.hilt.android.AndroidEntryPoint
import java.util.Calendar
import tr.gov.evnovia.R

@AndroidEntryPoint
class PermissionRequestActivity : Hilt_PermissionRequestActivity() {

    /**
     * Starts as the current calendar year and changes only when a year is picked in the dialog.
     */
    var year = Calendar.getInstance().get(Calendar.YEAR)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission_request)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""
        // The request form is the first fragment shown.
        changeFragment(RequestPermissionFragment())
        findViewById<MaterialButton>(R.id.btnRequest).setOnClickListener {
            it.backgroundTintList =
                ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorWhite))
            findViewById<MaterialButton>(R.id.btnRoute).backgroundTintList =
                ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorLoginFields))
            changeFragment(RequestPermissionFragment())
            // Only the list fragment reacts to a picked year, so the year button is hidden on the
            // request tab.
            findViewById<ImageButton>(R.id.imageButton).visibility = View.INVISIBLE
        }
        findViewById<MaterialButton>(R.id.btnRoute).setOnClickListener {
            it.backgroundTintList =
                ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorWhite))
            findViewById<MaterialButton>(R.id.btnRequest).backgroundTintList =
                ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorLoginFields))
            changeFragment(UserPermissionListFragment())
            findViewById<ImageButton>(R.id.imageButton).visibility = View.VISIBLE
        }
        findViewById<ImageButton>(R.id.imageButton).setOnClickListener {
            showYearsDialog()
        }

    }

    private fun showYearsDialog() {
        val years = arrayListOf<Int>()
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        val years5Before = currentYear - 5
        // Builds the years in descending order, from the current year back to five years before
        // it, both included. For current year Y the list is Y, Y-1, Y-2, Y-3, Y-4, Y-5, six
        // entries.
        if (years5Before <= currentYear) {
            var listedYear = currentYear
            while (true) {
                val olderYear = listedYear - 1
                years.add(listedYear)
                // The check comes after add, so the oldest year is also listed before the loop
                // stops.
                if (listedYear == years5Before)
                    break
                listedYear = olderYear
            }
        }
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Yıl Seçiniz")
// add a list
        val arrayAdapter = ArrayAdapter<Int>(this, android.R.layout.select_dialog_item)
        arrayAdapter.addAll((years))
        builder.setNegativeButton(
            "Vazgeç"
        ) { dialog, which ->
            dialog.dismiss()
        }
        builder.setAdapter(
            arrayAdapter
        ) { dialog, which ->

            year = arrayAdapter.getItem(which) ?: Calendar.getInstance().get(Calendar.YEAR)
            val fragment = supportFragmentManager.findFragmentById(R.id.fragment)
            // On the request tab the year is only stored, and nothing is reloaded.
            if (fragment is UserPermissionListFragment) {

                fragment.getPermissions(year)
            }
            dialog.dismiss()
        }
        // show the alert
        builder.show()
    }
    private fun changeFragment(fragment: Fragment) {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // Replace drops whatever fragment is in the container. No back-stack entry is added, so
        // Back does not return to the previous tab.
        fragmentTransaction.replace(
            R.id.fragment, fragment
        )
        fragmentTransaction.commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            // The toolbar's up arrow closes the activity.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
