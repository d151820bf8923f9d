package elnevo.zennebex.de.apppublishing.utils.viewModel

import android.app.Application
import android.content.Context
import android.util.Log

import androidx.lifecycle.AndroidViewModel

import elnevo.zennebex.de.apppublishing.dagger.DaggerWrapper

import pridano.zennebex.de.datalibrary.Repository
import pridano.zennebex.de.datalibrary.database.standard.DatabaseStandard

import java.io.File

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Deletes an offline issue or PDF: the issue's page files, the entry's own file and its
 * offline-cache row.
 */
class ViewModelDeleteIssueOrPdf(application: Application) : AndroidViewModel(application) {

    @Inject
    lateinit var repo: Repository

    @Inject
    lateinit var db: DatabaseStandard

    private val mScope = CoroutineScope(Dispatchers.IO + Job())

    init {
        DaggerWrapper.getComponent(application).inject(this)
    }

    fun deleteIssueOrPdf(offlineUrl: String, region: String, context: Context) {
        val filesDir = context.filesDir.absolutePath
        mScope.launch {
            try {
                // An issue's page files lie in the files folder, named after their urls.
                repo.deleteIssue(offlineUrl, filesDir)
                db.daoOfflineCacheTable().getAllEntityOfflineCache()
                    .filter { it.offlineUrl == offlineUrl && it.region == region }
                    .forEach { entry -> entry.localPath?.let { File(it).delete() } }
                // The offline-cache DAO has no delete; the row goes through the database itself.
                db.openHelper.writableDatabase.delete("offline_cache", "offlineUrl = ? AND region = ?", arrayOf<Any?>(offlineUrl, region))
            } catch (e: Exception) {
                Log.e("ViewModelDeleteIssue", "cannot delete $offlineUrl", e)
            }
        }
    }
}
