/*
 * Shows the sub roles of one role, either as a list with document counts or, for a single chosen
 * sub role, as a list of time ranges. The intent extras "role", "isTimeZone" and "position" pick
 * the mode in onCreate. In both modes onResume fetches the preview counts, stores them in AppData
 * and copies them onto the sub roles by resource name; only list mode redraws afterwards. A click
 * opens the search screen, another instance of this activity in time-range mode, or
 * DocumentListActivity with the sub role's resource name and, from a time range, a start date, an
 * end date and the checkbox state.
 */
package tr.gov.evnovia.ui.subrole

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import tr.gov.evnovia.R
import tr.gov.evnovia.api.ApiClient
import tr.gov.evnovia.api.request.BaseParamObject
import tr.gov.evnovia.api.response.BaseResponse
import tr.gov.evnovia.api.response.dashboard.PreviewDocumentCounts
import tr.gov.evnovia.api.response.login.Role
import tr.gov.evnovia.ui.dashboard.menu.MenuAdapter
import tr.gov.evnovia.ui.dashboard.menu.TimeZoneAdapter
import tr.gov.evnovia.ui.document_list.DocumentListActivity
import tr.gov.evnovia.ui.search.DocumentSearchActivity
import tr.gov.evnovia.util.AppData
import tr.gov.evnovia.util.TimeZones
import tr.gov.evnovia.util.encryptParamObject
import tr.gov.evnovia.util.getEndDate
import tr.gov.evnovia.util.getStartDate

