// Stand-in for Expo modules' TypedArray: a JavaScript typed array (such as Uint8Array) passed to a module.
package expo.modules.kotlin.typedarray

interface TypedArray {
  val byteLength: Int

  fun read(buffer: ByteArray, position: Int, size: Int)
}
