/*
 * The sealed box behind the key handoff: the requester makes an ephemeral P-256 key pair and hands
 * out its public key; the approver seals a grant to it with a fresh ephemeral key of its own
 * (ECDH, HKDF-SHA256 with the request id in its info, AES-256-GCM with the request id as
 * associated data), so a box opens only with the requester's private key and the same request id.
 * Keys are X.509 (SubjectPublicKeyInfo) bytes, every field standard Base64.
 */
package com.melronor.android.player

import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object MediaServerHandoffCrypto {
    private const val INFO_PREFIX = "melronor-handoff-v1:"
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128

    /** What [seal] hands back: the approver's ephemeral public key, the GCM nonce and the sealed text. */
    class Sealed(val approverPublicKey: String, val iv: String, val ciphertext: String)

    private val random = SecureRandom()

    fun newKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    fun publicKeyB64(pair: KeyPair): String = b64(pair.public.encoded)

    fun seal(requesterPublicKey: String, requestId: String, plaintext: String): Sealed {
        val ephemeral = newKeyPair()
        val key = boxKey(ephemeral.private, publicKey(requesterPublicKey), ephemeral.public.encoded, requestId)
        val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
        val sealed = cipher(Cipher.ENCRYPT_MODE, key, iv, requestId).doFinal(plaintext.toByteArray(Charsets.UTF_8))
        return Sealed(b64(ephemeral.public.encoded), b64(iv), b64(sealed))
    }

    /** Opens a box made by [seal]; throws when the key, the request id or any byte doesn't match. */
    fun open(key: PrivateKey, approverPublicKey: String, requestId: String, iv: String, ciphertext: String): String {
        val approverBytes = unb64(approverPublicKey)
        val aes = boxKey(key, publicKey(approverPublicKey), approverBytes, requestId)
        val plain = cipher(Cipher.DECRYPT_MODE, aes, unb64(iv), requestId).doFinal(unb64(ciphertext))
        return String(plain, Charsets.UTF_8)
    }

    /** ECDH secret → HKDF-SHA256 (salt: the approver's public key, info: prefix + request id) → AES-256 key. */
    private fun boxKey(own: PrivateKey, peer: PublicKey, approverKey: ByteArray, requestId: String): SecretKeySpec {
        val shared = KeyAgreement.getInstance("ECDH").run {
            init(own)
            doPhase(peer, true)
            generateSecret()
        }
        val prk = hmac(approverKey, shared)
        val okm = hmac(prk, (INFO_PREFIX + requestId).toByteArray(Charsets.UTF_8) + byteArrayOf(1))
        return SecretKeySpec(okm, "AES")
    }

    private fun cipher(mode: Int, key: SecretKeySpec, iv: ByteArray, requestId: String): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, key, GCMParameterSpec(TAG_BITS, iv))
            updateAAD(requestId.toByteArray(Charsets.UTF_8))
        }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data)
        }

    private fun publicKey(b64: String): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(unb64(b64)))

    private fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun unb64(s: String): ByteArray = Base64.decode(s, Base64.NO_WRAP)
}
