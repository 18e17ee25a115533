package com.cydeno.mykey.autofill

import java.security.MessageDigest

/**
 * SHA-256 of a byte array as a lowercase, colon-free hex string.
 */
object CertDigest {
    /**
     * Each byte becomes two hex digits, so the result is always 64 characters.
     */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
}
