/*
 * Lists favourite internal units, staff and external units a document can be transferred to, and
 * sends the selected ones. onCreate reads the transfer list from the intent, asks HavaleViewModel
 * for favourites and observes its result, which carries both the favourites and, later, the
 * transfer outcome. Favourites are flattened into headers and rows for HavaleTopluListAdapter. The
 * menu action passes the selection and the intent list to batchDoTransfer.
 */
package tr.gov.evnovia.ui.havale

import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.android.synthetic.main.activity_havale.*
import tr.gov.evnovia.R
import tr.gov.evnovia.api.request.GetFavoritesUnitListForTransfer
import tr.gov.evnovia.api.response.havale_transfer.Birimler
import tr.gov.evnovia.api.response.havale_transfer.HavaleForTransfer
import tr.gov.evnovia.util.BaseModel
import tr.gov.evnovia.util.HeaderModel
import tr.gov.evnovia.util.HeaderModelType

@AndroidEntryPoint
class HavaleActivity : Hilt_HavaleActivity() {
    private val viewModel: HavaleViewModel by viewModels()
    /**
     * Assigned in the result observer; the menu action reads the selected rows from it.
     */
    private lateinit var adapter: HavaleTopluListAdapter
    /**
     * Holds headers and rows together in display order; the adapter is built over this same list.
     */
    private val arrayList: ArrayList<BaseModel> = ArrayList()
    private lateinit var array: ArrayList<GetFavoritesUnitListForTransfer>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_havale)

        toolbar.title = "Evrak Havale"
        toolbar.setTitleTextColor(Color.WHITE)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        initViewModel(viewModel)

        recycler.layoutManager = LinearLayoutManager(this)

        // The "array" extra is required: the !! throws NullPointerException without it, and the
        // same list is sent again with the transfer.
        array =
            intent.getParcelableArrayListExtra<GetFavoritesUnitListForTransfer>("array")!!

        viewModel.getFavoritesUnitListForTransfer(array)
        // The payload type separates the two successes: a HavaleForTransfer fills the list,
        // anything else means the transfer went through.
        viewModel.result.observe(this@HavaleActivity, { (first, second) ->
            if (first) {
                if (second is HavaleForTransfer) {
                    // Sections come in fixed order, internal units, staff, then external units; a
                    // null or empty group adds neither header nor rows. Each row gets its
                    // section's header type, so staff rows carry HAVALE_PERSONEL.
                    if (!second.birimler.isNullOrEmpty()) {
                        arrayList.add(HeaderModel(getString(R.string.favori_ic_birim), 0, HeaderModelType.HAVALE_IC_BIRIM))
                        second.birimler.forEach { birim: Birimler -> birim.headerModelType = HeaderModelType.HAVALE_IC_BIRIM }
                        arrayList.addAll(second.birimler)
                    }
                    if (!second.personeller.isNullOrEmpty()) {
                        arrayList.add(HeaderModel(getString(R.string.favori_personel), 0, HeaderModelType.HAVALE_PERSONEL))
                        second.personeller.forEach { birim: Birimler -> birim.headerModelType = HeaderModelType.HAVALE_PERSONEL }
                        arrayList.addAll(second.personeller)
                    }
                    if (!second.disBirimler.isNullOrEmpty()) {
                        arrayList.add(HeaderModel(getString(R.string.favori_dis_birim), 0, HeaderModelType.HAVALE_DIS_BIRIM))
                        second.disBirimler.forEach { birim: Birimler -> birim.headerModelType = HeaderModelType.HAVALE_DIS_BIRIM }
                        arrayList.addAll(second.disBirimler)
                    }
                    // The geregiBilgiTurList from the same reply goes to the adapter with the
                    // rows.
                    adapter = HavaleTopluListAdapter(arrayList, second.geregiBilgiTurList)
                    recycler.adapter = adapter
                } else {
                    showToast(R.string.havale_basarili)
                    finish()
                }
            } else {
                // A failure payload is expected to be the error text; any other type throws
                // ClassCastException here.
                showAlert(second as String)
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_havale, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow enabled in onCreate just closes the screen.
            android.R.id.home -> {
                finish()
                true
            }
            R.id.menuHavaleEt -> {
                // Sends the selected rows together with the original list from the intent extra.
                // Until the places have arrived there is no list to choose from, so nothing is sent.
                if (::adapter.isInitialized) viewModel.batchDoTransfer(adapter.getSelectedItems(), array)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
