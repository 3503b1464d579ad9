// Stand-in for Realm's Kotlin extensions.
package io.realm.kotlin

import io.realm.Realm
import io.realm.RealmObject

inline fun <reified T : RealmObject> Realm.where() = where(T::class.java)
