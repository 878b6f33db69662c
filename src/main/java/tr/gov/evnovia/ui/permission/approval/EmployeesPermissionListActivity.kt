/*
 * Shows the current user's pending employee permission requests and lets them act on a selection:
 * approve through a signing screen, reject or send back with a typed reason, or mobile-sign a
 * single item. getData asks PermissionViewModel for the list, and every reply comes back through
 * resultObserver as a (status, payload) pair that is dispatched by payload type. The adapter
 * reports taps and selection changes through the OnClickListener callbacks, which drive the
 * floating button and the count text. An RxBus Event can set a flag that makes the next onResume
 * reload the list, and filtering always rebuilds from the last full response.
 */
package tr.gov.evnovia.ui.permission.approval

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText

import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton

import dagger.hilt.android.AndroidEntryPoint

import io.reactivex.disposables.Disposable

import java.net.HttpURLConnection

import kotlinx.android.synthetic.main.activity_persimission_list.*

import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.permission.EmployeePermission
import tr.gov.evnovia.api.response.permission.EmployeePermissionProcessInfoResponse
import tr.gov.evnovia.api.response.permission.PermissionListResponse
import tr.gov.evnovia.arksignerv9.activities.ArkSigningActivity
import tr.gov.evnovia.arksignerv9.activities.InitialActivity
import tr.gov.evnovia.ui.sign.MobileSignActivity
import tr.gov.evnovia.util.AppData
import tr.gov.evnovia.util.Event
import tr.gov.evnovia.util.PermissionOperationType
import tr.gov.evnovia.util.RxBus
import tr.gov.evnovia.util.isConnected

/**
 * Hilt entry point so that `by viewModels()` can build PermissionViewModel with its injected
 * dependencies; the adapter calls back into this activity for item taps, info taps and selection
 * changes.
 */
@AndroidEntryPoint
class EmployeesPermissionListActivity : Hilt_EmployeesPermissionListActivity(), EmployeesPermissionListAdapter.OnClickListener {

    private val viewModel: PermissionViewModel by viewModels()
    /**
     * Last full list response; filtering, resetting and the unselected count text all read from it
     * rather than from the currently shown subset.
     */
    private var response: PermissionListResponse? = null
    /**
     * Built once in onCreate and reused; its buttons are shown or hidden before each show.
     */
    private lateinit var dialog: BottomSheetDialog
    /**
     * Assigned in onPrepareOptionsMenu, so it is still null if a result arrives before the menu is
     * prepared.
     */
    private var menuFilterButton: MenuItem? = null
    /**
     * Replaced on every non-empty list; while it is null, every action wrapped in adapter?.let
     * does nothing.
     */
    private var adapter: EmployeesPermissionListAdapter? = null
    lateinit var btnApproveAll: MaterialButton
    lateinit var btnRejectAll: MaterialButton
    lateinit var btnApprove: MaterialButton
    lateinit var btnReject: MaterialButton
    lateinit var btnSendBack: MaterialButton
    lateinit var btnMobileSign: MaterialButton
    lateinit var btnCancel: MaterialButton

