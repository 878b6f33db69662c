/*
 * Shows the signed-in user's home menu. The view model's result becomes one row per recognised
 * role, and tapping a row opens that role's screen. Roles are loaded through
 * viewModel.checkUser(), which runs on create, on resume after the profile or approval screen sets
 * updatelist, and on NotificationBus events while no approval row is present. A logout LiveData
 * sends the user to LoginActivity and clears the task. On start the activity also registers two
 * notification channels and forwards the FCM token to the view model.
 */
package tr.gov.evnovia.ui.main

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.activity.viewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.messaging.FirebaseMessaging
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_main.*
import tr.gov.evnovia.R
import tr.gov.evnovia.api.response.login.Role
import tr.gov.evnovia.base.BaseActivity
import tr.gov.evnovia.fcm.NotificationBus
import tr.gov.evnovia.ui.dashboard.DashboardActivity
import tr.gov.evnovia.ui.employee_report.EmployeeReportActivity
import tr.gov.evnovia.ui.login.LoginActivity
import tr.gov.evnovia.ui.permission.approval.EmployeesPermissionListActivity
import tr.gov.evnovia.ui.permission.request.PermissionRequestActivity
import tr.gov.evnovia.ui.profile.ProfileActivity
import tr.gov.evnovia.util.AppData
import tr.gov.evnovia.util.ExitAppService
import tr.gov.evnovia.util.RoleType
import tr.gov.evnovia.util.RxBus

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    private val viewModel: MainViewModel by viewModels()
    /**
     * Rows built by getData from the last role response. It stays null until the first non-empty
     * list arrives, and the RxBus handler relies on that to ignore earlier events.
     */
    private var roleList: ArrayList<MainItemModel>? = null

    /**
     * Set before opening a screen whose return should reload roles; onResume consumes it once and
     * calls checkUser again.
     */
    private var updatelist: Boolean = false
    /**
     * Subscription to NotificationBus, disposed in onDestroy.
     */
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Runs before any UI setup; when stored login data is missing it starts LoginActivity and
        // finishes the task stack.
        checkParameters()

        initViewModel(viewModel)

        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        val dividerItemDecoration = DividerItemDecoration(
            recyclerView.context,
            layoutManager.orientation
        )
        recyclerView.addItemDecoration(dividerItemDecoration)

        // A true value means the session ended, so login is opened and finishAffinity removes this
        // and every activity below it in the task.
        viewModel.logout.observe(this) {
            if (it) {
                startActivity(Intent(this, LoginActivity::class.java))
                finishAffinity()
            }
        }

        viewModel.checkUser()

        // response.second holds either a list or a message. A list is reduced to its Role
        // elements, so a list with no Role shows the linear view instead of the RecyclerView. Any
        // other type is ignored.
        viewModel.result.observe(this) { response ->
            when (response.second) {
                is List<*> -> {
                    val list = response.second as List<*>
                    val filteredList = list.filterIsInstance<Role>()

                    if (filteredList.isEmpty()) {
                        recyclerView.visibility = View.GONE
                        linear.visibility = View.VISIBLE
                    } else {
                        recyclerView.visibility = View.VISIBLE
                        linear.visibility = View.GONE
                        // getData must run before setAdapter, which reads roleList with a non-null
                        // assertion.
                        getData(filteredList)
                        setAdapter()
                    }
                }

                is String -> {
                    showAlert(response.second as String)
                }
            }
        }

        btnLogout.setOnClickListener {
            MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.cikis_yap))
                .setMessage(getString(R.string.alert_signout))
                .setPositiveButton(getString(R.string.tamam)) { dialog, _ ->
                    viewModel.signOut()
                    dialog.cancel()
                }
                .setNegativeButton(getString(R.string.vazgec)) { dialog, _ ->
                    dialog.cancel()
                }
                .show()
        }

        btnProfile.setOnClickListener {
            updatelist = true
            startActivity(Intent(this, ProfileActivity::class.java))
        }

        // Delegating to btnProfile reuses its listener, so this path also sets updatelist.
        linearLayout.setOnClickListener { btnProfile.callOnClick() }

        startService(Intent(this, ExitAppService::class.java))

        createChannel(
            "e-icisleri-document",
            "Evrak Bilgilendirme"
        )

        createChannel(
            "e-icisleri-izin",
            "\u0130zim i\u015flemleri Bilgilendirme"
        )

        // A failed token fetch is only logged, with no retry; a successful non-null token is
        // passed to sendPushToken.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("PushTokenRegister", "Fetching FCM registration token failed", task.exception)
                return@addOnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result

            token?.let { viewModel.sendPushToken(it) }
        }

        // Reloads roles when an event has update set and the current rows lack the
        // IzinOnayAnaSayfa entry. If that row exists, or no rows have been built yet, the event is
        // ignored.
        disposable = RxBus.listen(NotificationBus::class.java).subscribe {
            roleList?.let { list ->
                val item = list.firstOrNull { model ->
                    model.roleType == RoleType.IzinOnayAnaSayfa
                }

                if (it.update && item == null) {
                    viewModel.checkUser()
                }

            }

        }
    }

    private fun checkParameters() {
        // An empty EMAIL, an empty TC_NO or a KULLANICI_KEY of 0 each counts as not logged in.
        if (AppData.EMAIL.isEmpty() || AppData.TC_NO.isEmpty() || AppData.KULLANICI_KEY == 0) {
            startActivity(Intent(this, LoginActivity::class.java))
            finishAffinity()
        }
    }

    private fun setAdapter() {
        // Each tap first sets updatelist. It is true only for IzinOnayAnaSayfa, so returning from
        // the approval list reloads roles, while any other row clears a pending reload. Role types
        // without a branch open nothing.
        recyclerView.adapter = MainAdapter(roleList!!) { roleType ->
            updatelist = when (roleType) {
                RoleType.IzinOnayAnaSayfa -> {
                    true
                }

                else -> {
                    false
                }
            }

            roleType.let {
                when (roleType) {
                    RoleType.EvrakAnaSayfa -> {
                        val intent = Intent(this, DashboardActivity::class.java)
                        startActivity(intent)
                    }

                    RoleType.IzinAnaSayfa -> {
                        val intent = Intent(this, PermissionRequestActivity::class.java)
                        startActivity(intent)
                    }

                    RoleType.IzinOnayAnaSayfa -> {
                        startActivity(Intent(this, EmployeesPermissionListActivity::class.java))
                    }

                    RoleType.PersonelRaporAnaSayfa -> {
                        startActivity(Intent(this, EmployeeReportActivity::class.java))
                    }

                    else -> {

                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Header text is reread from AppData on every resume, so values changed on other screens
        // show on return.
        txtUserName.text = AppData.USER_ADI
        txtUserMail.text = AppData.USER_BIRIM_ADI

        if (updatelist) {
            updatelist = false
            viewModel.checkUser()
        }
    }

    private fun createChannel(channelId: String, channelName: String) {
        // Notification channels exist only from API 26; on older versions nothing is created.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Both channels get high importance, no badge, red light and vibration; only the id
            // and name differ between calls.
            val channel = NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_HIGH
            )

            channel.setShowBadge(false)
            channel.enableLights(true)
            channel.lightColor = Color.RED
            channel.enableVibration(true)
            channel.description = "Genel Bildirimler"

            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Builds a fresh list on each call in the response's order, matching each Role's resourceName
     * against a RoleType name. Unmatched names are dropped and a repeated name yields a repeated
     * row. For example, names EvrakAnaSayfa, X, IzinAnaSayfa give two rows: EvrakAnaSayfa, then
     * IzinAnaSayfa.
     */
    private fun getData(roleList: List<Role>) {
        this.roleList = arrayListOf()
        roleList.forEach {
            when (it.resourceName) {
                RoleType.EvrakAnaSayfa.name -> {
                    this.roleList?.add(
                        MainItemModel(
                            RoleType.EvrakAnaSayfa,
                            R.drawable.ic_file,
                            getString(R.string.belgeler),
                            R.color.colorFileIcon
                        )
                    )
                }

                RoleType.IzinAnaSayfa.name -> {
                    this.roleList?.add(
                        MainItemModel(
                            RoleType.IzinAnaSayfa,
                            R.drawable.ic_izin_talep,
                            getString(R.string.izin_talep_takip),
                            R.color.colorIzinTalep
                        )
                    )
                }

                RoleType.IzinOnayAnaSayfa.name -> {
                    this.roleList?.add(
                        MainItemModel(
                            RoleType.IzinOnayAnaSayfa,
                            R.drawable.ic_izin_onay,
                            getString(R.string.izin_onay),
                            R.color.colorIzinOnay
                        )
                    )
                }

                RoleType.PersonelRaporAnaSayfa.name -> {
                    this.roleList?.add(
                        MainItemModel(
                            RoleType.PersonelRaporAnaSayfa,
                            R.drawable.ic_person_filled,
                            getString(R.string.personel_rapor_sayfa),
                            R.color.colorPersonelAnaSayfa
                        )
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the bus subscription so later events cannot call checkUser on a destroyed
        // activity.
        disposable?.dispose()
    }
}
