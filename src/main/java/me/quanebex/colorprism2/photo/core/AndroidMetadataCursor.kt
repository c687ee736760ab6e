package me.quanebex.colorprism2.photo.core

import java.io.Closeable

/** The query result for one source URI; the caller closes it. */
internal interface AndroidMetadataCursor : Closeable {
    fun readDisplayName(): String?

    override fun close()
}
