package pridano.zennebex.de.datalibrary

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import elnevo.zennebex.de.apppublishing.utils.database.regions.DatabaseRegions
import pridano.zennebex.de.datalibrary.data.ResponseObject
import pridano.zennebex.de.datalibrary.data.UserConfig
import pridano.zennebex.de.datalibrary.data.old.Purchase
import pridano.zennebex.de.datalibrary.database.standard.DatabaseStandard
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityContent
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityMedia
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityPermission
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityRegion
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUrl
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUser
import pridano.zennebex.de.datalibrary.webservice.WebService
import java.util.concurrent.LinkedBlockingQueue

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response

/**
 * Adding Job() replaces MainScope's supervisor job, so one failing child coroutine cancels the
 * whole scope. Launched work defaults to the main dispatcher.
 */
@Singleton
class Repository @Inject constructor(
                private val db: DatabaseStandard,
                private val webService : WebService,
                regionsDB : DatabaseRegions) : CoroutineScope by MainScope() + Job() {

    companion object {
        const val BYTE_WINDOW_SIZE = 4096
        const val VERSION_CODE = "102"
    }

    val TAG = Repository::class.java.simpleName

    // PRIVATE
    private lateinit var staticLayouts : LiveData<EntityContent>

    // Table: permissions
    val permissions = db.daoPermissions().getPermissions()

    // Table: purchasesOLD
    val inAppPurchases = db.daoPurchaseTable().getAllPurchases()

    // Table: user, regions
    val user = db.daoUser().getUser()
    val regions = db.daoRegions().getRegionsLiveData()

    // Table: regions Old
    val regionsOld = regionsDB.regionsDao().getAllEntityRegionsLiveData()

    val staticLayout : MutableLiveData<ResponseObject> = MutableLiveData()

    // Purchase access groups
    val accessGroups = db.daoPurchaseTable().getAllAccessGroups()

    // VALUE CHANGERS
    var _navigationJson : MutableLiveData<EntityContent> = MutableLiveData()

    private val _userConfig : LiveData<String> = db.daoAppInfo().getUserConfig()

    // magic link
    var magicLinkStart : MutableLiveData<Boolean> = MutableLiveData()
    var magicLinkSuccess : MutableLiveData<Boolean> = MutableLiveData()
    var magicLinkError : MutableLiveData<String> = MutableLiveData()



    // MEDIA  ENTITIES
    private val badgesAndIcons = synchronized(HashMap::class.java) {
        HashMap<String, LiveData<EntityMedia>>()
    }
    val currentMediaDownloads = ArrayList<String>()

    val userConfig : LiveData<UserConfig>
        get() {
            val config = UserConfig()
            val liveDataWrapper = MutableLiveData<UserConfig>()
            try {
                // This reads the current value without observing it. If the config has not loaded
                // yet, "{}" is used and an empty configuration is returned.
                val jsonData = JSONObject(_userConfig.value ?: "{}")
                val keys = jsonData.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val value = jsonData.optString(key, "")
                    config.addConfigurationItem(key, value)
                }
            } catch (e: JSONException) {
                // malformed JSON leaves the configuration empty
            }
            // Each access builds a new wrapper holding a one-time snapshot, and it is never
            // updated afterwards.
            liveDataWrapper.value = config
            return liveDataWrapper
        }

    // Table: adconfig
    val adConfig = db.daoAdConfig().getAllAdEntitiesLiveData()

    // UI
    val _userSelectedRegionAutoChangeText = MutableLiveData<String>()

    private var lastPermissionsCall : Long = -1L
    private val _requestedJson = HashMap<String, LiveData<EntityContent>>()
    private val _requestError = HashMap<String, MutableLiveData<String>>()

    fun resetUserAutoChangeText() {
        _userSelectedRegionAutoChangeText.setValue("")
    }

    // REGION SELECTOR
    // Stores the new permissions and switches the user's region when the selected one is not covered by them
    suspend fun applyPermissions(list : List<EntityPermission>) {
        // LiveData values must be set on the main thread, so the reset is switched there before
        // any database work starts.
        withContext(Dispatchers.Main) {
            resetUserAutoChangeText()
        }

        val newPermissions = ArrayList(list)
        val dbPermissions = db.daoPermissions().getPermissionsPlain()
        // Stored permissions are cleared first and the new list is inserted only at the end.
        // Region checks below therefore compare against the incoming list, not the stored one.
        db.daoPermissions().delete(dbPermissions)
        val currentUser: EntityUser? = db.daoUser().getUserPlain()
        if (currentUser != null && currentUser.selected_region != null) {
            val selectedRegionId = currentUser.selected_region ?: -1
            if (selectedRegionId > -1) {
                val regionCorrespondingInDb = db.daoRegions().getRegionById(selectedRegionId)
                // If the selected region is no longer in the table, it counts as allowing nothing,
                // so the user is moved to another region.
                val allowedPermissions: String = regionCorrespondingInDb?.permissions ?: "[]"
                val allowedArray = JSONArray(allowedPermissions)

                val sendPermissions = ArrayList<String>()
                val userPermissions = ArrayList<String>()
                for (userPermission in newPermissions) {
                    sendPermissions.add(userPermission.permission_key)
                }

                for (i in 0 until allowedArray.length()) {
                    userPermissions.add(allowedArray.getString(i))
                }
                // The current region is kept if any single new key appears in its list. For
                // example, new keys ["a","b"] and region ["b"] keep the region.
                var regionAllowedByPermissions = false
                for (hasPermission in sendPermissions) {
                    if (userPermissions.contains(hasPermission)) {
                        regionAllowedByPermissions = true
                    }
                }

                if (!regionAllowedByPermissions) {
                    val dbRegions = db.daoRegions().getRegions()
                    var correctRegion: EntityRegion? = null
                    // The first region in getRegions() order that shares any key with the new
                    // permissions wins. If none matches, the user is left unchanged.
                    for (dbRegion in dbRegions) {
                        val jsonList = JSONArray(dbRegion.permissions)
                        for (i in 0 until jsonList.length()) {
                            if (sendPermissions.contains(jsonList.getString(i))) {
                                correctRegion = dbRegion
                                break
                            }
                        }
                        if (correctRegion != null) {
                            break
                        }
                    }

                    if (correctRegion != null) {
                        currentUser.selected_region = correctRegion._id
                        db.daoUser().insertUser(currentUser)
                        // The stored "currSchemeAndHost" entry is replaced so the host follows the
                        // newly chosen region.
                        val entityUrl = EntityUrl(null, "currSchemeAndHost" , correctRegion.currSchemeAndHost)
                        db.daoUrlTable().insertEntityUrl(arrayListOf(entityUrl))
                        withContext(Dispatchers.Main) {
                            _userSelectedRegionAutoChangeText.value = correctRegion?.currSchemeAndHost
                        }
                    }
                }
            } else {
                // This path covers selected ids below zero. It picks a region the same way but
                // does not write the "currSchemeAndHost" entry.
                val dbRegions = db.daoRegions().getRegions()
                var correctRegion: EntityRegion? = null
                val sendPermissions = ArrayList<String>()
                for (userPermission in newPermissions) {
                    sendPermissions.add(userPermission.permission_key)
                }
                for (dbRegion in dbRegions) {
                    val jsonList = JSONArray(dbRegion.permissions)
                    for (i in 0 until jsonList.length()) {
                        if (sendPermissions.contains(jsonList.getString(i))) {
                            correctRegion = dbRegion
                            break
                        }
                    }
                    if (correctRegion != null) {
                        break
                    }
                }
                if (correctRegion != null) {
                    currentUser.selected_region = correctRegion._id
                    db.daoUser().insertUser(currentUser)
                    withContext(Dispatchers.Main) {
                        _userSelectedRegionAutoChangeText.value = correctRegion?.currSchemeAndHost
                    }
                }
            }
        }

        // Runs for every call, including when no user is stored.
        db.daoPermissions().insert(newPermissions)
    }

    fun removePermissions(list: List<EntityPermission>) {
        db.daoPermissions().delete(list)
    }

    fun applyPermissionsByPurchases(list: List<Purchase>) {
        TODO("NOT IMPLEMENTED YET")
    }

    //##############################################################################################
    //##############################################################################################
    // FUNCTIONALITIES
    //##############################################################################################
    //##############################################################################################

    private val issueDownloadQueue = LinkedBlockingQueue<EntityContent>()

    // UI: Region
    fun setUser(user: EntityUser) {
        db.daoUser().insertUser(user)
    }

    fun getGeometryOfPdf(url: String) : LiveData<EntityContent>{
        return db.daoContentTable().getOneEntityContentWithRequestUrlLiveData(url)
    }

    // GEOMETRY

    suspend fun downloadGeometry(url: String , downloadError : (lastError : String) -> Unit, progress : (progress : String) -> Unit) {
        val index = url.lastIndexOf('/')
        val articleBaseUrl = url.substring(0,index)
        val headersMap : HashMap<String,String> = HashMap()

        withContext(Dispatchers.Main) {
            progress("Hole georeferenzierte Inhalte...")
        }
        headersMap["app-article-geometry"] = "1"

        var response : Response<String>? = null

        // On an exception the error callback runs on the main thread, the response stays null, and
        // nothing is stored.
        try {
            response = webService.getJsonFromUrl("${articleBaseUrl}",headersMap, buildJsonRequestString(false, HashMap())).execute()
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                downloadError("Known error")
            }
        } catch (t : Throwable) {
            withContext(Dispatchers.Main) {
                downloadError("Throwable appeared in downloadGeometry article")
            }
        }
        // A non-successful response stores nothing and does not trigger downloadError.
        if (response != null && response.isSuccessful) {
            // A null body is stored as an empty string.
            val jsonBody = response.body() ?: ""

            val geometryOfPdf = EntityContent(null,"${articleBaseUrl}_geometry",jsonBody,null)

            db.daoContentTable().insertEntityContent(arrayListOf(geometryOfPdf))
        }
    }
}
