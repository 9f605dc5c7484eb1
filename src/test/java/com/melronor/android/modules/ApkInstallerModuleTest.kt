/*
 * Exercises ApkInstallerModule's promise methods against a three-byte file in the cache directory.
 * The tests cover hashing, the signer verdict, starting the system installer for a result,
 * reporting the installer's outcome to JS, and the install-permission settings. The pure helpers
 * signerVerdictOf and signerQueryFlags are checked with fixed inputs.
 */
package com.melronor.android.modules

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApkInstallerModuleTest {
  private val host = ModulesHost()
  private val module: ApkInstallerModule = host.module("ApkInstaller")
  /**
   * JUnit builds a new instance for each test, so each test gets a freshly written update.apk.
   */
  private val apk = File(host.app.cacheDir, "update.apk").apply { writeText("abc") }

  @Test fun hashesAndVerifiesADownloadedFile() {
    // The promise resolves with the lowercase hex digest of the file; a path that does not exist
    // rejects with SHA256_ERROR instead.
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", settle { module.sha256(apk.path, it) }.value)
    assertEquals("SHA256_ERROR", settle { module.sha256(apk.path + ".gone", it) }.code)
    // Three bytes are not a readable package, so the verdict takes the unreadable: form rather
    // than match or mismatch.
    assertTrue(settle { module.signerVerdict(apk.path, it) }.value.toString().startsWith("unreadable:"))
  }

  @Test fun installStartsTheInstallerForResultAndReportsItsOutcome() {
    // install resolves with null once it has started the installer activity.
    assertEquals(null, settle { module.install(apk.path, it) }.value)
    val started = shadowOf(host.activity).nextStartedActivityForResult
    assertEquals(ApkInstallerModule.INSTALL_REQUEST_CODE, started.requestCode)
    @Suppress("DEPRECATION") assertEquals(Intent.ACTION_INSTALL_PACKAGE, started.intent.action)
    // The file under cacheDir is exposed as a content URI under the app's fileprovider authority,
    // with the cache path segment, and the intent grants read permission on it.
    assertEquals("content://com.melronor.android.fileprovider/cache/update.apk", started.intent.data.toString())
    assertTrue(started.intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    assertEquals("INSTALL_ERROR", settle { module.install(apk.path + ".gone", it) }.code)

    // RESULT_FIRST_USER with an install result of -2 is reported as code -2.0 with success=false.
    ApkInstallerModule.emitInstallResult(Activity.RESULT_FIRST_USER, Intent().putExtra(Intent.EXTRA_INSTALL_RESULT, -2))
    assertEquals(listOf("RCTDeviceEventEmitter.emit[MelroNorUpdateInstallResult, {code=-2.0, success=false}]"), host.context.jsCalls)
  }

  @Test fun installPermissionIsReadAndItsSettingsOpened() {
    assertEquals(false, settle { module.canRequestPackageInstalls(it) }.value)
    settle { module.openInstallPermissionSettings(it) }
    val opened = shadowOf(host.app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.action)
    assertEquals("package:com.melronor.android", opened.dataString)
  }

  @Test fun signerVerdictNamesTheMismatchAndOnlyASafeVersionName() {
    val a = byteArrayOf(0x0a, 0xb1.toByte(), 0x22, 0x3f, 9)
    val b = byteArrayOf(0xff.toByte(), 0, 0x12, 0x34)
    // Byte-equal signatures give "match" whatever version arguments are passed.
    assertEquals("match", ApkInstallerModule.signerVerdictOf(a, a.copyOf(), "x y", 1))
    // Each signature prints as two lowercase hex digits per byte, and at most four bytes are
    // shown. The five-byte array prints as 0ab1223f, so its last byte, 9, is left out.
    assertEquals("mismatch installed=0ab1223f apk=ff001234 vn=2.1.0 vc=210", ApkInstallerModule.signerVerdictOf(a, b, "2.1.0", 210))
    // A version name containing a space and a newline is printed as vn=other. With no version code
    // given, no vc token follows.
    assertEquals("mismatch installed=0ab1223f apk=ff001234 vn=other", ApkInstallerModule.signerVerdictOf(a, b, "1.4 beta\n"))
    // From API 28 the query flags add a high bit, 0x08000000, to the 0x40 used below that level.
    assertEquals(0x08000040, ApkInstallerModule.signerQueryFlags(28))
    assertEquals(0x40, ApkInstallerModule.signerQueryFlags(27))
  }
}
