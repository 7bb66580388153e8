// Stand-in for React Native's PointerEvents (part of the engine's UI).
package com.facebook.react.uimanager

enum class PointerEvents {
  NONE,
  BOX_NONE,
  BOX_ONLY,
  AUTO,
}
