/*
 * Builds the native modules from the player package against a recording React context, looks them
 * up by name, and calls their promise-based methods as the host does. Each call waits on its
 * promise. The DV module is checked against a shadowed display and codec list. The discovery
 * module is checked against loopback UDP and HTTP servers, the codec list, and its key handoff
 * methods. A system property set before the modules are built points discovery at the loopback
 * address, and it is cleared after each test.
 */
package com.melronor.android.player

import android.hardware.display.DisplayManager
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.view.Display
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.melronor.android.testhost.RecordingPromise
import com.melronor.android.testhost.RecordingReactContext
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodecList

/** The player package's two modules, created and called as the React Native host does. */
@RunWith(RobolectricTestRunner::class)
class PlayerModulesTest {
    private val ctx = RecordingReactContext(RuntimeEnvironment.getApplication())
    private lateinit var modules: Map<String, NativeModule>
    /**
     * Looked up by module name, so a module missing from the package fails here with a cast error.
     */
    private val dv get() = modules["MelroNorDolbyVision"] as MelroNorDolbyVisionModule
    private val discovery get() = modules["MelroNorServerDiscovery"] as MelroNorServerDiscoveryModule

    @Before fun setUp() {
        // Set before createNativeModules runs, so it is in place whenever the modules read it.
        System.setProperty(TARGET, "127.0.0.1")
        modules = MelroNorPlayerPackage().createNativeModules(ctx).associateBy { it.name }
    }

    @After fun tearDown() {
        System.clearProperty(TARGET)
    }

    private fun call(block: (RecordingPromise) -> Unit): RecordingPromise =
        RecordingPromise().also { block(it); assertTrue("promise settled", it.await(10_000)) }

