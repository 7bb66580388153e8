/*
 * Exposes a native push module to JavaScript that keeps consent, binding, credential and click
 * data in PushStateStore and drives PushManager from that state. Each function reads or edits the
 * stored state through readState or updateState. Resume and refresh call the SDK only after
 * initialize has run and consent is stored. The binding flow is beginBinding, then
 * saveRegistration with the same userId and bindingId, then turnOn. Logout and stale registrations
 * park credentials in pendingUnbind until clearPending removes them.
 */
package com.valratra.push

import app.push.ListenerRegistry
import app.push.PushStateStore
import android.app.NotificationManager
import android.util.Log
import com.getui.gtc.base.GtcProvider
import com.igexin.sdk.PushManager
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.UUID

class ValratraPushModule : Module() {
  /**
   * Set once initialize has configured and started the SDK. It gates foreground resume,
   * refreshState and logout's turn-off, and lives per module instance rather than in stored state.
   */
  private var initialized = false
  /**
   * Kept as a single lambda instance so the same reference can be removed from ListenerRegistry on
   * stop or destroy.
   */
  private val onClickAvailableEvent: () -> Unit = {
    sendEvent("onClickAvailable", emptyMap())
  }

  private val context get() = requireNotNull(appContext.reactContext)

  override fun definition() = ModuleDefinition {
    Name("ValratraPush")

    Property("available") { true }
    Events("onClickAvailable")

    OnStartObserving {
      ListenerRegistry.listeners.add(onClickAvailableEvent)
    }

    OnStopObserving {
      ListenerRegistry.listeners.remove(onClickAvailableEvent)
    }

    OnDestroy {
      ListenerRegistry.listeners.remove(onClickAvailableEvent)
    }

    // Resumes push only if initialized, consented and userId, bindingId and credential are all
    // non-blank. The updateState block's Boolean result is used as the condition.
    OnActivityEntersForeground {
      if (initialized && PushStateStore.hasConsent(context) && PushStateStore.updateState(context) { state ->
          val currentUserId = state.optString("userId")
          val currentBindingId = state.optString("bindingId")
          val currentCredential = state.optString("credential")
          currentUserId.isNotBlank() && currentBindingId.isNotBlank() && currentCredential.isNotBlank()
        }) {
        val client = PushManager.getInstance()
        client.turnOnPush(context)
        client.queryPushOnLine(context)
        Log.i("AcmePush", "Foreground push resume requested")
      }
    }

    Function("getState") {
      PushStateStore.readState(context)
    }

    Function("setConsent") { consented: Boolean ->
      PushStateStore.updateState(context, true) { state ->
        state.put(
          "consent",
          if (consented) "v1:accepted" else "v1:declined",
        )
      }
      Unit
    }

    // Keeps the binding when the same user already has a bindingId. Otherwise it starts a fresh
    // one with a random id and drops the old credential and any click.
    Function("beginBinding") { userId: String ->
      PushStateStore.updateState(context, true) { state ->
        if (state.optString("userId") != userId || state.optString("bindingId").isBlank()) {
          state.put("userId", userId)
            .put("bindingId", UUID.randomUUID().toString())
            .remove("credential")
          state.remove("click")
        }
      }
      PushStateStore.readState(context)
    }

    AsyncFunction("initialize") {
      // Fails with PUSH_CONSENT_REQUIRED whenever consent is missing, even if the SDK was already
      // initialized.
      check(PushStateStore.hasConsent(context)) { "PUSH_CONSENT_REQUIRED" }
      if (!initialized) {
        ConsentGtcProvider.initializeExisting()
        GtcProvider.setContext(context)
        // Disable every optional device identifier and extra push channel before starting the SDK
        val client = PushManager.getInstance()
        client.setImsiEnable(context, false)
        client.setImeiEnable(context, false)
        client.setMacEnable(context, false)
        client.setIccIdEnable(context, false)
        client.setSerialNumberEnable(context, false)
        client.setAdvertisingIdEnable(context, false)
        client.setCellInfoEnable(context, false)
        client.setIpEnable(context, false)
        client.setScenePush(context, false)
        client.setEmergencyPush(context, false)
        client.setIndividuationPush(context, false)
        client.setGuardOptions(context, false, false)
        client.setLinkMerge(context, false)
        client.registerPushIntentService(context, PushMessageService::class.java)
        client.initialize(context)
        // Set only after every setup call returns, so an exception leaves initialize retryable.
        initialized = true
      }
      PushStateStore.readState(context)
    }

    AsyncFunction("refreshState") {
      if (initialized && PushStateStore.hasConsent(context)) {
        // A null or blank client id leaves any previously stored cid unchanged.
        val clientId = PushManager.getInstance().getClientid(context)
        PushStateStore.updateState(context, true) { state ->
          if (!clientId.isNullOrBlank()) state.put("cid", clientId)
        }
      }
      PushStateStore.readState(context)
    }

    Function("saveExpoToken") { expoToken: String ->
      PushStateStore.updateState(context, true) { state ->
        state.put("expoToken", expoToken)
      }
      Unit
    }

    // Stores the credential only if userId and bindingId still match the current binding. A stale
    // registration, for example one finishing after logout removed userId, parks its credential in
    // pendingUnbind instead.
    Function("saveRegistration") { userId: String, bindingId: String, credential: String ->
      PushStateStore.updateState(context, true) { state ->
        if (state.optString("userId") == userId &&
          state.optString("bindingId") == bindingId
        ) {
          state.put("credential", credential).remove("pendingUnbind")
        } else {
          state.put("pendingUnbind", credential)
        }
      }
    }

    // Does nothing unless the caller's userId and bindingId match the stored binding, a credential
    // exists and consent is stored.
    AsyncFunction("turnOn") { userId: String, bindingId: String ->
      if (PushStateStore.updateState(context) { state ->
          state.optString("userId") == userId &&
            state.optString("bindingId") == bindingId &&
            state.has("credential")
        } && PushStateStore.hasConsent(context)) {
        PushManager.getInstance().turnOnPush(context)
      }
      Unit
    }

    Function("logout") {
      // Computed before the state is cleared below. Push counts as active if this instance
      // initialized or a cid was saved earlier.
      val wasPushActive = initialized || PushStateStore.updateState(context) {
        it.optString("cid").isNotBlank()
      }
      // Moves the credential into pendingUnbind for later unregistering, then drops the binding
      // and any click.
      PushStateStore.updateState(context, true) { state ->
        val pending = state.optString("credential")
        if (pending.isNotBlank()) {
          state.put("pendingUnbind", state.getString("credential"))
        }
        state.remove("userId")
        state.remove("bindingId")
        state.remove("credential")
        state.remove("click")
      }
      val manager = context.getSystemService(NotificationManager::class.java)
      // Cancels only notifications tagged valratra_push and leaves the app's other notifications
      // alone.
      for (barNotification in manager.activeNotifications) {
        if (barNotification.tag == "valratra_push") {
          manager.cancel(barNotification.tag, barNotification.id)
        }
      }
      if (wasPushActive && PushStateStore.hasConsent(context)) {
        PushManager.getInstance().turnOffPush(context)
      }
    }

    // Clears pendingUnbind only while it still holds this credential, so a newer pending value is
    // kept.
    Function("clearPending") { credential: String ->
      PushStateStore.updateState(context, true) { state ->
        if (state.optString("pendingUnbind") == credential) {
          state.remove("pendingUnbind")
        }
      }
      Unit
    }

    Function("consumeClick") {
      // Returns the stored click and removes it in the same update, so a second call does not
      // return it again.
      PushStateStore.updateState(context, true) { state ->
        state.optString("click").also { state.remove("click") }
      }
    }
  }
}
