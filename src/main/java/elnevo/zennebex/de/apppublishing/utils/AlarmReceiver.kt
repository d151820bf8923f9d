/*
 * When the alarm broadcast arrives, the automatic issue download runs on an IO coroutine. goAsync
 * keeps the broadcast open until finish is called.
 */
package elnevo.zennebex.de.apppublishing.utils

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import elnevo.zennebex.de.apppublishing.dagger.DaggerWrapper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Fired by the daily alarm that SplashActivity sets: downloads today's issue through
 * Repository.autoDownload.
 */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Passing the Application returns the component DaggerWrapper already holds for it, or
        // builds one if none exists.
        val repo = DaggerWrapper.getComponent(context.applicationContext as Application).repository()
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                repo.autoDownload(context.applicationContext,
                    { Log.i(TAG, "auto download: $it") },
                    { Log.e(TAG, "auto download: $it") },
                    { Log.d(TAG, it) })
            } catch (e: Exception) {
                // A failed download is only logged, and finish still ends the broadcast.
                Log.e(TAG, "auto download failed", e)
            } finally {
                pendingResult?.finish()
            }
        }
    }

    companion object {
        private const val TAG = "AlarmReceiver"
    }
}
