/*
 * Defines the Realm model for the stored user: a fixed key, the site's unique_id, and the
 * department and grade fields added by Migration.
 */
package jp.ac.zenvebex.eng.qe_board

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

open class UsersDB: RealmObject() {
    //ユーザーを定数によって区別
    @PrimaryKey
    var id = ""

    //trueHomのuniqueIDをそのまま格納するカラム
    @Required
    var unique_id = ""

    //学ランを判定するために用いる、初期設定で登録する項目
    var dept = "" // その学生が在籍している学科
    var course_grade = "" // その学生が何年生か
}
