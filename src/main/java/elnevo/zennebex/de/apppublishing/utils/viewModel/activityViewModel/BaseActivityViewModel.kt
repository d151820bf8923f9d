/*
 * Exposes whether the network is online as LiveData and refreshes the user's permissions from the
 * repository in the background. At construction it registers a ConnectionReceiver for connectivity
 * broadcasts, then has Dagger inject repo. Each broadcast reaches onNetworkChanged through a weak
 * reference, and that method recomputes the online flag. onCleared unregisters the receiver, and
 * checkPermissions runs repository work on an IO coroutine scope.
 */
package elnevo.zennebex.de.apppublishing.utils.viewModel.activityViewModel

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager.CONNECTIVITY_ACTION

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import elnevo.zennebex.de.apppublishing.R
import elnevo.zennebex.de.apppublishing.dagger.DaggerWrapper
import elnevo.zennebex.de.apppublishing.utils.AppUtils

import pridano.zennebex.de.datalibrary.Repository

import java.lang.ref.WeakReference

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class BaseActivityViewModel(private val mApplication: Application): BaseViewModel(mApplication) {

    /**
     * Set by component?.inject in init. It stays unset if getComponent returns null.
     */
    @Inject
    lateinit var repo: Repository
    private val receiver: ConnectionReceiver

    val networkOnlineLiveData: LiveData<Boolean>
        get() = internalNetworkOnlineLiveData

    private val internalNetworkOnlineLiveData = MutableLiveData<Boolean>()
    private val job = Job()
    private val mScope = CoroutineScope(Dispatchers.IO + job)

    init {
        //Network Receiver for this app
        receiver = ConnectionReceiver(this)
        try {
            // A RuntimeException from registration is swallowed, so the online flag only updates
            // if registration succeeded.
            mApplication.registerReceiver(receiver, IntentFilter(CONNECTIVITY_ACTION))
        } catch (ex: RuntimeException) {
        }

        //Dagger
        val component = DaggerWrapper.getComponent(mApplication)
        component?.inject(this)
    }

    private fun onNetworkChanged() {
        // Setting value must happen on the main thread. onReceive for a receiver registered
        // without a handler runs there.
        internalNetworkOnlineLiveData.value = AppUtils.isNetworkOnline(mApplication.applicationContext)
    }

    class ConnectionReceiver(parent: BaseActivityViewModel) : BroadcastReceiver() {
        /**
         * A weak reference, so the receiver alone does not keep the view model reachable.
         */
        private val parent: WeakReference<BaseActivityViewModel> =
            WeakReference(parent)

        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != null && intent.action == CONNECTIVITY_ACTION) {
                parent.get()?.onNetworkChanged()
            }
        }
    }

    override fun onCleared() {
        try {
            // Swallowing the exception lets super.onCleared run even if the receiver was never
            // registered.
            mApplication.unregisterReceiver(receiver)
        } catch (ex: RuntimeException) {
        }
        super.onCleared()
    }

    fun checkPermissions(){
        // The two error strings are joined into one message before the coroutine starts.
        val errorMessage = getApplication<Application>().resources.getString(R.string.error_message_string) + getApplication<Application>().resources.getString(R.string.error_message_string_the_second)
        mScope.launch {
            try {
                // Any exception from the remote update is caught and dropped, so the caller gets
                // neither a result nor an error.
                repo.updateUserPermissionFromRemote(errorMessage)
            } catch (e: Exception){
            }
        }
    }
}
