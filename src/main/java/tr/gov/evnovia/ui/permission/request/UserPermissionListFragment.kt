/*
 * Lists the user's permission requests for one year and reacts to the single result stream of the
 * view model. Each emission is a success flag plus a payload. A list of requests fills the
 * RecyclerView, and a list of process steps opens the detail screen. A Boolean success, such as
 * one after a delete, reloads the list for the stored year. The year comes from the host activity,
 * and getPermissions can change it later.
 */
package tr.gov.evnovia.ui.permission.request

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import dagger.hilt.android.AndroidEntryPoint
import java.util.Calendar
import kotlinx.android.synthetic.main.user_permission_list_fragment.*
import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.permission.EmployeePermissionProcessInfoResponse
import tr.gov.evnovia.api.response.permission.EmployeePermissionResponse
import tr.gov.evnovia.ui.permission.approval.EmployeePermissionDetailActivity
import tr.gov.evnovia.util.PermissionOperationType

@AndroidEntryPoint
class UserPermissionListFragment : Hilt_UserPermissionListFragment() {
    private val viewModel by viewModels<RequestPermissionViewModel>()
    private var year: Int = Calendar.getInstance()[Calendar.YEAR]

    val observer: Observer<Pair<Boolean, Any?>> = Observer {
        if (it.first){
            when(val result = it.second){
                is List<*> -> {
                    val employeePermissionList = result.filterIsInstance<EmployeePermissionResponse>()

                    // When a list holds both element types, it counts as process steps: the
                    // adapter stays as it was and only the detail screen opens.
                    val processItem = result.filterIsInstance<EmployeePermissionProcessInfoResponse>()

                    // Any list but a route is the year's requests, an empty one included.
                    if (processItem.isEmpty())
                        setAdapter(ArrayList(employeePermissionList))

                    if (processItem.isNotEmpty()){
                        Intent(requireActivity(),EmployeePermissionDetailActivity::class.java).apply {
                            putParcelableArrayListExtra("process_item",
                                ArrayList(processItem)
                            )
                            startActivity(this)
                        }
                    }

                }
                is Boolean -> {
                    // The reload uses the field, so after getPermissions has switched years, a
                    // deletion refreshes that year and not the current one.
                    viewModel.getEmployeePermissionListByKisiKey(year)
                }
            }
        } else {
            showAlert(it.second as String?)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Replaces the calendar default with the host's year, so this fragment can only run inside
        // PermissionRequestActivity.
        year = (activity as PermissionRequestActivity).year
        return inflater.inflate(R.layout.user_permission_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewModel(viewModel)

        viewModel.getEmployeePermissionListByKisiKey(year)

        // Observing through viewLifecycleOwner detaches the observer when the view is destroyed,
        // even while the fragment itself lives on.
        viewModel.result.observe(viewLifecycleOwner, observer)
    }

    private fun setAdapter(employeeList: ArrayList<EmployeePermissionResponse>){
       // A new layout manager and adapter are built for every list result; the existing adapter is
       // never updated in place.
       recyclerView.layoutManager = LinearLayoutManager(requireContext())


        recyclerView.adapter = UserPermissionAdapter(
            pemissionList = employeeList,
            onLongClickListener = {
                if (it.izinOnayDurumTipAdi == "Talep") {
                    // Only requests whose status name is exactly "Talep" can be deleted. After
                    // confirmation, the single key is sent with the Delete operation name, and the
                    // Boolean success reloads the list.
                    showAlertWithTwoButtons("İzni silmek istediğinize emin misiniz?") {
                        viewModel.employeesPermissionOperations(
                            listOf(it.izinKey),
                            PermissionOperationType.Delete.name              )
                    }
                }
            },
            employeePermissionProcessInfo = {
                viewModel.getEmployeePermissionProcessInfo(izinKey = it)
            }
        )
    }

    /**
     * The stored year is what later reloads reuse.
     */
    fun getPermissions(year: Int) {
        this.year = year
        viewModel.getEmployeePermissionListByKisiKey(this.year)
    }

}
