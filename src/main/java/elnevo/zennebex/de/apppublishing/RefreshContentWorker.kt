package elnevo.zennebex.de.apppublishing

import android.app.Application
import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import elnevo.zennebex.de.apppublishing.dagger.DaggerWrapper

import kotlinx.coroutines.runBlocking

/**
 * Periodic work of the widget: fetches the widget teaser json again from the url that
 * SplashActivity stored as "widget_source_url" and stores it under that url.
 */
class RefreshContentWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    override fun doWork(): Result {
        val url = applicationContext.getSharedPreferences("widget_configuration", Context.MODE_PRIVATE)
            .getString("widget_source_url", "") ?: ""
        if (url == "") {
            return Result.success()
        }
        val repo = DaggerWrapper.getComponent(applicationContext as Application).repository()
        val token = applicationContext.getString(R.string.error_message_string) + applicationContext.getString(R.string.error_message_string_the_second)
        return try {
            runBlocking { repo.getJsonFromRemote(url, null, token, HashMap(), HashMap()) }
            Result.success()
        } catch (e: Exception) {
            Result.retry()
        }
    }
}
