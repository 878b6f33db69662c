/*
 * Shows the user's profile settings in a RecyclerView and routes their actions to
 * ProfileViewModel. A list result builds the adapter, and switch toggles update the push
 * notification types. Choosing the unit item fetches the authorized units and shows them in a
 * UserAuthorizedListFragment dialog. The unit picked there comes back through RxBus to change the
 * active unit, and the UserCredential success that follows reloads the list. The list is also
 * refetched on every resume.
 */
package tr.gov.evnovia.ui.profile

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_profile.*
import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.authorized_list.GetUserAuthorizedUnit
import tr.gov.evnovia.api.response.login.UserCredential
import tr.gov.evnovia.arksignerv9.activities.InitialActivity
import tr.gov.evnovia.util.RxBus

@AndroidEntryPoint
class ProfileActivity : Hilt_ProfileActivity() {

    private val viewModel by viewModels<ProfileViewModel>()

    private lateinit var adapter: ProfileAdapter

    private val observer: Observer<Pair<Boolean, Any?>> = Observer {
        if (it.first){
            when (val result = it.second) {
                is UserCredential -> {
                    // A credential result starts a fresh list fetch, and that list comes back
                    // through this same observer.
                    viewModel.getList()
                }
                is List<*> -> {
                    initRecyclerView(result.filterIsInstance<ProfileItem>())
                }
            }
        } else {
            showAlert(it.second as String)
        }
    }

    var disposable : Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_profile)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.profil_sayfasi)
        initViewModel(viewModel)

        viewModel.result.observe(this,observer)

        viewModel.authorizedUnitResult.observe(this){
            UserAuthorizedListFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArrayList("GetUserAuthorizedUnit", it)
                }
                show(supportFragmentManager,tag)
            }
        }

        // The subscription lasts until onDestroy disposes it, so unit selections reach the view
        // model only while this activity exists.
        disposable =  RxBus.listen(GetUserAuthorizedUnit::class.java).subscribe {
            viewModel.userActiveUnitChange(it)
        }

        viewModel.notificationLiveData.observe(this) {
            // adapter is lateinit and only initRecyclerView sets it, so this depends on a list
            // result having arrived first; the whole data set is then redrawn.
            adapter.updateData(it)
            adapter.notifyDataSetChanged()
        }

    }


    override fun onDestroy() {
        super.onDestroy()

        disposable?.dispose()

    }

    override fun onResume() {
        super.onResume()

        // Refetching on each resume refreshes the items after another screen returns, such as the
        // signing activity opened from this list.
        viewModel.getList()

    }


    private fun initRecyclerView(list: List<ProfileItem>) {
        adapter = ProfileAdapter(
            profileItem = list,
            onItemClick = {
                onItemClick(it)
            },
            onCheckedChangeListener = { profileItem, isChecked ->
                onCheckedChangeListener(profileItem,isChecked)
            }
        )

        recyclerView.layoutManager = LinearLayoutManager(this)

        // Stable ids must be enabled before the adapter is attached, because RecyclerView rejects
        // the change once the adapter has observers.
        adapter.setHasStableIds(true)
        recyclerView.adapter = adapter
    }

    private fun onItemClick(profileItem: ProfileItem) {
        // BIRIM starts the unit-change flow, E_IMZA opens the signing activity, and every other
        // type does nothing visible.
        when (profileItem.profileItemType) {
            ProfileItemType.BIRIM -> {
                changeActiveUnit()
            }
            ProfileItemType.E_IMZA -> {
                openEImza()
            }
            ProfileItemType.OTHER -> {
                println()
            }
            else -> {

            }
        }

    }

    private fun onCheckedChangeListener(profileItem: ProfileItem, isChecked: Boolean) {
        viewModel.updatePersonalPushNotificationTypes(profileItem.notificationID,isChecked)
    }


    private fun openEImza() {
        Intent(this,InitialActivity::class.java).apply {
            startActivity(this)
        }
    }

    private fun changeActiveUnit(){
        viewModel.getUserAuthorizedUnitList()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId){
            // The toolbar's up arrow just finishes this activity.
            android.R.id.home -> {
                finish()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
