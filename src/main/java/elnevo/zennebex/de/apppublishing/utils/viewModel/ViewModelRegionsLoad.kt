/*
 * Refreshes the regions through Repository on an IO coroutine, then converts each stored region to
 * RegionData and posts the whole list to one private LiveData. Callers reach that LiveData through
 * observe and removeObservers. regionData is a static conversion that needs no instance.
 */
package elnevo.zennebex.de.apppublishing.utils.viewModel

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import elnevo.zennebex.de.apppublishing.dagger.DaggerWrapper

import pridano.zennebex.de.datalibrary.Repository
import pridano.zennebex.de.datalibrary.data.RegionData
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityRegion

import org.json.JSONArray
import org.json.JSONException

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Loads the regions from the server into the database and publishes the stored regions as
 * RegionData; observers are added and removed on the view model itself.
 */
class ViewModelRegionsLoad(application: Application) : AndroidViewModel(application) {

    @Inject
    lateinit var repo: Repository

    /**
     * Private, so only loadRegions posts to it; each load replaces the whole list.
     */
    private val data = MutableLiveData<ArrayList<RegionData>>()
    private val mScope = CoroutineScope(Dispatchers.IO + Job())

    init {
        DaggerWrapper.getComponent(application).inject(this)
    }

    fun observe(owner: LifecycleOwner, observer: Observer<ArrayList<RegionData>>) {
        data.observe(owner, observer)
    }

    fun removeObservers(owner: LifecycleOwner) {
        data.removeObservers(owner)
    }

    /**
     * Repository requests the regions with its own json request; the stored "regions" url, when
     * there is one, takes the place of url. A failed request publishes the regions stored before.
     */
    fun loadRegions(url: String, httpMethod: String) {
        mScope.launch {
            try {
                // url goes into both arguments; a failure is logged and the code still goes on to
                // publish.
                repo.getRegionData(url, url)
            } catch (e: Exception) {
                Log.e("ViewModelRegionsLoad", "regions not loaded", e)
            }
            val regions = ArrayList<RegionData>()
            // An empty table posts an empty list, which still reaches observers.
            for (entityRegion in repo.getRegionsPlain()) {
                regions.add(regionData(entityRegion))
            }
            data.postValue(regions)
        }
    }

    companion object {
        /** The region as the screens keep it (user_selected_region, all_regions). */
        @JvmStatic
        fun regionData(entityRegion: EntityRegion): RegionData {
            // permissions holds a JSON array of strings, such as ["a","b"], which gives a and b.
            // Empty or malformed text throws a JSONException, which is swallowed; any strings read
            // before that point stay in the list.
            val permissions = ArrayList<String>()
            try {
                val jsonArray = JSONArray(entityRegion.permissions)
                for (i in 0 until jsonArray.length()) {
                    permissions.add(jsonArray.getString(i))
                }
            } catch (e: JSONException) {
            }
            // A null label or subLabel becomes ""; hosts starts as a new empty map, and the other
            // fields are copied as they are.
            return RegionData(
                idString = entityRegion.idString,
                label = entityRegion.label ?: "",
                image = entityRegion.image,
                subLabel = entityRegion.subLabel ?: "",
                permissions = permissions,
                url = entityRegion.url,
                hosts = HashMap<String?, String?>(),
                currSchemeAndHost = entityRegion.currSchemeAndHost,
                kioskUrl = entityRegion.kioskUrl,
                searchUrl = entityRegion.searchUrl,
                baseUrl = entityRegion.baseUrl,
                authLoginUrl = entityRegion.authLoginUrl,
                authPermissionUrl = entityRegion.authPermissionUrl,
                authRegisterUrl = entityRegion.authRegisterUrl,
                authProductBuyUrl = entityRegion.authProductBuyUrl,
                aboOrderUrl = entityRegion.aboOrderUrl
            )
        }
    }
}
