// Stand-in for React Native's ReleaseLevel.
package com.facebook.react.common

enum class ReleaseLevel {
  STABLE,
}
