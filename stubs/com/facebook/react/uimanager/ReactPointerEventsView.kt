// Stand-in for React Native's ReactPointerEventsView: a view that says how it takes touches.
package com.facebook.react.uimanager

interface ReactPointerEventsView {
  val pointerEvents: PointerEvents
}
