/*
 * Exposes LAN media-server discovery, HTTP reachability probing, video decoder capability listing
 * and a one-time key handoff to React Native, with every method answering through a Promise.
 * discover sends each probe message as UDP broadcast and returns raw reply texts; probe sorts one
 * GET into redirect, ok, tls or network. The handoff methods share handoffKeys: handoffNewKey
 * stores a private key under a fresh id, and that id must later reach handoffOpen, which consumes
 * it, or handoffForget. discover, probe and decoders always resolve, even on failure, while the
 * handoff methods reject with short codes.
 */
package com.melronor.android.player

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.URL
import java.net.UnknownHostException
import java.security.cert.CertificateException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLException
import kotlin.concurrent.thread

class MelroNorServerDiscoveryModule(
  context: ReactApplicationContext
) : ReactContextBaseJavaModule(context) {

  /**
   * JavaScript looks the module up under this name.
   */
  override fun getName(): String = "MelroNorServerDiscovery"

  /// Broadcast addresses to probe: the global broadcast plus each active
  /// interface's subnet broadcast.
  @Throws(UnknownHostException::class)
  private fun broadcastAddresses(): List<InetAddress> {
    // The melronor.discovery.target system property names the one address to probe instead
    // (tests and local runs point it at 127.0.0.1); unset, the broadcast list below is used.
    System.getProperty("melronor.discovery.target")?.let { return listOf(InetAddress.getByName(it)) }
    // The global broadcast goes in first, so the list is never empty even if interface enumeration
    // throws.
    val out = mutableListOf(InetAddress.getByName("255.255.255.255"))
    try {
      val ifaces = NetworkInterface.getNetworkInterfaces()
      while (ifaces.hasMoreElements()) {
        val ni = ifaces.nextElement()
        if (!ni.isUp || ni.isLoopback) continue
        for (ia in ni.interfaceAddresses) {
          // IPv6 interface addresses have no broadcast address and yield null, so only IPv4
          // subnets are added.
          val b = ia.broadcast ?: continue
          // Two interfaces on the same subnet would give the same address; skipping repeats stops
          // a probe being sent twice there.
          if (out.contains(b)) continue
          out.add(b)
        }
      }
    } catch (_: Throwable) {
      // Ignore. Global broadcast remains available.
    }
    return out
  }

  // ── Media handoff crypto ────────

  /// Private keys awaiting their encrypted grant, keyed by key id.
  /// Single-use: a key is removed the moment its grant is opened.
  private val handoffKeys = ConcurrentHashMap<String, java.security.PrivateKey>()

  @ReactMethod
  fun handoffNewKey(promise: Promise) {
    try {
      val pair = MediaServerHandoffCrypto.newKeyPair()
      val keyId = UUID.randomUUID().toString()
      // Bound the map; unanswered keys must not accumulate.
      if (handoffKeys.size > 8) handoffKeys.clear()
      // Because the clear happens only when more than 8 keys are pending, at most nine are held; a
      // tenth call drops all nine, and handoffOpen for any of those ids then rejects with "no
      // key".
      handoffKeys[keyId] = pair.private
      promise.resolve(Arguments.createMap().apply {
        putString("keyId", keyId)
        putString("publicKey", MediaServerHandoffCrypto.publicKeyB64(pair))
      })
    } catch (_: Throwable) {
      promise.reject("handoff", "key")
    }
  }

  @ReactMethod
  fun handoffOpen(
    keyId: String,
    approverPublicKey: String,
    requestId: String,
    iv: String,
    ciphertext: String,
    promise: Promise,
  ) {
    // The key is removed before opening, so it is gone even if opening fails; a retry with the
    // same keyId rejects "no key" and needs a new key.
    val key = handoffKeys.remove(keyId)
    if (key == null) {
      promise.reject("handoff", "no key")
      return
    }
    try {
      // On success the opened string is resolved as is; every failure becomes the same "open"
      // rejection with no detail.
      val json = MediaServerHandoffCrypto.open(
        key, approverPublicKey, requestId, iv, ciphertext,
      )
      promise.resolve(json)
    } catch (_: Throwable) {
      promise.reject("handoff", "open")
    }
  }

  /// Seal the plaintext for the requester's key.
  @ReactMethod
  fun handoffSeal(
    requesterPublicKey: String,
    requestId: String,
    plaintext: String,
    promise: Promise,
  ) {
    try {
      // The returned approverPublicKey, iv and ciphertext, together with the same requestId, are
      // what the requester passes to handoffOpen with its own keyId.
      val blob = MediaServerHandoffCrypto.seal(requesterPublicKey, requestId, plaintext)
      promise.resolve(Arguments.createMap().apply {
        putString("approverPublicKey", blob.approverPublicKey)
        putString("iv", blob.iv)
        putString("ciphertext", blob.ciphertext)
      })
    } catch (_: Throwable) {
      promise.reject("handoff", "seal")
    }
  }

  @ReactMethod
  fun handoffForget(keyId: String) {
    // Drops a pending key without opening it; an unknown id does nothing, and there is no promise
    // to answer.
    handoffKeys.remove(keyId)
  }

  @ReactMethod
  fun decoders(promise: Promise) {
    try {
      val list = Arguments.createArray()
      data class Info(var hw: Boolean, var main10: Boolean, var maxDim: Pair<Int, Int>)
      val map = mutableMapOf<String, Info>()
      val infos = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
      for (info in infos) {
        if (info.isEncoder) continue
        // From API 29 the platform flag is used; before that a decoder counts as software when its
        // name starts with "OMX.google." or "c2.android." or contains ".sw." in any case.
        val hardware =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            info.isHardwareAccelerated
          } else {
            val n = info.name
            !n.startsWith("OMX.google.") && !n.startsWith("c2.android.") && !n.contains(".sw.", true)
          }
        for (mime in info.supportedTypes) {
          // Lowercasing with Locale.ROOT makes map keys merge regardless of case and device
          // locale.
          val lower = mime.lowercase(Locale.ROOT)
          if (!lower.startsWith("video/")) continue
          // A capability lookup that throws skips only this MIME type, not the decoder.
          val caps = try {
            info.getCapabilitiesForType(mime)
          } catch (_: Throwable) {
            null
          } ?: continue
          var main10 = false
          // Main10 is checked for HEVC only; the HDR10+ profile constant is compared only on API
          // 29 and later.
          if (lower == "video/hevc") {
            for (pl in caps.profileLevels) {
              if (
                pl.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10 ||
                pl.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10 ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                  pl.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10Plus)
              ) {
                main10 = true
                break
              }
            }
          }
          val v = caps.videoCapabilities
          // Width and height are the separate upper bounds of each range; a type without video
          // capabilities records 0x0.
          val maxDim = v?.let{Pair(it.supportedWidths.upper, it.supportedHeights.upper)}?:
            Pair(0, 0)
          val current = map[lower]
          if (current == null) {
            map[lower] = Info(hardware, main10, maxDim)
          } else {
            // Merge: prefer HW, max area, main10 union.
            val better =
              if (hardware && !current.hw) {
                true
              } else if (hardware == current.hw) {
                (maxDim.first * maxDim.second) > (current.maxDim.first * current.maxDim.second)
              } else {
                false
              }
            // Example: a software 3840x2160 entry meets a hardware 1920x1080 one, and hardware
            // wins, giving hw=true, 1920x1080. Between two hardware entries, 4096x2160 (area
            // 8,847,360) beats 1920x1080 (2,073,600). A software entry never replaces a hardware
            // one, while main10 is true if any decoder had it.
            map[lower] = Info(
              hw = if (better) hardware else current.hw,
              main10 = current.main10 || main10,
              maxDim = if (better) maxDim else current.maxDim,
            )
          }
        }
      }
      for ((mime, info) in map) {
        val m = Arguments.createMap()
        m.putString("mime", mime)
        m.putBoolean("hardware", info.hw)
        m.putBoolean("main10", info.main10)
        m.putInt("maxWidth", info.maxDim.first)
        m.putInt("maxHeight", info.maxDim.second)
        list.pushMap(m)
      }
      promise.resolve(list)
    } catch (_: Throwable) {
      // Any failure resolves an empty array, so JavaScript sees no decoders rather than an error.
      promise.resolve(Arguments.createArray())
    }
  }

  @ReactMethod
  fun discover(probes: ReadableArray, port: Int, timeoutMs: Int, promise: Promise) {
    // Socket I/O blocks, so the work runs on its own thread and the promise is resolved from
    // there.
    thread(name = "melronor-server-discovery") {
      val hits = Arguments.createArray()
      try {
        java.net.DatagramSocket().use { socket ->
          socket.broadcast = true
          // The 250 ms timeout makes receive return regularly so the loop can check its deadline.
          socket.soTimeout = 250
          val addrs = broadcastAddresses()
          val probeMessages =
            (0 until probes.size()).mapNotNull { i ->
              val p = probes.getMap(i) ?: return@mapNotNull null
              val flavor = p.getString("flavor") ?: return@mapNotNull null
              val message = p.getString("message") ?: return@mapNotNull null
              flavor to message
            }
          // Send each probe flavor's message to every broadcast address.
          for ((_, message) in probeMessages) {
            val bytes = message.toByteArray(Charsets.UTF_8)
            for (addr in addrs) {
              try {
                socket.send(
                  java.net.DatagramPacket(bytes, bytes.size, addr, port),
                )
              } catch (_: Throwable) {
                // Ignore individual interface send failures.
              }
            }
          }
          // Collect replies until the deadline. Each timeout iteration is a
          // cheap poll; replies are hits.
          val endMs = System.currentTimeMillis() +
            timeoutMs.coerceIn(200, 5000)
          val buf = ByteArray(4096)
          // timeoutMs is clamped to 200–5000 ms, so 10000 listens for 5 s and 50 for 0.2 s.
          while (System.currentTimeMillis() < endMs) {
            // The 4096-byte buffer is reused for every packet; longer replies are cut to 4096
            // bytes, and the text is copied out before the next receive.
            val packet = java.net.DatagramPacket(buf, buf.size)
            try {
              // Every reply counts, from any sender and without deduplication, so a server
              // answering several probes or addresses appears more than once. Errors other than
              // timeout reach the outer catch and end collection early.
              socket.receive(packet)
              val text =
                String(packet.data, 0, packet.length, Charsets.UTF_8)
              val hit = Arguments.createMap()
              hit.putString("text", text)
              hits.pushMap(hit)
            } catch (_: java.net.SocketTimeoutException) {
              // Ignore; keep polling until the deadline.
            }
          }
        }
      } catch (_: Throwable) {
        // Ignore. Return whatever hits were collected.
      }
      // Always resolves, possibly with an empty array, never rejects.
      promise.resolve(hits)
    }
  }

  @ReactMethod
  fun probe(url: String, promise: Promise) {
    // Redirects are not followed, so a 3xx reports "redirect" with its Location header, which may
    // be null if absent. Any other status, 4xx and 5xx included, reports "ok" because the server
    // answered.
    thread(name = "melronor-server-probe") {
      val out = Arguments.createMap()
      try {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        // Connect and read each have their own 4 s limit.
        connection.connectTimeout = 4000
        connection.readTimeout = 4000
        connection.requestMethod = "GET"

        val code = connection.responseCode
        if (code in 300..399) {
          out.putString("kind", "redirect")
          out.putString("location", connection.getHeaderField("Location"))
        } else {
          out.putString("kind", "ok")
        }
        connection.disconnect()
      } catch (e: SSLException) {
        out.putString("kind", "tls")
      } catch (e: CertificateException) {
        out.putString("kind", "tls")
      } catch (e: Throwable) {
        // UnknownHostException, ConnectException, SocketTimeout, or any other failure.
        out.putString("kind", "network")
      }
      promise.resolve(out)
    }
  }
}
