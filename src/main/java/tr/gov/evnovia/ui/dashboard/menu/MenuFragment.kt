/*
 * Loads the user's roles through MenuViewModel and lists them with MenuAdapter, opening
 * SubRoleActivity with the tapped role. Once the view exists, it requests sub-roles and observes
 * result. A successful List payload keeps its Role entries and builds the list. A failure shows
 * the message with a callback that returns to LoginActivity. Before the list is built, and on each
 * resume once roles are loaded, counts() copies numbers from AppData.previewDocumentCounts onto
 * matching sub-roles.
 */
package tr.gov.evnovia.ui.dashboard.menu

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import dagger.hilt.android.AndroidEntryPoint

import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.login.Role
import tr.gov.evnovia.ui.login.LoginActivity
import tr.gov.evnovia.ui.subrole.SubRoleActivity
import tr.gov.evnovia.util.AppData

@AndroidEntryPoint
class MenuFragment : Hilt_MenuFragment() {
    private val viewModel: MenuViewModel by viewModels()

    private var roles: List<Role> = arrayListOf()
    private var adapter: MenuAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_document_second, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewModel(viewModel)
        viewModel.getSubRoles()
        viewModel.result.observe(viewLifecycleOwner) {
            if (it.first) {
                // Successful payloads that are not Lists are ignored; filterIsInstance drops
                // non-Role elements, so a list of three roles and a null yields three roles.
                if (it.second is List<*>) {
                    this.roles = (it.second as List<*>).filterIsInstance<Role>()
                    initActivity()
                }
            } else
                showAlert(it.second as String) {
                    startActivity(Intent(requireActivity(), LoginActivity::class.java))
                    // finishAffinity closes this activity and those below it in the task, so Back
                    // does not return to the menu.
                    requireActivity().finishAffinity()
                }
        }
    }

    private fun initActivity() {
        counts()
        // The adapter gets a new list holding the same Role objects, so later counts() changes to
        // those objects appear after a data-set refresh.
        adapter = MenuAdapter(roles.toMutableList(), object : MenuAdapter.OnClickListener {
            override fun onItemClick(role: Role, position: Int) {
                val intent = Intent(activity, SubRoleActivity::class.java)
                // Passing role as an extra requires Role to be Parcelable or Serializable.
                intent.putExtra("role", role)
                startActivity(intent)
            }
        })
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // Skips work until the first successful result has filled roles; the adapter exists only
        // after that.
        if (roles.isNotEmpty()) {
            counts()
            adapter?.notifyDataSetChanged()
        }
    }

    // Sets each sub-role's count from the preview document counts, matched by resource name.
    private fun counts() {
        // Values are read from AppData at call time, so each call picks up the latest preview
        // counts; keys must equal a sub-role's resourceName exactly.
        val counts = arrayListOf(
            Pair("CountOfDocumentsToBeProcessed", AppData.previewDocumentCounts.countOfDocumentsToBeProcessed),
            Pair("EImzaBekleyenIB", AppData.previewDocumentCounts.eImzaBekleyenIB),
            Pair("GelenIslemiSurenIB", AppData.previewDocumentCounts.gelenIslemiSurenIB),
            Pair("HavaleOnayiBekleyenIB", AppData.previewDocumentCounts.havaleOnayiBekleyenIB),
            Pair("HavaleOnayiBekleyenOIB", AppData.previewDocumentCounts.havaleOnayiBekleyenOIB),
            Pair("ImzaBekleyenIB", AppData.previewDocumentCounts.imzaBekleyenIB),
            Pair("ImzaBekleyenOIB", AppData.previewDocumentCounts.imzaBekleyenOIB),
            Pair("ParafBekleyenIB", AppData.previewDocumentCounts.parafBekleyenIB),
            Pair("ParafBekleyenOIB", AppData.previewDocumentCounts.parafBekleyenOIB)
        )
        for (role in roles) {
            role.subRoles?.forEach { subRole ->
                val pair = counts.find { (first, _) -> first == subRole.resourceName }
                if (pair != null) subRole.count = pair.second
            }
        }
    }
}
