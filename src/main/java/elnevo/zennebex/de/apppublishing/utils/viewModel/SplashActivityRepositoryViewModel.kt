/*
 * One ViewModel gives the splash screen its access to the injected Repository. Its methods launch
 * Repository calls on an IO coroutine scope and return at once. Their outcomes reach the screen
 * through LiveData: some are owned and posted here, others are exposed straight from Repository.
 * repo is injected in init, so the LiveData getters and methods work only after construction.
 * Failures either become LiveData values (migration error, new login, permissions done) or are
 * only logged.
 */
package elnevo.zennebex.de.apppublishing.utils.viewModel

import android.app.Application
import android.net.Uri
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import elnevo.zennebex.de.apppublishing.BuildConfig
import elnevo.zennebex.de.apppublishing.R
import elnevo.zennebex.de.apppublishing.dagger.DaggerWrapper
import elnevo.zennebex.de.apppublishing.utils.viewModel.activityViewModel.BaseViewModel

import pridano.zennebex.de.datalibrary.Repository
import pridano.zennebex.de.datalibrary.ServerErrorException
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityRegion

import com.google.firebase.messaging.FirebaseMessaging

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The splash screen's access to the Repository: migration, permissions, magic link, regions,
 * navigation, features, user config and logout. Network and database work runs off the main
 * thread; results arrive through LiveData.
 */
class SplashActivityRepositoryViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Set by the Dagger component in init; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var repo: Repository

    private val mScope = CoroutineScope(Dispatchers.IO + Job())

    /**
     * The same token LiveDataRegisterLogin sends as authtoken, joined once at construction from
     * two string resources.
     */
    private val appToken = application.getString(R.string.error_message_string) + application.getString(R.string.error_message_string_the_second)

    private val internalNeedToNewLogin = MutableLiveData<Boolean>()
    private val internalMigrationDone = MutableLiveData<Boolean>()
    private val internalMigrationError = MutableLiveData<String>()
    private val internalPermissionsFetched = MutableLiveData<Boolean>()

    /** true once the server rejected the stored user's session (HTTP 400 for its permissions) */
    val needToNewLoginLiveData: LiveData<Boolean>
        get() = internalNeedToNewLogin
    val migrationDone: LiveData<Boolean>
        get() = internalMigrationDone
    val migrationError: LiveData<String>
        get() = internalMigrationError
    /** true once the permission request has finished, whatever its outcome */
    val permissionsFetched: LiveData<Boolean>
        get() = internalPermissionsFetched
    /** the notice Repository writes when it moved the user to another region; "" for none */
    val regionAutoChangedText: LiveData<String>
        get() = repo._userSelectedRegionAutoChangeText
    val userMagicLinkStart: LiveData<Boolean>
        get() = repo.magicLinkStart
    val userMagicLinkError: LiveData<String>
        get() = repo.magicLinkError
    val userMagicLinkSuccess: LiveData<Boolean>
        get() = repo.magicLinkSuccess
    val regions: LiveData<List<EntityRegion>>
        get() = repo.regions

    init {
        DaggerWrapper.getComponent(application).inject(this)
    }

    /**
     * Hands the app's version code and name, the Repository's VERSION_CODE and the Application to
     * applyMigrationPolicies. Each call posts either migrationDone (true) or migrationError (the
     * message, else the exception's toString).
     */
    fun startMigration() {
        mScope.launch {
            try {
                repo.applyMigrationPolicies(BuildConfig.VERSION_CODE.toLong(), BuildConfig.VERSION_NAME, Repository.VERSION_CODE, getApplication())
                internalMigrationDone.postValue(true)
            } catch (e: Exception) {
                internalMigrationError.postValue(e.message ?: e.toString())
            }
        }
    }

    fun resetUserAutoChangeText() {
        repo.resetUserAutoChangeText()
    }

    fun getUserConfigItem(key: String): String = repo.getUserConfigData(key)

    /**
     * A ServerErrorException marks the stored session as rejected and asks for a new login; other
     * failures are only logged. Either way, permissionsFetched is posted last, so the screen can
     * go on after success or failure.
     */
    fun fetchPermissionsFromRemote() {
        mScope.launch {
            try {
                repo.updateUserPermissionFromRemote(appToken)
            } catch (e: ServerErrorException) {
                internalNeedToNewLogin.postValue(true)
            } catch (e: Exception) {
                Log.e(TAG, "permissions not fetched", e)
            }
            internalPermissionsFetched.postValue(true)
        }
    }

    /**
     * Start and success arrive through userMagicLinkStart and userMagicLinkSuccess, which
     * Repository owns.
     */
    fun beginMagicLinkExecution(uri: Uri) {
        mScope.launch {
            try {
                repo.executeMagicLink(uri, appToken)
            } catch (e: Exception) {
                // Repository has published the error through magicLinkError.
                Log.e(TAG, "magic link failed", e)
            }
        }
    }

    fun isFeatureEnabled(featureLabel: String): Boolean = repo.isFeatureEnabled(featureLabel)

    /**
     * Subscribes the device to the messaging topics of its segments: the selected region and the
     * user's permissions.
     */
    fun registerForFirebaseMessagingSegments() {
        mScope.launch {
            val segments = ArrayList<String>()
            // A missing selected region, or a null idString, adds no segment.
            repo.getUserSelectedRegion()?.idString?.let { segments.add(it) }
            repo.getPermissionsPlain().forEach { segments.add(it.permission_key) }
            try {
                val messaging = FirebaseMessaging.getInstance()
                for (segment in segments) {
                    // Characters the pattern does not allow become underscores, so "Nord West/1"
                    // becomes "Nord_West_1".
                    val topic = segment.replace(Regex("[^a-zA-Z0-9-_.~%]"), "_")
                    if (topic != "") {
                        messaging.subscribeToTopic(topic)
                    }
                }
            } catch (e: IllegalStateException) {
                // Firebase is not set up in this process
                Log.e(TAG, "no messaging", e)
            }
        }
    }

    fun fetchRegions() {
        // The base url is read on the caller's thread and passed as both url arguments. Loaded
        // regions reach the screen through regions, which is Repository's LiveData.
        val baseUrl = getApplication<Application>().getString(R.string.base_url)
        mScope.launch {
            try {
                repo.getRegionData(baseUrl, baseUrl)
            } catch (e: Exception) {
                Log.e(TAG, "regions not fetched", e)
            }
        }
    }

    fun getNavigation() {
        mScope.launch {
            try {
                // Both maps are empty; nothing is returned here, and failures are only logged.
                repo.getNavigationJson(HashMap(), HashMap())
            } catch (e: Exception) {
                Log.e(TAG, "navigation not fetched", e)
            }
        }
    }

    fun logout() {
        mScope.launch {
            try {
                // Nothing is published either way; a failure is only logged.
                repo.logout(appToken)
            } catch (e: Exception) {
                Log.e(TAG, "logout failed", e)
            }
        }
    }

    companion object {
        private const val TAG = "SplashRepositoryVM"
    }
}
