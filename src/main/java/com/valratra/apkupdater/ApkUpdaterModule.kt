/*
 * Downloads an app update APK through the Android DownloadManager, checks it, and hands it to the
 * system package installer, all exposed to JavaScript as an Expo module. One job record in
 * SharedPreferences ties the steps together: start enqueues a download and saves the record,
 * getStatus reads it back and maps the DownloadManager row to a state, and install verifies the
 * file again before opening the installer. Calls that read or change the job hold one lock, and
 * clearJob removes the download, the file and the record together. A request to open the download
 * screen can arrive as an intent extra, which is raised as an event and also reported by
 * consumeOpenDownloadRequest.
 */
package com.valratra.apkupdater

import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

import androidx.core.content.FileProvider

import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

class ApkUpdaterModule : Module() {
  private val lock = Any()
  /**
   * Set by OnNewIntent so that a request arriving while JavaScript is not listening is still
   * reported by the next consumeOpenDownloadRequest call.
   */
  private val openDownloadRequested = AtomicBoolean(false)

  override fun definition() = ModuleDefinition {
    Name("ExpoApkUpdater")
    Property("supportsApkDownload") { isAvailable() }

    Events("onOpenDownload")

    OnNewIntent { intent ->
      if (intent.getBooleanExtra("valratra.openApkDownload", false)) {
        // Removing the extra means a later read of this intent does not report the same request a
        // second time.
        intent.removeExtra("valratra.openApkDownload")
        openDownloadRequested.set(true)
        sendEvent("onOpenDownload")
      }
    }

    Function("consumeOpenDownloadRequest") {
      val current = appContext.currentActivity?.intent
      // Comparing with true treats a missing activity or intent as not launched.
      val launched = current?.getBooleanExtra("valratra.openApkDownload", false) == true
      current?.removeExtra("valratra.openApkDownload")
      // The pending flag is always cleared, even when the launch intent already carried the request.
      val requested = openDownloadRequested.getAndSet(false)
      launched || requested
    }.runOnQueue(Queues.MAIN)

    Function("getStatus") {
      synchronized(lock) { getStatus() }
    }

    Function("start") { downloadUrl: String, version: String, versionCode: Long, size: Long, sha256: String ->
      synchronized(lock) {
        requireAvailable()
        // Version must be dotted digits such as "2.10.1", and the hash must be 64 lowercase hex
        // characters; the hash also names the target file.
        require(version.matches(Regex("\\d+(\\.\\d+)*")))
        require(versionCode > 0L && size > 0L)
        require(sha256.matches(Regex("[0-9a-f]{64}")))

        val uri = Uri.parse(downloadUrl)
        val debug = (requireReactContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // Plain http is accepted only when the running build is debuggable.
        require(uri.scheme == "https" || (debug && uri.scheme == "http"))

        val existing = readJob()
        // A running download of the same package is kept unless it failed or was discarded.
        val status = if (existing?.optString("sha256") == sha256) getStatus() else null
        // Status is null when there is no job or its hash differs, so a different release always
        // replaces the stored job.
        if (status == null || status["state"] == "failed" || status["state"] == "idle") {
          clearJob()
          val target = File(requireReactContext().getExternalFilesDir("apk-updates"), "$sha256.apk")
          target.parentFile?.mkdirs()
          // Deletes any leftover file with this name before DownloadManager writes to the same
          // path.
          target.delete()

          val downloadId = getDownloadManager().enqueue(DownloadManager.Request(uri)
            .setTitle("" + version)
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(false)
            .setDestinationUri(Uri.fromFile(target)))
          val job = JSONObject()
            .put("id", downloadId)
            .put("url", downloadUrl)
            .put("version", version)
            .put("versionCode", versionCode)
            .put("size", size)
            .put("sha256", sha256)
          // commit writes synchronously and its result is checked, so start throws instead of
          // returning a status for a job that was not saved.
          check(getPreferences().edit().putString("job", job.toString()).commit())
          // getStatus also starts the service on each poll while the download is pending, running
          // or paused.
          ApkUpdateNotificationService.start(requireReactContext())
          getStatus()
        } else {
          status
        }
      }
    }

    Function("canInstall") { requireReactContext().packageManager.canRequestPackageInstalls() }

    Function("install") {
      synchronized(lock) {
        requireAvailable()
        val job = readJob() ?: throw IllegalArgumentException("NO_DOWNLOAD")
        check(getStatus()["state"] == "ready") { "DOWNLOAD_NOT_READY" }
        // Verification runs again even after a "ready" status, so the size, hash, package and
        // signers are checked on the file as it is just before the installer opens.
        verifyApk(job)
        val activity = appContext.currentActivity ?: throw IllegalArgumentException("NO_ACTIVITY")
        if (!requireReactContext().packageManager.canRequestPackageInstalls()) {
          activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${requireReactContext().packageName}")))
          // Returns "permission" without opening the installer; a later call continues once
          // canRequestPackageInstalls returns true.
          return@synchronized "permission"
        }

        val apk = getApkFile(job)
        // The authority must match the provider that isAvailable found enabled for this package.
        val uri = FileProvider.getUriForFile(requireReactContext(), "${requireReactContext().packageName}.apkupdates", apk)
        activity.startActivity(Intent(Intent.ACTION_VIEW)
          .setDataAndType(uri, "application/vnd.android.package-archive")
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        "installer"
      }
    }
  }

  private fun requireReactContext(): Context = requireNotNull(appContext.reactContext)

  private fun requireAvailable() { check(isAvailable()) { "APK_UPDATER_UNAVAILABLE" } }

  // Only APK builds that declare the needed permissions, service and provider can self-update.
  private fun isAvailable(): Boolean = try {
    val context = requireReactContext()
    val packageManager = context.packageManager
    val application = packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
    val requested = packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
      .requestedPermissions?.toSet() ?: emptySet()
    val service = packageManager.getServiceInfo(ComponentName(context, ApkUpdateNotificationService::class.java), 0)
    val provider = packageManager.resolveContentProvider("${context.packageName}.apkupdates", 0)
    application.metaData?.getString("com.valratra.DISTRIBUTION") == "apk"
      && listOf("android.permission.REQUEST_INSTALL_PACKAGES", "android.permission.DOWNLOAD_WITHOUT_NOTIFICATION", "android.permission.FOREGROUND_SERVICE", "android.permission.FOREGROUND_SERVICE_DATA_SYNC").all(requested::contains)
      && service.enabled && provider?.enabled == true && provider.packageName == context.packageName
  } catch (_: Exception) { false }

  private fun clearJob() {
    // The service is stopped first, then the DownloadManager entry and the file named by the
    // stored hash are removed before the record and the cached result are cleared.
    ApkUpdateNotificationService.stop(requireReactContext())
    readJob()?.let { job ->
      getDownloadManager().remove(job.getLong("id"))
      getApkFile(job).delete()
    }
    getPreferences().edit().remove("job").commit()
    apkFingerprint = null
    apkVerified = false
  }

  // Caches the verification result for the downloaded file until it changes.
  private var apkFingerprint: String? = null
  private var apkVerified = false

  private fun getStatus(): Map<String, Any> {
    requireAvailable()
    val job = readJob() ?: return mapOf("state" to "idle")
    val currentVersion = requireReactContext().packageManager.getPackageInfo(requireReactContext().packageName, 0).versionName ?: "0.0.0"
    // An installed version at or above the job's version means the update has been applied, so the
    // job is dropped; installed "1.4.0" against job "1.4" compares as 0 and gives idle.
    if (compareVersions(currentVersion, job.getString("version")) >= 0) {
      clearJob()
      return mapOf("state" to "idle")
    }

    // Progress starts at 0, and the total is the size declared in start, not the size
    // DownloadManager reports.
    val result = mutableMapOf<String, Any>("release" to mapOf("url" to job.getString("url"), "version" to job.getString("version"), "versionCode" to job.getLong("versionCode"), "size" to job.getLong("size"), "sha256" to job.getString("sha256")), "downloaded" to 0L, "total" to job.getLong("size"))
    val cursor = getDownloadManager().query(DownloadManager.Query().setFilterById(job.getLong("id")))
    cursor.use {
      // An id that DownloadManager no longer knows reports failed with DOWNLOAD_MISSING instead of
      // throwing.
      if (!it.moveToFirst()) return result + mapOf("state" to "failed", "reason" to "DOWNLOAD_MISSING")
      result["downloaded"] = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
      val status = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
      result["state"] = when (status) {
        DownloadManager.STATUS_PENDING -> "pending"
        DownloadManager.STATUS_RUNNING -> "downloading"
        DownloadManager.STATUS_PAUSED -> "waiting"
        DownloadManager.STATUS_SUCCESSFUL -> {
          val apk = getApkFile(job)
          // Hashing runs again only when the hash, length or modification time differs from the
          // cached fingerprint, so repeated polls of a finished download stay cheap.
          val fingerprint = "${job.getString("sha256")}:${apk.length()}:${apk.lastModified()}"
          if (apkFingerprint != fingerprint) {
            apkVerified = try { verifyApk(job); true } catch (_: Exception) { false }
            apkFingerprint = fingerprint
          }
          if (apkVerified) {
            "ready"
          } else {
            result["reason"] = "INVALID_PACKAGE"
            "failed"
          }
        }
        else -> {
          // The reason is DownloadManager's numeric COLUMN_REASON code as a string.
          result["reason"] = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)).toString()
          "failed"
        }
      }
      if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PAUSED) {
        ApkUpdateNotificationService.start(requireReactContext())
      }
      return result
    }
  }

  private fun readJob(): JSONObject? =
    getPreferences().getString("job", null)?.let(::JSONObject)

  private fun getApkFile(job: JSONObject): File =
    File(requireReactContext().getExternalFilesDir("apk-updates"), "${job.getString("sha256")}.apk")

  private fun verifyApk(job: JSONObject) {
    val file = getApkFile(job)
    // The size is checked before hashing, so a file of the wrong length is rejected without being
    // read.
    check(file.isFile && file.length() == job.getLong("size")) { "SIZE_MISMATCH" }
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(128 * 1024)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
      }
    }
    // Each byte is written as two lowercase hex digits, matching the format that start requires
    // for the hash.
    check(digest.digest().joinToString("") { "%02x".format(it) } == job.getString("sha256")) { "HASH_MISMATCH" }

    val apkInfo = requireNotNull(requireReactContext().packageManager.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES))
    check(apkInfo.packageName == requireReactContext().packageName && apkInfo.versionName == job.getString("version")
      && apkInfo.longVersionCode == job.getLong("versionCode")) { "PACKAGE_MISMATCH" }
    val installed = requireNotNull(requireReactContext().packageManager.getPackageInfo(requireReactContext().packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo)
    val downloaded = requireNotNull(apkInfo.signingInfo)
    val installedSignatures = installed.apkContentsSigners
    // With one signer, the certificate history also lists earlier keys, so a package signed with a
    // rotated key still matches an installed app signed with an older key in that history.
    val downloadedSignatures = if (downloaded.hasMultipleSigners()) downloaded.apkContentsSigners else downloaded.signingCertificateHistory
    // Every signer of the installed app must also sign the downloaded package.
    check(installedSignatures.all { signature -> downloadedSignatures.any(signature::equals) }) { "SIGNATURE_MISMATCH" }
  }

  private fun getPreferences() =
    requireReactContext().getSharedPreferences("apk-updater", Context.MODE_PRIVATE)

  private fun getDownloadManager() =
    requireReactContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

  private fun compareVersions(current: String, latest: String): Int {
    // Parts that are not numbers count as 0, and missing parts are padded with 0, so "1.2" equals
    // "1.2.0" and "1.10" is above "1.9".
    fun parts(value: String) = value.split('.').map { it.toIntOrNull() ?: 0 }
    val left = parts(current)
    val right = parts(latest)
    for (index in 0 until maxOf(left.size, right.size)) {
      val result = left.getOrElse(index) { 0 }.compareTo(right.getOrElse(index) { 0 })
      if (result != 0) return result
    }
    return 0
  }
}
