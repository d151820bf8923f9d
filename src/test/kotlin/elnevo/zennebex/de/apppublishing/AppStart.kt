package elnevo.zennebex.de.apppublishing

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README "Start"): `mvn -B test -Dtest=AppStart`. Robolectric is the app's host,
 * and this launcher does the host's part only: the stand-in content server on the sample data of
 * stubs/server, the real ContentService for bindService, then SplashActivity and each screen that
 * the app starts after it, each drawn to target/screens/<n>-<activity>.png.
 * Named so that the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp")
class AppStart {
    @get:Rule val env = AppTestRule()

    @Test fun start() {
        env.hostSplash()
        val screens = File("target/screens").apply { mkdirs() }
        var intent: Intent? = Intent(env.app, SplashActivity::class.java)
        var shown = 0
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val screen = Robolectric.buildActivity(type, intent).setup()
            // the splash is drawn at once; later screens once their icons have loaded
            env.runUntil(if (shown == 0) 1500 else 5000) { false }
            val file = File(screens, "${++shown}-${type.simpleName}.png")
            draw(screen.get().requireViewById(android.R.id.content), file)
            println("APP screen $shown: ${type.simpleName} (${file.path})")
            // the splash waits for the server; a later screen stays until the user leaves it
            env.runUntil(if (shown == 1) 30000 else 3000) { shadowOf(env.app).peekNextStartedActivity() != null }
            intent = shadowOf(env.app).nextStartedActivity
            if (screen.get().isFinishing) screen.pause().stop().destroy()
        }
        println("APP no further screen after $shown")
    }

    private fun draw(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
