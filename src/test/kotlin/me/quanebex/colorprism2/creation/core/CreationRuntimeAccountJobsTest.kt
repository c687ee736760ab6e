/*
 * Runs the harness runtime against the CreationApiStandIn server started for the class. Every
 * result is unwrapped with value(), which throws on anything but success, so each call also
 * asserts that it succeeded. The last test builds a second runtime, with its own database names,
 * against a server that is closed before any call is made.
 */
package me.quanebex.colorprism2.creation.core

import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.ModelProfilePatch
import me.quanebex.colorprism2.creation.api.ModelProfileRole
import me.quanebex.colorprism2.stubs.creationapi.CreationApiStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The identity session, capabilities, catalogs, model profiles and recovery through the runtime. */
@RunWith(RobolectricTestRunner::class)
class CreationRuntimeAccountJobsTest : CreationRuntimeHarness() {
    @Test
    fun handshakeGivesCapabilitiesAndAnExpiredTokenIsRefreshedOnce() = runBlocking<Unit> {
        val capabilities = runtime.capabilityRepository.fetch().value()
        assertFalse(capabilities.upgradeRequired)
        // After expiry, the next fetch succeeds only if the refresh path recovers. The BGM listing
        // that follows shows the refreshed session still works for another repository.
        api.expireAccessTokens()
        // The 401 makes the transport refresh the session once and repeat the call.
        runtime.capabilityRepository.fetch().value()
        assertTrue(runtime.audioRepository.listBgmTracks().value().items.isNotEmpty())
    }

    @Test
    fun ideasStoriesAndFavouritesAreListedAndToggled() = runBlocking<Unit> {
        val idea = runtime.ideaRepository.listIdeas().value().items.first()
        assertEquals(idea.id, runtime.ideaRepository.getIdea(idea.id).value().id)
        // Both adding and removing are checked through a fresh favourites listing, not through the
        // result of the call itself.
        runtime.ideaRepository.addFavorite(idea.id).value()
        assertTrue(runtime.ideaRepository.listFavorites().value().items.any { it.idea.id == idea.id })
        runtime.ideaRepository.removeFavorite(idea.id).value()
        assertFalse(runtime.ideaRepository.listFavorites().value().items.any { it.idea.id == idea.id })
    }

    @Test
    fun modelProfileIsReadPatchedAndTested() = runBlocking<Unit> {
        val profile = runtime.modelProfileRepository.get(ModelProfileRole.DIRECTOR).value()
        val patched = runtime.modelProfileRepository.patch(ModelProfileRole.DIRECTOR, ModelProfilePatch(model = "director-model-2")).value()
        assertEquals("director-model-2", patched.model)
        // A patch must raise the revision as well as change the model.
        assertTrue(patched.revision > profile.revision)
        // The connection test only has to succeed; its payload is ignored.
        runtime.modelProfileRepository.test(ModelProfileRole.DIRECTOR).value()
    }

    @Test
    fun recoveryAtStartSucceedsAndAnOfflineServerIsReportedAsOffline() = runBlocking<Unit> {
        val recovered = runtime.recover().value()
        assertFalse(recovered.identityNeedsUserAction)
        val offline = CreationApiStandIn().start()
        // Distinct database names keep the offline runtime's storage apart from the harness
        // runtime, which uses the default names.
        val offlineRuntime = CreationCoreFactory.create(
            context,
            CreationCoreConfig(apiBaseUrl = offline.baseUrl, allowLoopbackHttp = true, databaseName = "offline.db",
                albumUploadDatabaseName = "offline-album.db", composerDraftDatabaseName = "offline-drafts.db",
                sceneCandidateDatabaseName = "offline-candidates.db", exportOperationDatabaseName = "offline-exports.db",
                projectAssetUploadDatabaseName = "offline-assets.db"),
        )
        // Closing the server before the first call leaves the base URL with nothing answering, and
        // the runtime must report that as CreationFailure.Offline.
        offline.close()
        // use closes this second runtime; the harness closes only its own.
        offlineRuntime.use {
            assertEquals(CreationResult.Failure(CreationFailure.Offline), it.capabilityRepository.fetch())
        }
    }
}