    /**
     * Registers a decoder in Robolectric's shadow codec list with each given profile at level 1;
     * only video mimes get a colour format list.
     */
    private fun decoder(name: String, mime: String, hw: Boolean, vararg profiles: Int) =
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setIsHardwareAccelerated(hw)
                .setCapabilities(
                    CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
                        .setProfileLevels(profiles.map { p -> CodecProfileLevel().apply { profile = p; level = 1 } }.toTypedArray())
                        .apply { if (mime.startsWith("video/")) setColorFormats(intArrayOf(0x7f420888)) }
                        .build(),
                ).build(),
        )

    // --- MelroNorDolbyVision ---------------------------------------------------------------

    @Test fun getStatusConvertsOnADvDisplayWithAProfile8OnlyDecoder() {
        val display = ctx.getSystemService(DisplayManager::class.java)!!.getDisplay(Display.DEFAULT_DISPLAY)
        // The display reports DV, HDR10 and HDR10+, with luminance values following the display
        // id.
        shadowOf(display).setDisplayHdrCapabilities(
            Display.DEFAULT_DISPLAY, 1000f, 500f, 0.1f,
            Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION, Display.HdrCapabilities.HDR_TYPE_HDR10,
            Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS,
        )
        // The only DV decoder lists just the dvhe.st profile, which the decision below treats as a
        // profile 8 only decoder.
        decoder("c2.dolby.dv.decoder", "video/dolby-vision", true, CodecProfileLevel.DolbyVisionProfileDvheSt)

        val status = call { dv.getStatus(it) }.value as JavaOnlyMap

        // With DV on the display but no profile 7 decoding, the module picks conversion to DV8.1
        // and reports the bridge ready.
        assertEquals("CONVERT_TO_DV81", status.getString("decision"))
        assertTrue(status.getBoolean("displayHdr10Plus"))
        assertTrue(status.getBoolean("canConvertP7") && status.getBoolean("bridgeReady"))
        assertEquals(
            "Converted to DV8.1: P8 decoder, no P7; Profiles 7 and 8 as HDR10",
            status.getString("decisionLabel"),
        )
        // Labels join parts with a middle dot and write the conversion with an arrow.
        assertEquals("DV \u00b7 HDR10 \u00b7 HDR10+  (P8-only DV decoder \u00b7 P7\u2192DV8.1 ready)", status.getString("capabilitiesLabel"))
    }

    @Test fun audioCapabilitiesAndConstantsNameEveryFormat() {
        val caps = call { dv.getAudioDecoderCapabilities(it) }.value as JavaOnlyMap
        // No FFmpeg native library on the host: every format is reported, and none as decodable.
        assertEquals(setOf("ffmpegAvailable", "truehd", "dts", "dtshd"), caps.toHashMap().keys)
        assertTrue(caps.toHashMap().values.all { it == false })
        // A test build reports isDebugBuild as false and exposes no other constants.
        assertEquals(mapOf("isDebugBuild" to false), dv.constants)
    }

    // --- MelroNorServerDiscovery ------------------------------------------------------------

    @Test fun discoverSendsEachProbeToTheTargetAndCollectsReplies() {
        // The responder binds loopback on a free port and gives up after 5 s if no datagram
        // arrives.
        val responder = DatagramSocket(0, InetAddress.getByName("127.0.0.1")).apply { soTimeout = 5000 }
        // It answers only the first datagram, echoing its text after server: back to the sender,
        // and then closes.
        val echo = Thread {
            responder.use {
                val p = DatagramPacket(ByteArray(512), 512)
                it.receive(p)
                val reply = ("server:" + String(p.data, 0, p.length)).toByteArray()
                it.send(DatagramPacket(reply, reply.size, p.socketAddress))
            }
        }.apply { start() }
        // The first probe carries a message; the second has only a flavor.
        val probes = JavaOnlyArray.of(
            JavaOnlyMap.of("flavor", "a", "message", "WHO_IS_THERE"),
            JavaOnlyMap.of("flavor", "b"),
        )

        // Because the responder replies once, exactly one hit comes back, and its text shows it
        // answered the probe carrying WHO_IS_THERE.
        val hits = call { discovery.discover(probes, responder.localPort, 400, it) }.value as JavaOnlyArray

        // Joined so the responder thread has finished before the result is checked.
        echo.join(5000)
        assertEquals(1, hits.size())
        assertEquals("server:WHO_IS_THERE", hits.getMap(0)!!.getString("text"))
    }

    @Test fun probeSortsRedirectOkTlsAndNetwork() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                if (ex.requestURI.path == "/old") ex.responseHeaders.add("Location", "/new")
                // Only /old redirects; every other path gets a 404 with no body, as -1 tells
                // HttpServer.
                ex.sendResponseHeaders(if (ex.requestURI.path == "/old") 302 else 404, -1)
                ex.close()
            }
            start()
        }
        // Opening and closing a socket leaves a loopback port with nothing listening.
        val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        // A plain-text answer to a TLS hello.
        val plain = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        // The plain server accepts one connection and answers in clear text, so a TLS handshake
        // against it fails.
        Thread { plain.use { s -> s.accept().use { it.getOutputStream().write("HTTP/1.1 400 Bad Request\r\n\r\n".toByteArray()) } } }.start()
        try {
            val base = "127.0.0.1:${server.address.port}"
            fun kind(url: String) = (call { discovery.probe(url, it) }.value as JavaOnlyMap)
            val redirect = kind("http://$base/old")
            assertEquals("redirect", redirect.getString("kind"))
            assertEquals("/new", redirect.getString("location"))
            // Any HTTP answer, even a 404, counts as ok because the server was reached.
            assertEquals("ok", kind("http://$base/missing").getString("kind"))
            assertEquals("tls", kind("https://127.0.0.1:${plain.localPort}/").getString("kind"))
            // A refused connection is reported as network, apart from the TLS case above.
            assertEquals("network", kind("http://127.0.0.1:$closedPort/").getString("kind"))
        } finally {
            server.stop(0)
        }
    }

    @Test fun decodersMergeHardwareFirstAndMain10Union() {
        // Two HEVC decoders, one software with Main10 and one hardware with only Main, plus an
        // audio decoder.
        decoder("c2.android.hevc.decoder", "video/hevc", false, CodecProfileLevel.HEVCProfileMain10)
        decoder("c2.vendor.hevc.decoder", "video/hevc", true, CodecProfileLevel.HEVCProfileMain)
        decoder("c2.android.aac.decoder", "audio/mp4a-latm", false)

        val list = call { discovery.decoders(it) }.value as JavaOnlyArray

        // The audio decoder is left out, and the two HEVC decoders merge into one entry. It is
        // hardware because one of them is, and main10 because the other offers it.
        assertEquals(1, list.size())
        val hevc = list.getMap(0)!!
        assertEquals("video/hevc", hevc.getString("mime"))
        assertTrue(hevc.getBoolean("hardware") && hevc.getBoolean("main10"))
    }

    @Test fun handoffSealedForANewKeyOpensOnceWithTheSameRequestId() {
        val key = call { discovery.handoffNewKey(it) }.value as JavaOnlyMap
        // Sealing needs only the public key, a request id and the payload. The result carries the
        // approver's public key, an iv and the ciphertext that open needs.
        val blob = call { discovery.handoffSeal(key.getString("publicKey")!!, "req-1", """{"token":"t"}""", it) }.value as JavaOnlyMap
        fun open(keyId: String, requestId: String) = call {
            discovery.handoffOpen(keyId, blob.getString("approverPublicKey")!!, requestId, blob.getString("iv")!!, blob.getString("ciphertext")!!, it)
        }

        // The first open with the right key and request id returns the payload.
        assertEquals("""{"token":"t"}""", open(key.getString("keyId")!!, "req-1").value)
        // The first open uses up the key, so a second attempt fails with no key.
        assertEquals("no key", open(key.getString("keyId")!!, "req-1").message)

        // Another key, or another request id, cannot open it.
        val other = call { discovery.handoffNewKey(it) }.value as JavaOnlyMap
        // A different key is found but cannot open the blob, so the message is open rather than no
        // key.
        assertEquals("open", open(other.getString("keyId")!!, "req-1").message)
        val same = call { discovery.handoffNewKey(it) }.value as JavaOnlyMap
        val sealed = call { discovery.handoffSeal(same.getString("publicKey")!!, "req-2", "x", it) }.value as JavaOnlyMap
        // Same key but a different request id: open checks the request id, so this fails with code
        // handoff and message open.
        val wrongId = call {
            discovery.handoffOpen(same.getString("keyId")!!, sealed.getString("approverPublicKey")!!, "req-3", sealed.getString("iv")!!, sealed.getString("ciphertext")!!, it)
        }
        assertEquals("handoff" to "open", wrongId.code to wrongId.message)
    }

    @Test fun handoffForgetDropsThePendingKey() {
        val key = call { discovery.handoffNewKey(it) }.value as JavaOnlyMap
        val blob = call { discovery.handoffSeal(key.getString("publicKey")!!, "r", "x", it) }.value as JavaOnlyMap
        // Forget drops the pending key without taking a promise.
        discovery.handoffForget(key.getString("keyId")!!)
        val opened = call {
            discovery.handoffOpen(key.getString("keyId")!!, blob.getString("approverPublicKey")!!, "r", blob.getString("iv")!!, blob.getString("ciphertext")!!, it)
        }
        // With the key gone, open reports no key rather than a decryption failure.
        assertEquals("no key", opened.message)
    }

    private companion object {
        const val TARGET = "melronor.discovery.target"
    }
}
