package jp.ac.zenvebex.eng.qe_board

import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.RealmMigration

/*Realmのマイグレーション用のファイル*/
class Migration() : RealmMigration {
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        val schema = realm.schema

        // Only the step from version 0 exists; it adds the two fields introduced in version 1, required
        // as the model's non-null Kotlin strings are.
        if (oldVersion == 0L) {
            // UsersDBにdeptとcourse_gradeを追加
            schema.get("UsersDB")!!
                .addField("dept",String::class.java, FieldAttribute.REQUIRED)
                .addField("course_grade", String::class.java, FieldAttribute.REQUIRED)
        }
    }
}
