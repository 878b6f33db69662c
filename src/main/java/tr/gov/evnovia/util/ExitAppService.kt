package tr.gov.evnovia.util

import android.content.Intent
import android.content.SharedPreferences
import android.os.IBinder
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.Executor
import javax.inject.Inject

/**
 * Started by MainActivity once the user is signed in. When the user swipes the app away, the
 * session's saved entries (the stored user, the dashboard page) are removed on the executor; the
 * "remember me" switch stays.
 */
@AndroidEntryPoint
class ExitAppService : Hilt_ExitAppService() {

    @Inject
    lateinit var executor: Executor

    @Inject
    lateinit var preferences: SharedPreferences

    @Inject
    lateinit var editor: SharedPreferences.Editor

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        executor.execute {
            preferences.all.keys.filter { it != AppData.KEY_LOGIN_SWITCH }.forEach { editor.remove(it) }
            editor.commit()
            stopSelf()
        }
    }
}
