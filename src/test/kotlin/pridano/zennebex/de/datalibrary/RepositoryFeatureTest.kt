/*
 * Checks the Repository rules for feature flags, their header configs and user config values, all
 * read from the database. It also checks the migration that moves cached offline files on an
 * install or an upgrade. No server is used: features and configs are inserted straight through the
 * DAOs. The A/B bucket is the user config value ab_test_value, which the tests set or read
 * directly.
 */
package pridano.zennebex.de.datalibrary

import elnevo.zennebex.de.apppublishing.AppTestRule
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pridano.zennebex.de.datalibrary.database.standard.entity.*
import java.io.File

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
        // With bucket 30, exact (value 31) is on and at_bucket (value 30) is off, so the bucket
        // must lie below the value. A third value of 999 turns too_new off, off is disabled, and
        // unknown has no row.
        repo.setUserConfigData("ab_test_value", "30")
        assertTrue(repo.isFeatureEnabled("exact"))
        // only has no row of its own, so its _android row decides. For exact, the plain row's true
        // wins over the false in exact_android.
        assertTrue(repo.isFeatureEnabled("only"))
        assertFalse(repo.isFeatureEnabled("too_new"))
        assertFalse(repo.isFeatureEnabled("off"))
        assertFalse(repo.isFeatureEnabled("at_bucket"))
        assertFalse(repo.isFeatureEnabled("unknown"))
    }

    @Test fun abBucketIsCreatedOnceAndKept() {
        // The first check creates the bucket, a number from 1 to 100, and the second check keeps
        // it.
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
        // A key set twice keeps its last value, and a missing key reads as an empty string.
        listOf("a" to "1", "b" to "2", "a" to "3").forEach { repo.setUserConfigData(it.first, it.second) }
        assertEquals(listOf("3", "2", ""), listOf("a", "b", "c").map { repo.getUserConfigData(it) })
        // A stored config that is not JSON reads as empty, and the next write starts a fresh set
        // that holds only the new key.
        env.db().daoAppInfo().setUserConfig("no json")
        assertEquals("", repo.getUserConfigData("a"))
        repo.setUserConfigData("c", "4")
        assertEquals(listOf("", "4"), listOf("a", "c").map { repo.getUserConfigData(it) })

        // userConfig: a new snapshot on each read, holding the stored keys right after they were stored
        val items = { config: Any -> config.javaClass.getDeclaredField("items").apply { isAccessible = true }.get(config) }
        val before = repo.userConfig
        assertNotSame(before, repo.userConfig)
        assertEquals(mapOf("c" to "4"), items(before.value!!))
    }

    @Test fun migrationMovesCachedFilesOnANewInstallAndStoresTheVersion() {
        val cached = File(env.app.cacheDir, "a.jpg").apply { writeText("bild") }
        env.db().daoOfflineCacheTable().insertEntitiesOfflineCache(listOf(EntityOfflineCache("u", "nord", cached.absolutePath, 1L)))
        // A fresh install needs migration. Applying it moves the cached file from cacheDir to
        // filesDir and points the offline-cache row at the new path. It also stores 102, the third
        // argument, as the app version, after which 102 needs no migration.
        assertTrue(repo.checkIfMigrationIsNeeded("102"))
        assertTrue(repo.applyMigrationPolicies(123, "103", "102", env.app))
        val moved = File(env.app.filesDir, "a.jpg")
        assertFalse(cached.exists())
        assertEquals("bild", moved.readText())
        assertEquals(moved.absolutePath, env.db().daoOfflineCacheTable().getAllEntityOfflineCache()[0].localPath)
        assertEquals("102", env.db().daoAppInfo().getAppInfoPlain()[0].appVersion)
        assertFalse(repo.checkIfMigrationIsNeeded("102"))
        // an upgrade stores the new version as well
        assertTrue(repo.checkIfMigrationIsNeeded("103"))
        // Here 103 is the third argument, and afterwards 103 no longer needs migration.
        repo.applyMigrationPolicies(124, "104", "103", env.app)
        assertFalse(repo.checkIfMigrationIsNeeded("103"))
    }
}
