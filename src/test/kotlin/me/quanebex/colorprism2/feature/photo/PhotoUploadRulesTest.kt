/*
 * Drives the photo screen's view model against an in-memory selection and a proxy library, then
 * checks which upload error startCreation leaves in uploadUiState at each step. The proxy answers
 * both selection calls with the one shared MemorySelection. The test therefore changes the assets
 * the view model sees by writing that selection's state flow directly. Work the view model
 * launches goes to an unconfined scope that is cancelled after each test.
 */
package me.quanebex.colorprism2.feature.photo

import androidx.lifecycle.SavedStateHandle
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.photo.api.LocalAsset
import me.quanebex.colorprism2.photo.api.LocalAssetId
import me.quanebex.colorprism2.photo.api.LocalAssetImportState
import me.quanebex.colorprism2.photo.api.PhotoLibrary
import me.quanebex.colorprism2.photo.api.PhotoSelection
import me.quanebex.colorprism2.photo.api.PhotoSelectionId
import me.quanebex.colorprism2.photo.api.PhotoSelectionState
import me.quanebex.colorprism2.photo.api.ReadyLocalAssetCopy
import me.quanebex.colorprism2.photo.api.SelectedMediaKind
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Why the photo screen refuses to start an upload: no consent, media not ready, a template route
 * without a template, or the upload service refusing. The selection is an in-memory one.
 */
class PhotoUploadRulesTest {
    /**
     * Every mutating call does nothing and both readers return null, so the state flow the test
     * sets by hand is all the view model can observe.
     */
    private class MemorySelection(override val id: PhotoSelectionId) : PhotoSelection {
        override val state = MutableStateFlow(PhotoSelectionState())
        override suspend fun add(sources: List<String>) = Unit
        override suspend fun retry(localAssetId: LocalAssetId) = Unit
        override suspend fun remove(localAssetId: LocalAssetId) = Unit
        override suspend fun reselect(localAssetId: LocalAssetId, sourceUri: String) = Unit
        override suspend fun recover() = Unit
        override suspend fun loadThumbnail(localAssetId: LocalAssetId, maxEdgePx: Int): ByteArray? = null
        override suspend fun openReadyCopy(localAssetId: LocalAssetId): ReadyLocalAssetCopy? = null
    }

    private val selection = MemorySelection(PhotoSelectionId("sel-1"))
    // Only the selection calls of the library are used by the photo screen's view model.
    private val library = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PhotoLibrary::class.java)) { _, method, _ ->
        when (method.name) {
            "createSelection", "openSelection" -> selection
            else -> error("unexpected call ${method.name}")
        }
    } as PhotoLibrary
    /**
     * Unconfined runs each launched coroutine in the caller's thread up to its first suspension,
     * and SupervisorJob keeps one failing child from cancelling the rest; the assertions read the
     * upload state straight after each call.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)

    @After
    fun stop() = scope.cancel()

    /**
     * Builds the one asset the tests use, varying only its import state.
     */
    private fun asset(state: LocalAssetImportState) =
        LocalAsset(LocalAssetId("a1"), 1, "IMG_1.jpg", SelectedMediaKind.IMAGE, state, sha256 = "sha1")

    @Test
    fun uploadIsRefusedUntilConsentAndReadyMediaThenByTheService() = runBlocking {
        val saved = SavedStateHandle()
        val viewModel = PhotoSelectionViewModel(library, saved, testScope = scope)
        // The view model keeps the id of the selection the library hands it under selectionId in
        // the saved state.
        assertEquals("sel-1", saved.get<String>("selectionId"))
        // COPYING is an import that has not finished, so the asset is not yet ready.
        selection.state.value = PhotoSelectionState(localAssets = listOf(asset(LocalAssetImportState.COPYING)))

        // Consent is checked first: with no consent and an unready asset, the error is
        // CONSENT_REQUIRED, not MEDIA_NOT_READY.
        viewModel.startCreation()
        assertEquals(PhotoUploadError.CONSENT_REQUIRED, viewModel.uploadUiState.value.error)
        // Granting consent clears the earlier error before any new start.
        viewModel.setCloudProcessingConsent(true)
        assertEquals(null, viewModel.uploadUiState.value.error)
        viewModel.startCreation()
        assertEquals(PhotoUploadError.MEDIA_NOT_READY, viewModel.uploadUiState.value.error)
        // Ready media goes to the upload service; without one bound, the start is rejected.
        selection.state.value = PhotoSelectionState(localAssets = listOf(asset(LocalAssetImportState.READY)))
        viewModel.startCreation()
        assertEquals(PhotoUploadError.REJECTED, viewModel.uploadUiState.value.error)
        // A rejected start leaves the screen out of its submitting state.
        assertEquals(false, viewModel.uploadUiState.value.isSubmitting)
    }

    @Test
    fun aTemplateRouteWithoutATemplateIsRefused() = runBlocking {
        // A templateId entry in the saved state puts the view model on the template route; JUnit
        // builds a fresh test instance per method, so this selection holds no assets.
        val viewModel = PhotoSelectionViewModel(library, SavedStateHandle(mapOf("templateId" to "")), testScope = scope)
        viewModel.setCloudProcessingConsent(true)
        viewModel.startCreation()
        assertEquals(PhotoUploadError.INVALID_TEMPLATE_ID, viewModel.uploadUiState.value.error)
    }
}
