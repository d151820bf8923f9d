package elnevo.zennebex.de.apppublishing

import android.os.Looper
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import elnevo.zennebex.de.apppublishing.dagger.DaggerWrapper
import elnevo.zennebex.de.apppublishing.utils.database.regions.DatabaseRegions
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pridano.zennebex.de.datalibrary.Repository
import pridano.zennebex.de.datalibrary.database.standard.DatabaseStandard
import server.ContentServer
import java.io.File
import java.nio.file.Files
import java.time.Duration

/**
 * Each test gets a copy of the stand-in server's sample data, the server on the port that
 * R.string.base_url names, and the app's singletons (databases, Dagger component) opened anew on
 * this test's application.
 */
class AppTestRule(private val withServer: Boolean = true) : ExternalResource() {

    lateinit var data: File
    private var server: ContentServer? = null

    val app: Application get() = RuntimeEnvironment.getApplication()
    val base: String get() = app.getString(R.string.base_url)

    override fun before() {
        resetSingletons()
        data = Files.createTempDirectory("server-data").toFile()
        File("stubs/server/data").copyRecursively(data)
        if (withServer) {
            server = ContentServer().also { it.start(data, ContentServer.DEFAULT_PORT) }
        }
    }

    override fun after() {
        server?.stop()
        resetSingletons()
        data.deleteRecursively()
    }

    fun repository(): Repository = DaggerWrapper.getComponent(app).repository()

    fun db(): DatabaseStandard = DatabaseStandard.getInstance(app)!!

    fun url(path: String) = base + path

    /** Leaves the server the region nord alone, so that the start chooses it without the picker. */
    fun oneRegion() = File(data, "regions.json").run { writeText(readText().replace(Regex(""",\s*\{"sued".*"""), "")) }

    /** Makes the server answer [path] with [code]. */
    fun failPath(path: String, code: Int) = File(data, "$path.status").apply { parentFile?.mkdirs() }.writeText(code.toString())

    /**
     * Does for SplashActivity what a device does and Robolectric does not: bindService reaches the
     * real ContentService, and the maximum texture size that the GPU gives is stored (Robolectric has
     * no EGL 1.0: javax.microedition loads uninstrumented), so that the splash skips measuring it.
     */
    fun hostSplash() {
        val intent = Intent(app, ContentService::class.java)
        val binder = Robolectric.buildService(ContentService::class.java, intent).create().get().onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, ContentService::class.java), binder)
        app.getSharedPreferences("texture", Context.MODE_PRIVATE).edit().putString("texture_max_size", "4096").commit()
    }

    /** Runs the main looper until [done] holds or [millis] pass. */
    fun idleUntil(millis: Long = 10000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Like [idleUntil], with the main looper's clock going on as real time does, so delayed messages come due. */
    fun runUntil(millis: Long = 20000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** Empties the app's in-memory image cache. */
    fun evictImages() = (elnevo.zennebex.de.apppublishing.utils.ImageLoader::class.java.getDeclaredField("memoryCache").apply { isAccessible = true }.get(null) as android.util.LruCache<*, *>).evictAll()

    /** As a new process: the app's singletons are made anew. */
    fun resetSingletons() {
        evictImages()
        // AndroidViewModelFactory keeps the first test's Application, so its view models would open that test's database.
        // LocalBroadcastManager keeps earlier tests' activities registered (none is destroyed), WorkManager their Application.
        for (holder in listOf(DatabaseStandard::class.java, DatabaseRegions::class.java, DaggerWrapper::class.java,
                androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java,
                androidx.localbroadcastmanager.content.LocalBroadcastManager::class.java, androidx.work.impl.WorkManagerImpl::class.java)) {
            for (field in holder.declaredFields) {
                if (java.lang.reflect.Modifier.isStatic(field.modifiers) && !field.type.isPrimitive &&
                    (field.name in listOf("instance", "component", "application", "sInstance", "mInstance", "sDefaultInstance"))) {
                    field.isAccessible = true
                    (field.get(null) as? androidx.room.RoomDatabase)?.close()
                    field.set(null, null)
                }
            }
        }
    }
}
