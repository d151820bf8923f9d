/*
 * Drives ZoomImageView with synthetic touch events under Robolectric and reads its image matrix to
 * check fitting, pinch zoom, double-tap zoom and the limits on panning. Each view is an
 * 800-pixel-wide layout showing a 1600-pixel-wide bitmap, so the fitted scale is 0.5. A shared
 * clock gives every event a later timestamp. A listener logs each begin and end callback into
 * zoomEvents, which the pinch test compares in full.
 */
package elnevo.zennebex.de.apppublishing.utils.customviews

import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Looper
import android.view.InputDevice
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import elnevo.zennebex.de.apppublishing.AppTestRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ZoomImageViewTest {

    @get:Rule val env = AppTestRule(withServer = false)

    private var time = 0L
    private val zoomEvents = ArrayList<String>()

    /** A 800x800 view showing a 1600x800 image, fitted at scale 0.5 to 800x400 (or as given, also at 0.5). */
    private fun zoomView(height: Int = 800, imageHeight: Int = 800): ZoomImageView {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val view = ZoomImageView(activity)
        view.setImageBitmap(Bitmap.createBitmap(1600, imageHeight, Bitmap.Config.ARGB_8888))
        view.addOnZoomListener(object : ZoomImageView.OnZoomListener {
            override fun onZoomBegin() { zoomEvents.add("begin") }
            override fun onZoomEnd() { zoomEvents.add("end") }
        })
        activity.setContentView(view, ViewGroup.LayoutParams(800, height))
        // Runs the layout pass and any work posted to the main looper; without it the matrix is
        // not yet set when the fitted scale is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0.5f, values(view)[Matrix.MSCALE_X], 0.001f)
        return view
    }

    private fun values(view: ZoomImageView) = FloatArray(9).also { view.imageMatrix.getValues(it) }

    /** Sends one touch event; [xy] holds x, y of each finger. */
    private fun touch(view: ZoomImageView, action: Int, vararg xy: Float) {
        val fingers = xy.size / 2
        val properties = Array(fingers) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(fingers) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1]; pressure = 1f; size = 1f } }
        // Adding 20 ms per event keeps the timestamps rising, which the gesture timing depends on.
        time += 20
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, fingers, properties, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
    }

    /** One finger from the centre by (dx, dy). */
    private fun drag(view: ZoomImageView, dx: Float, dy: Float) {
        touch(view, MotionEvent.ACTION_DOWN, 400f, 400f)
        for (step in 1..4) touch(view, MotionEvent.ACTION_MOVE, 400 + dx * step / 4, 400 + dy * step / 4)
        touch(view, MotionEvent.ACTION_UP, 400 + dx, 400 + dy)
    }

    @Test fun pinchZoomsAndTheZoomedImagePansOnlyWithinItsBounds() {
        val view = zoomView()
        drag(view, -300f, -300f)
        // At scale 0.5 the image is 800x400, no larger than the view, so the drag leaves it
        // centred: x is 0 and y is (800 - 400) / 2 = 200.
        assertTranslation(view, 0f, 200f)

        touch(view, MotionEvent.ACTION_DOWN, 300f, 400f)
        // The second finger goes down at pointer index 1, which is packed into the action above
        // ACTION_POINTER_INDEX_SHIFT.
        touch(view, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300f, 400f, 500f, 400f)
        for (step in 1..8) touch(view, MotionEvent.ACTION_MOVE, 300f - 25 * step, 400f, 500f + 25 * step, 400f)
        touch(view, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 400f, 700f, 400f)
        assertEquals(listOf("begin", "end"), zoomEvents)
        touch(view, MotionEvent.ACTION_UP, 100f, 400f)
        val scale = values(view)[Matrix.MSCALE_X]
        // The fingers spread from 200 px to 600 px apart. From scale 0.5 that would give 0.5 × 3 =
        // 1.5, and the range leaves room for how the steps are applied.
        assertTrue("pinched to $scale", scale > 1f && scale < 2f)
        assertEquals(listOf("begin", "end"), zoomEvents)

        drag(view, 3000f, 3000f)
        assertTranslation(view, 0f, 0f)
        drag(view, -3000f, -3000f)
        // At scale s the image is 1600s by 800s. The asserts show panning stops with the left and
        // top edges at 0 or below and the right and bottom edges at 800 or beyond. The far end is
        // therefore 800 - 1600s and 800 - 800s, which at s = 1.5 is -1600 and -400.
        assertTranslation(view, 800 - 1600 * scale, 800 - 800 * scale)
        // Each one-finger pan also reports a begin and an end.
        assertEquals(listOf("begin", "end", "begin", "end", "begin", "end"), zoomEvents)
    }

    @Test fun doubleTapZoomsToTwiceTheSizeAndTheNextOneBack() {
        val view = zoomView()
        // Each tap is a zero-length drag of six events, 120 ms long, and the taps are 60 ms apart.
        // The trailing second keeps the next double tap from pairing with this one.
        val doubleTap = { for (tap in 1..2) drag(view, 0f, 0f).also { time += 60 }; time += 1000 }
        doubleTap()
        assertEquals(1f, values(view)[Matrix.MSCALE_X], 0.001f)
        // Zooming from 0.5 to 1 around the tap point (400, 400) gives x = 400 + (0 - 400) × 2 =
        // -400 and y = 400 + (200 - 400) × 2 = 0.
        assertTranslation(view, -400f, 0f)
        drag(view, -3000f, 0f)
        // 800 - 1600 × 1 = -800 is the furthest left the image may go.
        assertTranslation(view, -800f, 0f)
        doubleTap()
        assertEquals(0.5f, values(view)[Matrix.MSCALE_X], 0.001f)
        assertTranslation(view, 0f, 200f)
    }

    @Test fun aWideImageInALandscapeViewIsFittedToTheViewsWidth() {
        val view = zoomView(height = 400, imageHeight = 420)
        // The width allows scale 800 / 1600 = 0.5 and the height allows 400 / 420 ≈ 0.95. The
        // smaller scale wins, giving 800x210 centred at y = (400 - 210) / 2 = 95.
        assertTranslation(view, 0f, (400 - 210) / 2f)
    }

    private fun assertTranslation(view: ZoomImageView, x: Float, y: Float) {
        assertEquals(x, values(view)[Matrix.MTRANS_X], 0.01f)
        assertEquals(y, values(view)[Matrix.MTRANS_Y], 0.01f)
    }
}
