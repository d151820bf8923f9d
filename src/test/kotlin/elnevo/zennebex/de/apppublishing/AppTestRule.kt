package elnevo.zennebex.de.apppublishing

import android.os.Looper
import android.app.Application
import elnevo.zennebex.de.apppublishing.dagger.DaggerWrapper
import elnevo.zennebex.de.apppublishing.utils.database.regions.DatabaseRegions
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pridano.zennebex.de.datalibrary.Repository
import pridano.zennebex.de.datalibrary.database.standard.DatabaseStandard
import server.ContentServer
import java.io.File
import java.nio.file.Files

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

    /** Makes the server answer [path] with [code]. */
    fun failPath(path: String, code: Int) = File(data, "$path.status").writeText(code.toString())

    /** Runs the main looper until [done] holds or [millis] pass. */
    fun idleUntil(millis: Long = 10000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun resetSingletons() {
        for (holder in listOf(DatabaseStandard::class.java, DatabaseRegions::class.java, DaggerWrapper::class.java)) {
            for (field in holder.declaredFields) {
                if (java.lang.reflect.Modifier.isStatic(field.modifiers) && !field.type.isPrimitive &&
                    (field.name == "instance" || field.name == "component" || field.name == "application")) {
                    field.isAccessible = true
                    (field.get(null) as? androidx.room.RoomDatabase)?.close()
                    field.set(null, null)
                }
            }
        }
    }
}
