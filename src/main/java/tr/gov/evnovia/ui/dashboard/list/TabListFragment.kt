/*
 * Shows a dashboard search result as three tabbed lists (tasks, notifications and alerts) and
 * routes row taps to document screens or alert actions. The DashboardSearch from the arguments is
 * the local data; each tab switch or refresh binds a new TabListAdapter over a fresh copy of one
 * of its lists. The chosen segment is stored in AppData.SELECTED_SEGMENT and is used to restore
 * the tab. Outcomes of view model requests come back through its single result LiveData.
 */
package tr.gov.evnovia.ui.dashboard.list

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout

import dagger.hilt.android.AndroidEntryPoint

import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.dashboard.Alert
import tr.gov.evnovia.api.response.dashboard.BaseEntity
import tr.gov.evnovia.api.response.dashboard.DashboardSearch
import tr.gov.evnovia.ui.document.DocumentActivity
import tr.gov.evnovia.ui.sheet.BottomSheetFragment
import tr.gov.evnovia.util.AppData
import tr.gov.evnovia.util.SegmentTypes

@AndroidEntryPoint
class TabListFragment : Hilt_TabListFragment(), TabListAdapter.OnClickListener {
    private val viewModel: TabListViewModel by viewModels()
    /**
     * These hold the document key and otoban flag of the last alert acted on. They are set before
     * a view model request, so the result observer can still open the right document.
     */
    private var evrakKey: Int = 0
    private var otobanMi = false
    private lateinit var dashboardSearch: DashboardSearch

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_document_first, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        initViewModel(viewModel)
        // A DashboardSearch under "result" is required; without it, the !! throws here.
        dashboardSearch = arguments?.getParcelable("result")!!
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(activity)
        // This first bind runs before the tab listener is attached, so selecting the stored tab
        // only updates the tab strip.
        recyclerViewData()
        requireView().findViewById<TabLayout>(R.id.tabLayout)
            .addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    when (tab?.position) {
                        // Each tab binds a copy of its own list and records itself as the segment
                        // for later rebinds.
                        SegmentTypes.Gorev.position -> {
                            setAdapter(dashboardSearch.taskList.toMutableList())
                            AppData.SELECTED_SEGMENT = SegmentTypes.Gorev
                        }

                        SegmentTypes.Bildirim.position -> {
                            setAdapter(dashboardSearch.notificationList.toMutableList())
                            AppData.SELECTED_SEGMENT = SegmentTypes.Bildirim
                        }

                        SegmentTypes.Uyari.position -> {
                            setAdapter(dashboardSearch.alertList.toMutableList())
                            AppData.SELECTED_SEGMENT = SegmentTypes.Uyari
                        }
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                }


            })
        // The pair is read as a success flag plus a payload. On success the payload is an Alert
        // detail or a new DashboardSearch; on failure it is a message string.
        viewModel.result.observe(viewLifecycleOwner) { response ->
            if (response.first) {
                if (response.second is Alert) {
                    val alert = response.second as Alert
                    // A nonzero evrakKey opens DocumentActivity with the key and flag saved by the
                    // click handlers, not the response's own key. A zero key instead drops every
                    // alert with the same evrakUyariKey from the local list and rebinds it.
                    if (alert.evrakKey != 0) {
                        val intent = Intent(activity, DocumentActivity::class.java)
                        intent.putExtra("evrakKey", evrakKey)
                        intent.putExtra("otobanMi", otobanMi)
                        intent.putExtra("uyariTarihi", alert.uyariTarihi)
                        intent.putExtra("sonUyariTarihi", alert.sonUyariTarihi)
                        startActivity(intent)
                    } else {

                        val list = dashboardSearch.alertList.filter {
                            it.evrakUyariKey != alert.evrakUyariKey
                        }

                        dashboardSearch.alertList = list.toMutableList()

                        setAdapter(dashboardSearch.alertList.toMutableList())
                    }
                } else if (response.second is DashboardSearch) {
                    dashboardSearch = response.second as DashboardSearch

                    // Rebinding from the stored segment keeps the user on the same tab after a
                    // refresh.
                    recyclerViewData()

                }
            } else {
                showAlert(response.second as String)
            }

        }
    }

    /**
     * The tab is selected by fixed index 0, 1 or 2 for each segment; a stored segment matching
     * none of these binds nothing.
     */
    private fun recyclerViewData() {
        when (AppData.SELECTED_SEGMENT) {
            SegmentTypes.Gorev -> {
                setAdapter(dashboardSearch.taskList.toMutableList())
                requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!
                    .select()
            }

            SegmentTypes.Bildirim -> {
                setAdapter(dashboardSearch.notificationList.toMutableList())
                requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!
                    .select()
            }

            SegmentTypes.Uyari -> {
                setAdapter(dashboardSearch.alertList.toMutableList())
                requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)!!
                    .select()
            }

            else -> {
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // ALERT_ADDED is a one-shot flag. The first resume after it is set requests a fresh
        // dashboard, which reaches the DashboardSearch branch of the observer, and clearing the
        // flag stops later resumes from refetching.
        if (AppData.ALERT_ADDED) {
            viewModel.dashboardSearch()
            AppData.ALERT_ADDED = false
        }
    }

    private fun setAdapter(list: MutableList<BaseEntity>) {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter =
            TabListAdapter(list, this)
    }


    override fun onItemClick(evrakKey: Int?, otobanMi: Boolean) {
        val intent = Intent(activity, DocumentActivity::class.java)
        intent.putExtra("evrakKey", evrakKey)
        intent.putExtra("otobanMi", otobanMi)
        startActivity(intent)
    }

    override fun onAlertItemClick(alert: Alert, otobanMi: Boolean) {
        // The !! calls throw for an alert that lacks evrakKey or evrakUyariKey.
        this.evrakKey = alert.evrakKey!!
        this.otobanMi = otobanMi
        viewModel.getAlertDetail(alert.evrakUyariKey!!)
    }

    override fun onAlertClick(alert: Alert, otobanMi: Boolean) {
        this.evrakKey = alert.evrakKey!!
        this.otobanMi = otobanMi
        // The sheet offers two choices. Ertele closes it and opens BottomSheetFragment with the
        // alert as a parcel; TakibiKapat closes it and asks the view model to close the alert by
        // evrakUyariKey.
        val sheetDialogView = layoutInflater.inflate(R.layout.bottom_sheet_alert_list, null)
        val dialog = BottomSheetDialog(requireActivity())
        dialog.setContentView(sheetDialogView)
        dialog.show()
        val btnTakibiKapat =
            sheetDialogView.findViewById<MaterialButton>(R.id.btnTakibiKapat)
        val btnErtele =
            sheetDialogView.findViewById<MaterialButton>(R.id.btnErtele)


        btnErtele.setOnClickListener {

            dialog.dismiss()

            val bottomSheet = BottomSheetFragment()
            val bundle = Bundle()
            bundle.putParcelable("alert", alert)
            bottomSheet.arguments = bundle
            bottomSheet.show(parentFragmentManager, bottomSheet.tag)
        }

        btnTakibiKapat.setOnClickListener {
            dialog.dismiss()
            viewModel.closeFollowAlert(alert.evrakUyariKey!!)

        }


    }

}
