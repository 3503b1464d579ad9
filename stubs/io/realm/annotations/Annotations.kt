// Stand-in for Realm's annotations: @PrimaryKey marks the field that insertOrUpdate matches on.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
annotation class PrimaryKey

@Target(AnnotationTarget.FIELD)
annotation class Required
