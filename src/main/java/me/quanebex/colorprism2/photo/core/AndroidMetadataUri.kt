package me.quanebex.colorprism2.photo.core

/** A parsed source URI, of which resolution only checks the scheme. */
internal interface AndroidMetadataUri {
    val scheme: String?
}
