/* Stand-in for Expo's records (not served here): a class filled from a JS object through its @Field fields. */
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
annotation class Field
