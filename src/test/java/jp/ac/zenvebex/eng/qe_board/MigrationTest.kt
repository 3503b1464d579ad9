package jp.ac.zenvebex.eng.qe_board

import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.kotlin.where
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Properties

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = File(app.filesDir, "default.realm")

    // Opens a store saved as the given text with the configuration that names Migration.
    private fun openMigrating(saved: String): Properties {
        store.writeText(saved)
        Realm.init(app)
        Realm.setDefaultConfiguration(RealmConfiguration.Builder().schemaVersion(1).migration(Migration()).build())
        Realm.getDefaultInstance().close()
        return Properties().apply { store.reader().use { load(it) } }
    }

    @Test
    fun storeAtVersion0GainsDeptAndCourseGradeOnce() {
        val migrated = openMigrating("version=0\nschema.UsersDB=id,unique_id\nUsersDB#1#id=1\nUsersDB#1#unique_id=abc\n")
        assertEquals("1", migrated.getProperty("version"))
        assertEquals("id,unique_id,dept,course_grade", migrated.getProperty("schema.UsersDB"))
        assertEquals(listOf("abc"), Realm.getDefaultInstance().where<UsersDB>().findAll().map { it.unique_id })

        assertEquals("id,unique_id", openMigrating("version=1\nschema.UsersDB=id,unique_id\n").getProperty("schema.UsersDB"))
    }
}
