package elnevo.zennebex.de.apppublishing

import android.content.res.Resources
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowResources
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Test shadow: the R.bool build flags in [on] read true, as in a build whose resources turn them
 * on (this build's bools.xml has them off); every other resource reads as it is.
 */
@Implements(Resources::class)
class ShadowBuildFlags : ShadowResources() {
    @RealObject private lateinit var resources: Resources

    @Implementation
    fun getBoolean(id: Int): Boolean = id in on || reflector(Real::class.java, resources).getBoolean(id)

    @ForType(Resources::class)
    interface Real {
        @Direct fun getBoolean(id: Int): Boolean
    }

    companion object {
        val on = HashSet<Int>()
    }
}