@AndroidEntryPoint
class SubRoleActivity : Hilt_SubRoleActivity(),
    MenuAdapter.OnClickListener {

    @Inject
    lateinit var apiClient: ApiClient

    /**
     * Parent role taken from the "role" extra; its subRoles back both the list and the time-range
     * lookup.
     */
    private lateinit var role: Role

    /**
     * Set in onCreate in time-range mode, or by onItemClick in list mode; startWithSubRole and
     * getDocument read its resourceName, so they must only run after one of those has set it.
     */
    private lateinit var subRole: Role

    /**
     * Stays null in time-range mode, so the refresh at the end of a successful onResume does
     * nothing there.
     */
    private var menuAdapter: MenuAdapter? = null

    private var isTimeZone = false

    /**
     * Index into role.subRoles that picks subRole in time-range mode; it defaults to 0 when the
     * extra is absent.
     */
    private var position = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sub_role)

        // The !! throws if the activity is started without a "role" extra.
        role = intent.getParcelableExtra("role")!!
        isTimeZone = intent.getBooleanExtra("isTimeZone", false)
        position = intent.getIntExtra("position", 0)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The title is looked up from the role's resourceName, which must be non-null here.
        supportActionBar?.title = AppData.getString(applicationContext, role.resourceName!!)

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)


        if (isTimeZone) {
            // The position comes from the list instance that launched this one, and its adapter
            // holds role.subRoles in the same order, so the index refers to the same sub role.
            subRole = role.subRoles!![position]

            findViewById<CheckBox>(R.id.checkBox).visibility = View.VISIBLE

            // A clicked row index is used both for the R.array.TimeZones label and for this enum
            // array, so the two are matched by position.
            val timeZones = TimeZones.values()

            findViewById<RecyclerView>(R.id.recyclerView).adapter = TimeZoneAdapter(
                resources.getStringArray(R.array.TimeZones).toMutableList(),
                object : TimeZoneAdapter.OnClickListener {
                    override fun onItemClick(position: Int) {
                        // The end date is computed once per click, and the start date is derived
                        // from it with the selected range's diff.
                        val endDate = getEndDate("")
                        getDocument(
                            getStartDate(endDate, timeZones[position].diff),
                            endDate,
                            findViewById<CheckBox>(R.id.checkBox).isChecked
                        )
                    }
                }
            )
        } else {
            // List mode: a mutable copy of the sub roles goes to the adapter, and onItemClick on
            // this activity receives the clicks.
            menuAdapter = MenuAdapter(role.subRoles!!.toMutableList(), this)
            findViewById<RecyclerView>(R.id.recyclerView).adapter = menuAdapter
        }
    }

    override fun onResume() {
        super.onResume()
        // The loading indicator is hidden again in both onSuccess and onError.
        showLoading()
        // The request runs on the IO scheduler and its result is delivered on the main thread, so
        // the UI updates below are allowed.
        apiClient.previewDocumentCounts(BaseParamObject().encryptParamObject())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<BaseResponse<PreviewDocumentCounts>> {
                override fun onSuccess(t: BaseResponse<PreviewDocumentCounts>) {
                    // Any other result code leaves the counts as they were and only hides the
                    // loading indicator.
                    if (t.resultCode == 200) {
                        // Each pair links a resource-name key to one count from the response.
                        val previewDocumentCounts = mutableListOf<Pair<String, Int>>()
                        AppData.previewDocumentCounts = t.resultObject
                        previewDocumentCounts.add(
                            Pair(
                                "CountOfDocumentsToBeProcessed",
                                AppData.previewDocumentCounts.countOfDocumentsToBeProcessed
                            )
                        )
                        previewDocumentCounts.add(
                            Pair(
                                "EImzaBekleyenIB",
                                AppData.previewDocumentCounts.eImzaBekleyenIB
                            )
                        )
                        previewDocumentCounts.add(
                            Pair(
                                "GelenIslemiSurenIB",
                                AppData.previewDocumentCounts.gelenIslemiSurenIB
                            )
                        )
                        previewDocumentCounts.add(
                            Pair(
                                "HavaleOnayiBekleyenIB",
                                AppData.previewDocumentCounts.havaleOnayiBekleyenIB
                            )
                        )
                        previewDocumentCounts.add(
                            Pair(
                                "HavaleOnayiBekleyenOIB",
                                AppData.previewDocumentCounts.havaleOnayiBekleyenOIB
                            )
                        )
                        previewDocumentCounts.add(
                            Pair(
                                "ImzaBekleyenIB",
                                AppData.previewDocumentCounts.imzaBekleyenIB
                            )
                        )
                        previewDocumentCounts.add(
                            Pair(
                                "ImzaBekleyenOIB",
                                AppData.previewDocumentCounts.imzaBekleyenOIB
                            )
                        )
                        previewDocumentCounts.add(
                            Pair(
                                "ParafBekleyenIB",
                                AppData.previewDocumentCounts.parafBekleyenIB
                            )
                        )
                        previewDocumentCounts.add(
                            Pair(
                                "ParafBekleyenOIB",
                                AppData.previewDocumentCounts.parafBekleyenOIB
                            )
                        )

                        // Match each sub role with its count by resource name
                        role.subRoles?.let { subRoles ->
                            for (s in subRoles) {
                                // A sub role whose resourceName matches no key, for example
                                // "TakipEttiklerimIY", keeps its earlier count; a sub role named
                                // "ImzaBekleyenIB" receives imzaBekleyenIB.
                                previewDocumentCounts.firstOrNull { it.first == s.resourceName }
                                    ?.let { s.count = it.second }
                            }
                        }

                        menuAdapter?.notifyDataSetChanged()
                    }
                    hideLoading()
                }

                override fun onSubscribe(d: Disposable) {

                }

                // On failure the sub roles keep whatever counts they already had.
                override fun onError(e: Throwable) {
                    hideLoading()
                }
            })
    }

    /**
     * The checks run in order: the search sub role first, then the time-range roles, and otherwise
     * the plain list.
     */
    override fun onItemClick(subRole: Role, position: Int) {
        this.subRole = subRole

        if (subRole.resourceName == "EvrakAramaOIY") {
            startActivity(Intent(this, DocumentSearchActivity::class.java))
            return
        }

        // Under these two parent roles, every sub role except TakipEttiklerimIY first leads to a
        // time-range choice, so this screen reopens in that mode with the clicked index.
        if ((role.resourceName == "IslemYaptiklarim" || role.resourceName == "OtobanIslemYaptiklarim")
            && subRole.resourceName != "TakipEttiklerimIY"
        ) {
            startActivity(
                Intent(
                    applicationContext,
                    SubRoleActivity::class.java
                ).apply {
                    putExtra("role", role)
                    putExtra("isTimeZone", true)
                    putExtra("position", position)
                }
            )
            return
        }

        startWithSubRole()
    }

    /**
     * Opens the document list for subRole with no date range.
     */
    private fun startWithSubRole() {
        val intent =
            Intent(this, DocumentListActivity::class.java)
        intent.putExtra("DocumentListType", subRole.resourceName)
        startActivity(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action bar's up arrow closes this screen instead of navigating to a parent.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Called from the time-range adapter; it sends the same list type as startWithSubRole plus the
     * chosen range and the checkbox state.
     */
    fun getDocument(startDate: String, endDate: String, checked: Boolean) {

        val intent = Intent(this, DocumentListActivity::class.java)
        intent.putExtra("DocumentListType", subRole.resourceName)
        intent.putExtra("startDate", startDate)
        intent.putExtra("endDate", endDate)
        intent.putExtra("checked", checked)
        startActivity(
            intent
        )
    }
}
