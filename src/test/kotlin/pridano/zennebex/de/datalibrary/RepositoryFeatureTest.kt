package pridano.zennebex.de.datalibrary

import elnevo.zennebex.de.apppublishing.AppTestRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityAppInfo
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityFeature
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityFeatureConfig
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityOfflineCache
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityRessort
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RepositoryFeatureTest {

    @get:Rule val env = AppTestRule(withServer = false)
    private val repo by lazy { env.repository() }

    private fun features(vararg features: EntityFeature) = env.db().daoFeatureTable().insertFeatures(features.toList())

    @Test fun isFeatureEnabledFollowsLabelVersionAndBucket() {
        features(
            EntityFeature("exact", true, "", "31"), EntityFeature("exact_android", false, "", "100"),
            EntityFeature("only_android", true, null, "31"), EntityFeature("too_new", true, "999", "100"),
            EntityFeature("off", false, "", "100"), EntityFeature("at_bucket", true, "1", "30")
        )
        repo.setUserConfigData("ab_test_value", "30")
        assertTrue(repo.isFeatureEnabled("exact"))
        assertTrue(repo.isFeatureEnabled("only"))
        assertFalse(repo.isFeatureEnabled("too_new"))
        assertFalse(repo.isFeatureEnabled("off"))
        assertFalse(repo.isFeatureEnabled("at_bucket"))
        assertFalse(repo.isFeatureEnabled("unknown"))
    }

    @Test fun abBucketIsCreatedOnceAndKept() {
        features(EntityFeature("push_header", true, "", "100"))
        repo.isFeatureEnabled("push_header")
        val bucket = repo.getUserConfigData("ab_test_value")
        assertTrue(bucket.toInt() in 1..100)
        repo.isFeatureEnabled("push_header")
        assertEquals(bucket, repo.getUserConfigData("ab_test_value"))
    }

    @Test fun featureConfigAndUserConfigData() {
        features(EntityFeature("push_header", true, "", "100"), EntityFeature("push_header_android", true, "", "100"))
        env.db().daoFeatureConfigTable().insertFeatureConfigs(listOf(
            EntityFeatureConfig("push_header", "header", "IR-X-PUSHTOKEN"), EntityFeatureConfig("push_header_android", "header", "other")))
        assertEquals(listOf("IR-X-PUSHTOKEN"), repo.getFeatureConfig("push_header").map { it.value })
        assertEquals(emptyList<EntityFeatureConfig>(), repo.getFeatureConfig("unknown"))
        repo.setUserConfigData("a", "1")
        repo.setUserConfigData("b", "2")
        repo.setUserConfigData("a", "3")
        assertEquals(listOf("3", "2", ""), listOf("a", "b", "c").map { repo.getUserConfigData(it) })
        env.db().daoAppInfo().setUserConfig("no json")
        assertEquals("", repo.getUserConfigData("a"))
        repo.setUserConfigData("c", "4")
        assertEquals(listOf("", "4"), listOf("a", "c").map { repo.getUserConfigData(it) })
    }

    @Test fun newInstallMovesCachedFilesAndStoresTheAppInfo() {
        val cached = File(env.app.cacheDir, "a.jpg").apply { writeText("bild") }
        env.db().daoOfflineCacheTable().insertEntitiesOfflineCache(listOf(EntityOfflineCache("u", "nord", cached.absolutePath, 1L)))
        assertTrue(repo.checkIfMigrationIsNeeded("102"))
        assertTrue(repo.applyMigrationPolicies(123, "103", "102", env.app))
        val moved = File(env.app.filesDir, "a.jpg")
        assertFalse(cached.exists())
        assertEquals("bild", moved.readText())
        assertEquals(moved.absolutePath, env.db().daoOfflineCacheTable().getAllEntityOfflineCache()[0].localPath)
        assertEquals("102", env.db().daoAppInfo().getAppInfoPlain()[0].appVersion)
        assertFalse(repo.checkIfMigrationIsNeeded("102"))
        assertTrue(repo.checkIfMigrationIsNeeded("103"))
    }

    @Test fun anUpgradeStoresTheNewVersion() {
        env.db().daoAppInfo().insertAppInfo(EntityAppInfo("101", "", Date()))
        assertTrue(repo.checkIfMigrationIsNeeded("102"))
        repo.applyMigrationPolicies(123, "103", "102", env.app)
        assertFalse(repo.checkIfMigrationIsNeeded("102"))
    }

    @Test fun killScreenAndRessortsAreReadFromTheirTables() {
        assertNull(repo.getKillScreenById(7))
        env.db().openHelper.writableDatabase.execSQL("INSERT INTO kill_screen (_id) VALUES (?)", arrayOf<Any>(7))
        assertEquals(7, repo.getKillScreenById(7)!!._id)
        env.db().daoPushRessort().insertRessorts(listOf(EntityRessort("politik", "Politik"), EntityRessort("sport", "Sport")))
        assertEquals(listOf("politik", "sport"), repo.getAllRessortEntities().map { it.key })
    }
}
