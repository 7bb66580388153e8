// Stand-in for Expo modules' records: an object converted to and from JavaScript, field by field.
package expo.modules.kotlin.records

interface Record

annotation class Field
