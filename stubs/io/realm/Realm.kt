// Stand-in for Realm, which cannot run here: only the members this app calls. The default store is
// a properties file in the app's files folder holding the schema version, each class's fields
// ("schema.<class>", a required field ending in "!") and each object's values
// ("<class>#<primary key>#<field>").
package io.realm

import android.content.Context
import io.realm.annotations.PrimaryKey
import java.io.File
import java.util.Properties
import kotlin.reflect.full.memberProperties

abstract class RealmObject

interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}

class RealmConfiguration private constructor(val schemaVersion: Long, val migration: RealmMigration?) {
    class Builder {
        private var schemaVersion = 0L
        private var migration: RealmMigration? = null

        fun schemaVersion(schemaVersion: Long) = apply { this.schemaVersion = schemaVersion }
        fun migration(migration: RealmMigration) = apply { this.migration = migration }
        fun build() = RealmConfiguration(schemaVersion, migration)
    }
}

enum class FieldAttribute { REQUIRED }

class DynamicRealm(val schema: RealmSchema)

class RealmSchema(private val store: Properties) {
    fun get(className: String) = if (store.containsKey("schema.$className")) RealmObjectSchema(store, className) else null
}

class RealmObjectSchema(private val store: Properties, private val className: String) {
    /**
     * Appends the field even if it already exists, unlike Realm, which rejects a duplicate field
     * name.
     */
    fun addField(fieldName: String, fieldType: Class<*>, vararg attributes: FieldAttribute) = apply {
        val field = if (FieldAttribute.REQUIRED in attributes) "$fieldName!" else fieldName
        store["schema.$className"] = store.getProperty("schema.$className") + ",$field"
    }
}

class RealmQuery<T : RealmObject>(private val clazz: Class<T>, private val store: Properties) {
    fun findAll(): List<T> = store.stringPropertyNames().filter { it.startsWith(clazz.simpleName + "#") }
        .groupBy { it.substringAfter('#').substringBeforeLast('#') }.values.map { keys ->
            clazz.getDeclaredConstructor().newInstance().also { obj ->
                for (key in keys) {
                    val field = clazz.getDeclaredField(key.substringAfterLast('#'))
                    field.isAccessible = true
                    field.set(obj, store.getProperty(key))
                }
            }
        }
}

class Realm private constructor(private val file: File) {
    private val store = Properties().apply { if (file.exists()) file.reader().use { load(it) } }

    // The store is read when the instance opens and written whole on commit, so a transaction
    // needs no start and nothing stays open.
    fun beginTransaction() {}

    // A model's fields as the schema keeps them: a field of a non-null Kotlin type is required. A class
    // whose saved fields differ from these needs a migration before it is used.
    private fun checkedSchema(clazz: Class<*>) = clazz.kotlin.memberProperties.map { it.name + if (it.returnType.isMarkedNullable) "" else "!" }.also {
        val saved = store.getProperty("schema.${clazz.simpleName}")?.split(",")
        check(saved == null || saved.toSet() == it.toSet()) { "Migration is required for ${clazz.simpleName}: $saved" }
    }

    fun insertOrUpdate(obj: RealmObject) {
        val className = obj.javaClass.simpleName
        val schema = checkedSchema(obj.javaClass)
        val fields = obj.javaClass.declaredFields.onEach { it.isAccessible = true }
        val key = fields.first { it.isAnnotationPresent(PrimaryKey::class.java) }.get(obj)
        store.putIfAbsent("schema.$className", schema.joinToString(","))
        for (field in fields) store["$className#$key#${field.name}"] = "${field.get(obj)}"
    }

    fun commitTransaction() = file.writer().use { store.store(it, null) }

    /**
     * Does nothing here, unlike Realm, where close releases this instance.
     */
    fun close() {}

    fun <T : RealmObject> where(clazz: Class<T>): RealmQuery<T> {
        checkedSchema(clazz)
        return RealmQuery(clazz, store)
    }

    companion object {
        private lateinit var folder: File
        private lateinit var defaultConfiguration: RealmConfiguration

        fun init(context: Context) {
            folder = context.filesDir
        }

        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        // A store saved at a lower schema version is migrated by the configuration's migration.
        fun getDefaultInstance(): Realm {
            val realm = Realm(File(folder, "default.realm"))
            val oldVersion = realm.store.getProperty("version")?.toLong()
            val newVersion = defaultConfiguration.schemaVersion
            if (oldVersion == null || oldVersion < newVersion) {
                if (oldVersion != null) defaultConfiguration.migration?.migrate(DynamicRealm(RealmSchema(realm.store)), oldVersion, newVersion)
                realm.store["version"] = newVersion.toString()
                realm.commitTransaction()
            }
            return realm
        }
    }
}
