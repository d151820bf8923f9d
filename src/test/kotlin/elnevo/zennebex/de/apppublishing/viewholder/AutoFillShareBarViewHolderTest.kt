/*
 * With one plain-text share target installed, the filled bar shows two buttons: one shares
 * straight to that app and the other opens the system chooser. The shared text comes from the
 * article's children. The type 6 child becomes the subject, and the type 5 child followed by ": "
 * and the article URL becomes the body. A final click after the app is removed checks what the bar
 * does when its target no longer resolves.
 */
package elnevo.zennebex.de.apppublishing.viewholder

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import elnevo.zennebex.de.apppublishing.AppTestRule
import elnevo.zennebex.de.apppublishing.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pridano.zennebex.de.datalibrary.data.DataObjectContentRefactored
import pridano.zennebex.de.datalibrary.data.DataObjectRefactored

@RunWith(RobolectricTestRunner::class)
class AutoFillShareBarViewHolderTest {

    @get:Rule val env = AppTestRule(withServer = false)

    private fun child(type: Int, text: String) = DataObjectRefactored().apply {
        this.type = type
        content = DataObjectContentRefactored(text)
    }

    @Test fun shareBarSharesTheArticleStraightToAnAppOrThroughTheChooser() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val messenger = ComponentName("org.example.messenger", "org.example.messenger.ShareActivity")
        val packages = shadowOf(activity.packageManager)
        packages.addActivityIfNotPresent(messenger)
        // An ACTION_SEND text/plain filter makes the package manager report this activity as a
        // share target.
        packages.addIntentFilterForActivity(messenger, IntentFilter(Intent.ACTION_SEND, "text/plain"))
        // The bar is inflated without attaching it, then set as the content view so that its
        // buttons get a window.
        val bar = activity.layoutInflater.inflate(R.layout.auto_fill_share_bar, FrameLayout(activity), false) as ViewGroup
        activity.setContentView(bar)
        val article = DataObjectRefactored().apply {
            content = DataObjectContentRefactored("Artikel", "http://example.org/artikel.html")
            children = arrayListOf(child(6, "Schlagzeile"), child(5, "Haupttext"))
        }

        AutoFillShareBarViewHolder(bar).fillWithContent(article)

        assertEquals("one button for the app, one for the chooser", 2, bar.childCount)
        bar.getChildAt(0).performClick()
        val direct = shadowOf(activity).nextStartedActivity
        // The explicit component shows that the first button skips the chooser.
        assertEquals(messenger, direct.component)
        assertEquals("Schlagzeile", direct.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Haupttext: http://example.org/artikel.html", direct.getStringExtra(Intent.EXTRA_TEXT))

        bar.getChildAt(1).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Comparing the string extras shows the chooser carries the same subject and text as the
        // direct share.
        assertEquals(direct.extras!!.keySet().associateWith { direct.getStringExtra(it) }, shared.extras!!.keySet().associateWith { shared.getStringExtra(it) })

        // the app is uninstalled after the bar was built
        shadowOf(env.app).checkActivities(true)
        packages.removePackage(messenger.packageName)
        bar.getChildAt(0).performClick()
        // The button was built before the removal, so the click still targets the messenger, and
        // the failure ends in this toast.
        assertEquals("Activity not found!", ShadowToast.getTextOfLatestToast())
    }
}
