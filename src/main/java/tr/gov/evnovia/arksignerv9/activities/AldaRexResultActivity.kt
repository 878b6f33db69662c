/*
 * Shows the outcome of a signing run. It reads two parcelable lists from the launching intent: one
 * under the finalize key for processed items, and one under the wont-be-signed key for failed
 * items. These become one flat list in which each non-empty group is preceded by a header model.
 * That list goes to AldaRexResultAdapter, which picks a row layout by item type. The action bar's
 * up button just finishes the activity.
 */
package tr.gov.evnovia.arksignerv9.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.activity_ark_signer_result.*
import tr.gov.evnovia.R
import tr.gov.evnovia.util.AldaRexHeaderModel
import tr.gov.evnovia.util.BaseModel
import tr.gov.evnovia.util.HeaderModelType

class AldaRexResultActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ark_signer_result)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val imzalanmayanEvraklar = intent.getParcelableArrayListExtra<BaseModel>("evrakkey.wont.be.sign")
        val imzalananEvraklar = intent.getParcelableArrayListExtra<BaseModel>("evrakkey.finalize.object")
        val mainItems = mutableListOf<BaseModel>()
        // The results group always comes before the error group, and a null or empty list adds
        // neither its header nor its rows, so the list is empty if both extras are missing.
        if (!imzalananEvraklar.isNullOrEmpty()) {
            mainItems.add(AldaRexHeaderModel(getString(R.string.imzalama_sonuclari), HeaderModelType.ARK_SIGNER_RESULT))
            mainItems.addAll(imzalananEvraklar)
        }
        if (!imzalanmayanEvraklar.isNullOrEmpty()) {
            mainItems.add(AldaRexHeaderModel(getString(R.string.hatali_evraklar), HeaderModelType.ARK_SIGNER_ERROR))
            mainItems.addAll(imzalanmayanEvraklar)
        }
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = AldaRexResultAdapter(mainItems)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
