package me.quanebex.colorprism2.photo.core

/**
 * The parts of a ContentResolver that metadata resolution reads: the type and the display name
 * of one source URI.
 */
internal interface AndroidMetadataSource {
    fun parse(sourceUri: String): AndroidMetadataUri

    fun getType(uri: AndroidMetadataUri): String?

    fun query(uri: AndroidMetadataUri): AndroidMetadataCursor?
}
