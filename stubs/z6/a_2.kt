// Stand-in for the device identifier (OAID) library's result callback (not served), under the
// name DeviceIdentityModule calls it by.
package z6

interface a_2 {
  // Receives the device's identifier.
  fun a(result: String)

  // Receives the reason no identifier could be read.
  fun b(error: Exception)
}
