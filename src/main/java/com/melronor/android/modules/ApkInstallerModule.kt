/*
 * Exposes APK update helpers to React Native JavaScript: hashing a downloaded file, checking and
 * opening the unknown-sources install permission, launching the installer, and comparing signing
 * certificates. Each bridge method settles its Promise once and turns exceptions into rejections
 * with a fixed code. signerVerdict is the exception: it always resolves, because compareSigner
 * folds every failure into an "unreadable:" string. Install outcomes arrive separately. The
 * companion keeps the most recently constructed module in a volatile static, and emitInstallResult
 * forwards an activity result through it as a JavaScript event.
 */
package com.melronor.android.modules

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * Installs an update APK through the OS installer and reports how the APK's signing certificate
 * relates to the installed app's, so the caller can warn before launching the install.
 */
class ApkInstallerModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Each construction overwrites the shared instance, so install results go to the newest
     * module; until a module exists, emitInstallResult does nothing.
     */
    init {
        ApkInstallerModule.attach(this)
    }

    override fun getName(): String = NAME

    @ReactMethod
    fun sha256(filePath: String, promise: Promise) {
        // A missing file makes require throw IllegalArgumentException, which the catch turns into
        // a SHA256_ERROR rejection carrying the not-found message.
        try {
            val file = File(filePath)
            require(file.exists()) { "APK file not found: $filePath" }

            val digest = MessageDigest.getInstance("SHA-256")
            // Streams the file in 8 KiB chunks rather than loading it whole; read returns -1 only
            // at end of stream, and only the bytes actually read are fed to the digest.
            FileInputStream(file).use { input ->
                val buffer = ByteArray(1024 * 8)
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    digest.update(buffer, 0, read)
                }
            }

            // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
            // string.
            val hash = digest.digest().joinToString(separator = "") { "%02x".format(it) }
            promise.resolve(hash)
        } catch (error: Exception) {
            promise.reject("SHA256_ERROR", error.message ?: "Failed to hash APK", error)
        }
    }

    @ReactMethod
    fun canRequestPackageInstalls(promise: Promise) {
        try {
            // Below API 26 the result is always true without asking the PackageManager; from API
            // 26 the per-app permission decides.
            val allowed =
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                    reactContext.packageManager.canRequestPackageInstalls()
            promise.resolve(allowed)
        } catch (error: Exception) {
            promise.reject("INSTALL_PERMISSION_ERROR", error.message ?: "Failed to check install permission", error)
        }
    }

    @ReactMethod
    fun openInstallPermissionSettings(promise: Promise) {
        try {
            val intent =
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:${reactContext.packageName}")
                    // NEW_TASK is needed because the screen is started from the application
                    // context rather than an Activity; the promise resolves once it is launched,
                    // not when the user returns.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
            reactContext.startActivity(intent)
            promise.resolve(null)
        } catch (error: Exception) {
            promise.reject("INSTALL_PERMISSION_SETTINGS_ERROR", error.message ?: "Failed to open install settings", error)
        }
    }

    @ReactMethod
    fun install(filePath: String, promise: Promise) {
        try {
            // promise.reject returns Unit, so the elvis return both rejects and leaves the method
            // before the installer is called.
            val activity =
                reactContext.currentActivity
                    ?: return promise.reject("INSTALL_ERROR", "No activity to launch the installer")

            ApkInstaller.install(activity, filePath, INSTALL_REQUEST_CODE)
            // Resolve once the installer UI has been launched; the result is delivered to JS
            // later via the MelroNorUpdateInstallResult event.
            promise.resolve(null)
        } catch (error: Exception) {
            promise.reject("INSTALL_ERROR", error.message ?: "Failed to install APK", error)
        }
    }

    /**
     * Report how the APK's signing certificate relates to the installed app's
     * as a verdict string (see [signerVerdictOf]).
     */
    @ReactMethod
    fun signerVerdict(filePath: String, promise: Promise) {
        // Never rejects, because compareSigner converts every failure into an unreadable verdict.
        promise.resolve(compareSigner(filePath))
    }

    /**
     * Read the APK's signing certificate WITHOUT installing it and compare it to the currently
     * installed app's certificate. Returns a compact, non-secret verdict string: `"match"` or
     * `"mismatch ..."` once we read both certs (mismatch carries digest prefixes and the APK's
     * versionName/versionCode), or `"unreadable:<reason>"` when we couldn't determine it.
     */
    private fun compareSigner(filePath: String): String {
        // Any exception yields "unreadable:" plus the exception's simple class name, for example
        // "unreadable:NameNotFoundException" when getPackageInfo cannot find the package.
        return try {
            val pm = reactContext.packageManager
            // The same flags serve both the archive lookup and the installed-package lookup, so
            // both infos carry signer data in the same form.
            @Suppress("DEPRECATION")
            val flags =
                signerQueryFlags(
                    Build.VERSION.SDK_INT,
                )

            // Read the APK's signer and its manifest (versionName/versionCode) in one pass.
            val apkInfo =
                pm.getPackageArchiveInfo(filePath, flags)
                    ?: return "unreadable:archive not parsed"
            // Point the archive's application info at the file itself.
            apkInfo.applicationInfo?.let {
                it.sourceDir = filePath
                it.publicSourceDir = filePath
            }
            // Each null along the way returns its own unreadable reason, so the caller can tell
            // which step failed.
            val apkSig = signerCertBytes(apkInfo) ?: return "unreadable:no signer on archive"

            val installedPkg =
                pm.getPackageInfo(reactContext.packageName, flags)
                    ?: return "unreadable:installed package not read"
            val installedSig =
                signerCertBytes(installedPkg) ?: return "unreadable:no signer on installed package"

            // One MessageDigest serves both certificates because digest() resets it after each
            // call.
            val digest = MessageDigest.getInstance("SHA-256")
            // Manifest fields from the already-parsed archive.
            val apkVersionCode =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) apkInfo.longVersionCode else @Suppress("DEPRECATION") apkInfo.versionCode.toLong()
            // The version code comes from longVersionCode on API 28+ and from the int versionCode
            // widened to Long before that.
            return signerVerdictOf(digest.digest(installedSig), digest.digest(apkSig), apkInfo.versionName, apkVersionCode)
        } catch (e: Exception) {
            // Coarse, non-secret token: only the exception's class name, never its message.
            "unreadable:${e::class.simpleName ?: "exception"}"
        }
    }

    private fun emitInstallResultInternal(resultCode: Int, data: Intent?) {
        // PackageInstaller delivers the detail code in this extra; fall back to the raw
        // activity result code (Activity.RESULT_OK / RESULT_CANCELED) otherwise.
        val detailCode =
            data?.getIntExtra(INSTALL_RESULT_EXTRA_KEY, resultCode) ?: resultCode

        // Success depends only on resultCode, while code prefers the extra; a cancelled install
        // with no data Intent gives success=false and code=0 (RESULT_CANCELED).
        val event =
            Arguments.createMap().apply {
                putBoolean("success", resultCode == Activity.RESULT_OK)
                putInt("code", detailCode)
            }

        // Goes through the device event emitter, so JavaScript must subscribe to
        // INSTALL_RESULT_EVENT to receive the outcome.
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(INSTALL_RESULT_EVENT, event)
    }

    /**
     * The signing certificate bytes from an already-parsed package info (archive or installed): on
     * API 28+ the first APK content signer when there are several, otherwise the first entry of the
     * signing-certificate history; failing that, the first of the deprecated parsed signatures.
     * null when none.
     */
    private fun signerCertBytes(info: PackageInfo): ByteArray? {
        var cert: Signature? = null
        // SigningInfo exists only from API 28; when it is absent or empty, cert stays null and the
        // deprecated signatures array is tried next.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = info.signingInfo
            if (signingInfo != null) {
                val history = if (signingInfo.hasMultipleSigners()) signingInfo.apkContentsSigners else signingInfo.signingCertificateHistory
                cert = history?.firstOrNull()
            }
        }
        if (cert == null) {
            cert = @Suppress("DEPRECATION") info.signatures?.firstOrNull()
        }
        // compareSigner hashes these raw certificate bytes; a null here becomes an unreadable
        // verdict there.
        return cert?.toByteArray()
    }

    companion object {
        const val NAME = "ApkInstaller"
        const val INSTALL_REQUEST_CODE = 4821
        const val INSTALL_RESULT_EVENT = "MelroNorUpdateInstallResult"
        const val INSTALL_RESULT_EXTRA_KEY = Intent.EXTRA_INSTALL_RESULT
        /**
         * Volatile makes a module attached on one thread visible to emitInstallResult running on
         * another.
         */
        @Volatile
        private var instance: ApkInstallerModule? = null

        fun attach(module: ApkInstallerModule) {
            instance = module
        }

        /**
         * Forwards to the last attached module; with none attached, the result is dropped without
         * error.
         */
        fun emitInstallResult(resultCode: Int, data: Intent?) {
            instance?.emitInstallResultInternal(resultCode, data)
        }

        /**
         * PackageManager flags used to read a package's signer:
         * `GET_SIGNING_CERTIFICATES | GET_SIGNATURES` from API 28, otherwise `GET_SIGNATURES`.
         */
        @Suppress("DEPRECATION")
        fun signerQueryFlags(sdkInt: Int): Int =
            if (sdkInt >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES else PackageManager.GET_SIGNATURES

        // An APK-controlled versionName must be a short plain token to be echoed into the verdict.
        // Anything else (attacker content, whitespace, RTL/newline) collapses to the fixed "other".
        private val VERSION_TOKEN = Regex("^[0-9A-Za-z._-]{1,32}$")
        /**
         * Masks each byte with 0xFF so negative bytes print as two hex digits; the first four
         * bytes give eight characters, e.g. 0x0a,0xb1,0x22,0x3f gives "0ab1223f", and a shorter
         * array gives fewer.
         */
        private fun shortHex(bytes: ByteArray): String = bytes.take(4).joinToString("") { "%02x".format(it.toInt() and 0xFF) }

        /**
         * Build [compareSigner]'s verdict from the two signing-cert digests plus, on mismatch, diagnostic
         * APK version fields. On equal digests it is `"match"` regardless of metadata.
         * An APK-controlled versionName is shown only when it matches [VERSION_TOKEN]; otherwise a fixed
         * `"other"` so a hostile name can never appear in the line.
         */
        fun signerVerdictOf(
            installedDigest: ByteArray,
            apkDigest: ByteArray,
            apkVersionName: String? = null,
            apkVersionCode: Long? = null,
        ): String {
            // contentEquals compares element by element, whereas == on arrays would compare
            // references.
            if (installedDigest.contentEquals(apkDigest)) return "match"
            // A null name omits vn entirely, while an empty or over-32-character name fails the
            // length bound and becomes "other"; for example "1.4.0-beta" passes but "1.4 beta"
            // does not.
            val safeVersionName =
                when {
                    apkVersionName == null -> null
                    VERSION_TOKEN.matches(apkVersionName) -> apkVersionName
                    else -> "other"
                }
            // Example: digests starting 0a b1 22 3f and ff 00 12 34, with name 2.1.0 and code 210,
            // give "mismatch installed=0ab1223f apk=ff001234 vn=2.1.0 vc=210".
            return buildString {
                append("mismatch installed=")
                append(shortHex(installedDigest))
                append(" apk=")
                append(shortHex(apkDigest))
                if (safeVersionName != null) append(" vn=").append(safeVersionName)
                if (apkVersionCode != null) append(" vc=").append(apkVersionCode)
            }
        }
    }
}
