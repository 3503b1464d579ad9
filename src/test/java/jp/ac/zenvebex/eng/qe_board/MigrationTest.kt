/*
 * Checks that MainActivity's Realm configuration upgrades a store saved at schema version 0 to
 * version 1. The upgrade adds the required dept and course_grade fields to UsersDB, and a store
 * already at version 1 is left unchanged. startOn writes the store file as properties text and
 * runs the activity through a full lifecycle so the configuration opens the store. It then reads
 * the file back.
 */
package jp.ac.zenvebex.eng.qe_board

import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.google.firebase.provider.FirebaseInitProvider
import io.realm.Realm
import io.realm.kotlin.where
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.Properties

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The file the default Realm instance opens in the app's files folder.
     */
    private val store = File(app.filesDir, "default.realm")

    @Before
    fun providers() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
    }

    // Starts the app on a store saved as the given text, so that MainActivity's configuration opens it.
    private fun startOn(saved: String): Properties {
        store.writeText(saved)
        // Idling the looper afterwards lets posted work finish before the file is read back.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return Properties().apply { store.reader().use { load(it) } }
    }

    @Test
    fun storeAtVersion0GainsRequiredDeptAndCourseGradeOnce() {
        val current = "id!,unique_id!,dept!,course_grade!"
        // The version 0 schema lacks dept and course_grade, and it holds one row with key 1 that
        // must survive.
        val migrated = startOn("version=0\nschema.UsersDB=id!,unique_id!\nUsersDB#1#id=1\nUsersDB#1#unique_id=abc\n")
        assertEquals("1", migrated.getProperty("version"))
        assertEquals(current, migrated.getProperty("schema.UsersDB"))
        assertEquals(listOf("abc"), Realm.getDefaultInstance().where<UsersDB>().findAll().map { it.unique_id })

        // Reopening a store already at version 1 must not run the migration, which would append
        // the two fields to the schema a second time.
        assertEquals(current, startOn("version=1\nschema.UsersDB=$current\n").getProperty("schema.UsersDB"))
    }
}
