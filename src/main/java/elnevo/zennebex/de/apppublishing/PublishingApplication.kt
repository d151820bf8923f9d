package elnevo.zennebex.de.apppublishing

import android.app.Application
import androidx.work.Configuration
import com.google.firebase.FirebaseApp

/**
 * Starts what the merged manifest's init providers start on a device, so that it runs on hosts
 * that start no providers by themselves: Firebase (from the google-services strings) and
 * WorkManager (on demand, with its default configuration).
 */
class PublishingApplication : Application(), Configuration.Provider {

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
    }

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