    var disposable: Disposable? = null
    /**
     * Set from an RxBus Event; when true, the next onResume reloads the list and clears it, so one
     * event causes one reload.
     */
    private var onResumeStatus: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_persimission_list)
        setSupportActionBar(toolbar)
        toolbar.title = getString(R.string.izin_onay)
        toolbar.setTitleTextColor(Color.WHITE)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        initViewModel(viewModel)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Observed with the activity as lifecycle owner, so results stop being delivered once the
        // activity is destroyed.
        viewModel.result.observe(this, resultObserver)

        val view =
            layoutInflater.inflate(R.layout.bottom_sheet_permission_list, null)
        dialog = BottomSheetDialog(this)
        dialog.setContentView(view)
        // The buttons live in the bottom sheet view, so they are looked up through the dialog
        // after setContentView; `!!` throws if the layout lacks an id.
        btnApproveAll = dialog.findViewById(R.id.btnApproveAll)!!
        btnRejectAll = dialog.findViewById(R.id.btnRejectAll)!!
        btnApprove = dialog.findViewById(R.id.btnApprove)!!
        btnReject = dialog.findViewById(R.id.btnReject)!!
        btnSendBack = dialog.findViewById(R.id.btnSendBack)!!
        btnMobileSign = dialog.findViewById(R.id.btnMobileSign)!!
        btnCancel = dialog.findViewById(R.id.btnCancel)!!

        getData()

        disposable = RxBus.listen(Event::class.java).subscribe {
            onResumeStatus = it.status
        }

        // Picks the action set by selection size: exactly one item gives single-item approve,
        // reject, send back and mobile sign; zero or several items give the bulk approve and
        // reject buttons.
        fabButton.setOnClickListener {
            adapter?.let {
                if (it.getSelectedItems().size == 1) {
                    btnApproveAll.visibility = View.GONE
                    btnRejectAll.visibility = View.GONE
                    btnApprove.visibility = View.VISIBLE
                    btnReject.visibility = View.VISIBLE
                    btnSendBack.visibility = View.VISIBLE
                    btnMobileSign.visibility = View.VISIBLE
                } else {
                    btnApproveAll.visibility = View.VISIBLE
                    btnRejectAll.visibility = View.VISIBLE
                    btnApprove.visibility = View.GONE
                    btnReject.visibility = View.GONE
                    btnSendBack.visibility = View.GONE
                    btnMobileSign.visibility = View.GONE
                }
                dialog.show()
            }
        }

        // The bottom sheet closes right away, while the reason dialog stays open; the operation is
        // only sent if the user confirms it.
        btnReject.setOnClickListener {
            adapter?.let {
                showDescriptionDialog(PermissionOperationType.Rejection) { description, operationType ->
                    onPositiveClickListener(
                        description,
                        operationType
                    )
                }
            }
            dialog.dismiss()
        }

        btnRejectAll.setOnClickListener {
            // Shares the single reject handler, which already works on all selected keys, so the
            // two buttons differ only in which selection size shows them.
            btnReject.callOnClick()
        }

        btnApprove.setOnClickListener {
            // The default is an empty string, so a missing certificate and an empty one both lead
            // to InitialActivity instead of ArkSigningActivity.
            val certificate = getSharedPreferences("cardReaderSettings", Context.MODE_PRIVATE).getString("certificateBase64", "")
            adapter?.let {
                val intent = if (!certificate.isNullOrEmpty()) {
                    Intent(this, ArkSigningActivity::class.java)
                } else {
                    Intent(this, InitialActivity::class.java)
                }
                // All selected keys go to the signing screen as an integer list, together with
                // flags that mark a document-bearing permission resource.
                intent.putIntegerArrayListExtra("evrakkey.list", it.getSelectedEvrakKeys())
                intent.putExtra("has.document", true)
                intent.putExtra("resource.name", "permission")
                startActivity(intent)
            }
            dialog.dismiss()
        }

        btnApproveAll.setOnClickListener {
            btnApprove.callOnClick()
        }

        btnSendBack.setOnClickListener {
            // Not wrapped in adapter?.let, because onPositiveClickListener checks for the adapter
            // itself.
            showDescriptionDialog(PermissionOperationType.SendBack) { description, operationType ->
                onPositiveClickListener(
                    description,
                    operationType
                )
            }
            dialog.dismiss()
        }

        btnMobileSign.setOnClickListener {
            adapter?.let {
                // This button is only shown when exactly one item is selected, so first() is that
                // single key; it depends on the selection being non-empty.
                val evrakKey = it.getSelectedEvrakKeys().first()
                val intent = Intent(this, MobileSignActivity::class.java)
                intent.putExtra("evrakKey", evrakKey)
                intent.putExtra("ResourceName", "permission")
                startActivity(intent)
            }
            dialog.dismiss()
        }

        btnCancel.setOnClickListener {
            dialog.dismiss()
        }

    }

    private fun showDescriptionDialog(
        operationType: PermissionOperationType,
        onPositiveButtonClickListener: (String, PermissionOperationType) -> Unit
    ) {
        // Any operation type other than Rejection gets the send-back title and button text.
        val dialogTitle =
            if (operationType == PermissionOperationType.Rejection) "Reddetme Sebebi" else "Geri Gönderme Sebebi"
        val btnText = if (operationType == PermissionOperationType.Rejection) "Reddet" else "Geri Gönder"

        val view = layoutInflater.inflate(R.layout.dialog_edittext, null)
        val alertBuilder = AlertDialog.Builder(this)
        alertBuilder.setTitle(dialogTitle)

        alertBuilder.setCancelable(true)

        val editText = view.findViewById<EditText>(R.id.editText)
        // The EditText is read when the button is clicked, so the raw text is passed on, and it
        // may be empty. Cancelling or tapping the negative button never calls back.
        alertBuilder.setPositiveButton(btnText) { dialog, _ ->
            onPositiveButtonClickListener(editText.text.toString(), operationType)
            dialog.cancel()
        }


        alertBuilder.setNegativeButton("Vazgeç") { dialog, _ -> dialog.cancel() }

        alertBuilder.setView(view)
        alertBuilder.show()
    }


    /**
     * Sends the selected keys, the reason and the enum constant's name as a string to the view
     * model. A Boolean success payload later makes resultObserver reload the list.
     */
    fun onPositiveClickListener(description: String, operationType: PermissionOperationType) {
        adapter?.let {
            viewModel.employeesPermissionOperations(
                it.getSelectedEvrakKeys(),
                description,
                operationType.name
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops Event delivery so the subscription does not outlive the activity.
        disposable?.dispose()
    }

    override fun onResume() {
        super.onResume()
        // Also reloads whenever isConnected reports no connection, so the failure branch of the
        // observer can update the screen.
        if (onResumeStatus || !isConnected(this)) {
            getData()
            onResumeStatus = false
        }
    }

    private fun getData() {
        viewModel.getEmployeePermissionList()
        // Hidden until the adapter reports a selection through buttonVisibility, since a reload
        // replaces the adapter and drops its selection.
        fabButton.visibility = View.GONE
    }

    /**
     * On success it stores the list response and publishes permissionTypes to AppData for the
     * filter dialog, opens the detail screen for process info, or reloads after a Boolean result.
     * On failure it shows a String as a toast, shows the internet message for a list response, or
     * reveals `linear` for HTTP 401. Payloads of any other type are ignored.
     */
    private val resultObserver =
        Observer<Pair<Boolean, Any?>> { (status: Boolean, response: Any?) ->
            if (status) {
                menuFilterButton?.isVisible = true
                when (response) {
                    is PermissionListResponse -> {
                        this.response = response
                        AppData.permissionTypes = response.permissionTypes
                        setAdapter(response.employeePermissionList)
                    }
                    is List<*> -> {
                        val permissionProcessList = mutableListOf<EmployeePermissionProcessInfoResponse>()
                        (response as ArrayList<*>).forEach {
                            if (it is EmployeePermissionProcessInfoResponse) {
                                permissionProcessList.add(it)
                            }
                        }
                        if (permissionProcessList.isNotEmpty()) {
                            val intent = Intent(this, EmployeePermissionDetailActivity::class.java)
                            intent.putParcelableArrayListExtra("process_item", ArrayList(permissionProcessList))
                            startActivity(intent)
                        }
                    }
                    is Boolean -> {
                        getData()
                    }
                }
            } else {
                when (response) {
                    is String -> showToast(response)
                    is PermissionListResponse -> {
                        internetExceptionAdapter()
                    }
                    is Int -> {
                        if (response == HttpURLConnection.HTTP_UNAUTHORIZED) linear.visibility = View.VISIBLE
                    }
                }
            }
        }

    /**
     * Shows the internet error text in the empty-state view and hides the count, so no stale items
     * remain on screen.
     */
    private fun internetExceptionAdapter() {
        txtEmpty.visibility = View.VISIBLE
        txtCount.visibility = View.INVISIBLE
        txtEmpty.text = getString(R.string.internet_exception)
        adapter?.clearList()
    }


    private fun setAdapter(employeePermissionList: List<EmployeePermission>?) {
        // For a null or empty list the old adapter is only cleared, not replaced, and the empty
        // text shows whatever it held last.
        if (employeePermissionList.isNullOrEmpty()) {
            txtEmpty.visibility = View.VISIBLE
            adapter?.clearList()
            txtCount.visibility = View.INVISIBLE
        } else {
            txtEmpty.visibility = View.GONE
            txtCount.visibility = View.VISIBLE
            val count: Int = employeePermissionList.size
            txtCount.visibility = View.VISIBLE
            // The count is formatted into the resource string; for example, 5 items passes 5.
            txtCount.text = getString(R.string.izin_listelenmektedir, count)
            // A mutable copy goes to a fresh adapter, so any previous selection is discarded.
            adapter = EmployeesPermissionListAdapter(employeePermissionList.toMutableList(), this, true)
            recyclerView.adapter = adapter
        }
    }


    override fun onItemClick(item: EmployeePermission) {
        val intent = Intent(this, EmployeePermissionDetailActivity::class.java)
        intent.putExtra("permission_item", item)
        startActivity(intent)
    }

    /**
     * The result comes back through resultObserver as a List, which opens the detail screen with
     * "process_item".
     */
    override fun infoClicked(item: EmployeePermission) {
        viewModel.getEmployeePermissionProcessInfo(item.izinKey)
    }

    /**
     * Called by the adapter when the selection changes. A non-VISIBLE status slides the button 200
     * px down over 300 ms and applies the status only when the animation ends. VISIBLE makes the
     * button visible first, then slides it back up and shows the selection count against
     * AppData.MAX_LIST_SELECT_SIZE; for example, 3 selected gives "İzin Seçiniz: 3 / max".
     */
    override fun buttonVisibility(status: Int) {
        if (status != View.VISIBLE) {
            // The slide-out runs only when the button is showing, so repeated calls do not replay
            // it.
            if (fabButton.visibility == View.VISIBLE) {
                val animator = ObjectAnimator.ofFloat(fabButton, View.TRANSLATION_Y, 0F, 200F)
                    .setDuration(300)
                animator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        fabButton.visibility = status
                        // Drops this listener once it has applied the visibility.
                        animator.removeAllListeners()
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                animator.start()
            }
            txtCount.setTextColor(Color.parseColor("#e75218"))
            txtCount.text =
                getString(R.string.evrak_listelenmektedir, response?.employeePermissionList?.size)
        } else {
            txtCount.setTextColor(ContextCompat.getColor(this, R.color.colorTextBlue))
            txtCount.text = "İzin Seçiniz: ${adapter?.getSelectedEvrakKeys()?.size} / ${AppData.MAX_LIST_SELECT_SIZE}"
            if (fabButton.visibility != View.VISIBLE) {
                fabButton.visibility = View.VISIBLE
                ObjectAnimator.ofFloat(fabButton, View.TRANSLATION_Y, 200F, 0F)
                    .setDuration(300).start()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_permission, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Runs each time the menu is prepared, so the filter item starts hidden until a successful
        // result makes it visible.
        menuFilterButton = menu.findItem(R.id.action_filter)
        menuFilterButton!!.isVisible = false
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.action_filter -> showFilterDialog()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Lists "Tüm İzinler" followed by each type description. The picked text is matched back to a
     * type by description, so the first entry matches nothing and resets the list; if two types
     * share a description, find returns the first.
     */
    private fun showFilterDialog() {
        val filterList = mutableListOf<String>()
        AppData.permissionTypes?.let {
            for (type in it) {
                filterList.add(type.description)
            }
        }
        val builderSingle = AlertDialog.Builder(this)
        builderSingle.setTitle("Filtrele")
        val arrayAdapter = ArrayAdapter<String>(this, android.R.layout.select_dialog_item)
        arrayAdapter.add("Tüm İzinler")
        arrayAdapter.addAll(filterList)

        builderSingle.setNegativeButton("Vazgeç") { dialog, _ -> dialog.dismiss() }
        builderSingle.setAdapter(arrayAdapter) { dialog, which ->
            val strName = arrayAdapter.getItem(which) as String
            val filter = AppData.permissionTypes?.find { type ->
                type.description == strName
            }
            if (filter != null) {
                filterList(filter.code)
            } else {
                resetList()
            }
            dialog.dismiss()
        }
        builderSingle.show()
    }

    private fun filterList(code: Int) {
        response?.let {
            val newList =
                it.employeePermissionList.filter { employeePermission -> employeePermission.izinTipNo == code }
            setAdapter(newList)
        }
    }

    private fun resetList() {
        response?.let {
            // Rebinds the complete stored list, which also replaces the adapter and clears the
            // selection.
            setAdapter(it.employeePermissionList)
        }
    }
}
