/*
 * Source of the background music track catalogue, returned as one CreationResult-wrapped page.
 */
package me.quanebex.colorprism2.creation.api

interface AudioRepository {
    suspend fun listBgmTracks(): CreationResult<BgmCatalogPage>
}
