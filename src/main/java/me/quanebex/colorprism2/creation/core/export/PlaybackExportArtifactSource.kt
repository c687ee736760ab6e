package me.quanebex.colorprism2.creation.core.export

import java.security.MessageDigest

/**
 * Masking stops sign extension, so byte -1 gives "ff", not a longer string.
 */
internal fun MessageDigest.hexDigest(): String = digest().joinToString(separator = "") { byte ->
    "%02x".format(byte.toInt() and 0xff)
}
