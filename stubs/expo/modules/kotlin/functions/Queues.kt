// Stand-in for Expo modules' Queues: where a function's body runs.
package expo.modules.kotlin.functions

enum class Queues {
  MAIN,
  DEFAULT,
}
