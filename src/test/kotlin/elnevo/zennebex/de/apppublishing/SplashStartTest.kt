package elnevo.zennebex.de.apppublishing

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf


@RunWith(RobolectricTestRunner::class)

class SplashStartTest {
    @get:Rule val env = AppTestRule()

    @Test fun onlineStart() {
        env.hostSplash()
        val c = Robolectric.buildActivity(SplashActivity::class.java).setup()
        env.idleUntil(20000) { shadowOf(c.get()).peekNextStartedActivity() != null }
        println("NEXT " + shadowOf(c.get()).peekNextStartedActivity())
        val db = env.db()
        println("URLS " + db.daoUrlTable().javaClass)
        db.openHelper.readableDatabase.query("select * from sqlite_master where type='table'").use { while (it.moveToNext()) println("T " + it.getString(1)) }
        for (t in listOf("url", "media", "navigation", "permission")) try { db.openHelper.readableDatabase.query("select * from $t").use { while (it.moveToNext()) println(t + " " + (0 until it.columnCount).joinToString { i -> it.getColumnName(i) + "=" + it.getString(i) }) } } catch (e: Exception) { println("no $t") }
    }
}
