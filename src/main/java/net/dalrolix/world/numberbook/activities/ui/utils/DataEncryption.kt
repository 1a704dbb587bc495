/*
 * Encrypts and decrypts text with AES in CBC mode, using one key and one IV held in the object.
 * Only text made with that same pair decrypts.
 */
package net.dalrolix.world.numberbook.activities.ui.utils

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The request and reply encoding shared with the server: AES/CBC with PKCS5 padding, carried as
 * Base64 text.
 */
object DataEncryption {
    private val key = SecretKeySpec("kwaitcallerkey16".toByteArray(Charsets.UTF_8), "AES")
    private val iv = IvParameterSpec("kwaitcallerivec1".toByteArray(Charsets.UTF_8))

    @JvmStatic
    fun encrypt(text: String): String {
        // Each call gets its own Cipher, because a Cipher holds state between init and doFinal and
        // is not thread-safe.
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key, iv)
        // NO_WRAP writes no line breaks. decrypt decodes with DEFAULT, which also accepts wrapped
        // text.
        return Base64.encodeToString(cipher.doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    @JvmStatic
    fun decrypt(text: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, key, iv)
        // Bad Base64 makes decode throw, and a wrong key or bad padding makes doFinal throw,
        // rather than returning text.
        return String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), Charsets.UTF_8)
    }
}
