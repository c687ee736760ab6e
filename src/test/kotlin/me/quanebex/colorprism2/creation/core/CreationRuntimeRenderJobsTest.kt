/*
 * Covers the runtime paths that move media: photo uploads, shot previews, full generation,
 * notifications, playback and export to the device. The class replaces the harness's photo library
 * with an Android one on its own IO scope. StubMediaStoreProvider serves MediaStore, and
 * StubImageDecoderShadow replaces image decoding. Every wait on server-side progress calls
 * api.pollAll() inside awaitWith on each round, alongside the work the harness runs. Each test
 * begins by creating a project or a photo selection and builds later steps on the ids and
 * revisions these return.
 */
package me.quanebex.colorprism2.creation.core

import android.net.Uri
import android.provider.MediaStore
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import me.quanebex.colorprism2.common.NoopLogger
import me.quanebex.colorprism2.creation.api.AlbumUploadStartRequest
import me.quanebex.colorprism2.creation.api.AlbumUploadStatus
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationAction
import me.quanebex.colorprism2.creation.api.GenerationSubmissionOperationState
import me.quanebex.colorprism2.creation.api.PreviewAdoptionOperationState
import me.quanebex.colorprism2.creation.api.PreviewStatus
import me.quanebex.colorprism2.creation.api.PreviewSubmissionOperationState
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadStartRequest
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadStatus
import me.quanebex.colorprism2.creation.api.ProjectCreationOperationState
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.ProjectOrigin
import me.quanebex.colorprism2.creation.api.ProjectWorkspace
import me.quanebex.colorprism2.creation.api.VersionExportRequest
import me.quanebex.colorprism2.creation.api.VersionExportResult
import me.quanebex.colorprism2.creation.api.creationContext
import me.quanebex.colorprism2.photo.api.PhotoLibrary
import me.quanebex.colorprism2.photo.api.PhotoSelection
import me.quanebex.colorprism2.photo.core.createAndroidPhotoLibrary
import me.quanebex.colorprism2.photo.core.db.PhotoDatabase
import me.quanebex.colorprism2.stubs.graphics.StubImageDecoderShadow
import me.quanebex.colorprism2.stubs.mediastore.StubMediaStoreProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Uploads of the user's photos, shot previews, story-video generation, playback, export to the
 * device and the notifications that record them, through the runtime.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubImageDecoderShadow::class])
class CreationRuntimeRenderJobsTest : CreationRuntimeHarness() {
    /**
     * SupervisorJob keeps one failed child from cancelling the library's other work; the scope is
     * cancelled after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    override val photoLibrary: PhotoLibrary by lazy { createAndroidPhotoLibrary(context, NoopLogger, scope) }

    @Before
    fun registerMediaStore() {
        // Registers the stub provider under MediaStore's authority so media content URIs resolve
        // to it. JUnit runs superclass @Before methods first, so this runs after the runtime is
        // created.
        Robolectric.setupContentProvider(StubMediaStoreProvider::class.java, MediaStore.AUTHORITY)
    }

    @After
    fun closePhotos() {
        // Stops the photo library's coroutines so that none outlive the test.
        scope.cancel()
        PhotoDatabase.create(context).close()
    }

    private fun operationId() = ClientOperationId(UUID.randomUUID().toString())

    /** The user's first stand-in photo, imported into a new selection. */
    private suspend fun selectedPhoto(): PhotoSelection =
        photoLibrary.createSelection().also { it.add(listOf("content://media/external/images/media/1")) }

    private suspend fun createProject(title: String): ProjectId {
        val operation = operationId()
        runtime.repository.submit(CreationAction.CreateProject(title, ProjectOrigin.HOME_IDEA, null, operation)).value()
        return awaitWith {
            runtime.repository.observeProjectCreation(operation).first() as? ProjectCreationOperationState.Created
        }.projectId
    }

    /** The project's storyboard, which the planner writes from a message. */
    private suspend fun planned(projectId: ProjectId, text: String): ProjectWorkspace {
        // The expected revision is the current draft revision, or 0 before any draft exists.
        val revision = runtime.repository.refresh(projectId).value().draft?.revision ?: 0
        val message = operationId()
        runtime.repository.submit(CreationAction.SendMessage(projectId, text, expectedRevision = revision, clientOperationId = message)).value()
        runEnqueuedWork()
        // Waits for the planning event flow to complete within the timeout; the events themselves
        // are not checked here.
        withTimeout(TIMEOUT_MILLIS) { runtime.repository.observePlanningEvents(projectId, message).toList() }
        return awaitWith { runtime.repository.refresh(projectId).value().takeIf { it.draft?.scenes?.isNotEmpty() == true } }
    }

    @Test
    fun albumSelectionIsUploadedIntoACreationSession() = runBlocking<Unit> {
        val selection = selectedPhoto()
        // Consent is confirmed in the request, and the selection's current local assets are what
        // gets uploaded.
        runtime.albumUploadRepository.start(AlbumUploadStartRequest(selection.id, selection.state.value.localAssets, consentConfirmed = true)).value()
        val ready = awaitWith {
            // Each round calls pollAll, then rereads the upload until its status is READY.
            api.pollAll()
            runtime.albumUploadRepository.observe(selection.id).first()?.takeIf { it.status == AlbumUploadStatus.READY }
        }
        // The one selected photo must become exactly one ordered asset in the creation context.
        assertEquals(1, ready.creationContext?.orderedAssetIds?.size)
    }

    @Test
    fun projectPhotoIsUploadedAndItsShotPreviewIsConsentedSubmittedAndAdopted() = runBlocking<Unit> {
        val projectId = createProject("山间徒步")
        val selection = selectedPhoto()
        // The upload is tied to the draft revision current before planning.
        val revision = runtime.repository.refresh(projectId).value().draft?.revision ?: 0
        runtime.projectAssetUploadRepository.start(
            ProjectAssetUploadStartRequest(projectId, revision, selection.id, selection.state.value.localAssets, consentConfirmed = true, clientOperationId = operationId()),
        ).value()
        awaitWith {
            api.pollAll()
            runtime.projectAssetUploadRepository.observe(projectId).first()?.takeIf { it.status == ProjectAssetUploadStatus.READY }
        }

        // Planning runs only after the upload is READY, and the first scene must come back with
        // bindings.
        val draft = planned(projectId, "山顶的日出，云海").draft!!
        val scene = draft.scenes.first()
        assertTrue(scene.bindings.isNotEmpty())
        // The uploaded photo goes to the provider only with consent for the preview.
        val blocked = runtime.previewRepository.requestQuote(projectId.value, scene.id.value, draft.revision).value()
        // Without preview consent the quote cannot be confirmed; its id and asset ids are what the
        // consent grant takes.
        assertFalse(blocked.canConfirm)
        runtime.previewRepository.grantPreviewConsent(projectId.value, blocked.assetIds, blocked.id).value()
        // A fresh quote is requested after the grant, and that quote is confirmable.
        val quote = runtime.previewRepository.requestQuote(projectId.value, scene.id.value, draft.revision).value()
        assertTrue(quote.canConfirm)

        val submit = operationId()
        runtime.repository.submit(CreationAction.SubmitPreview(projectId, quote.id, draft.revision, submit)).value()
        // Submitted carries the preview id, which is then polled until the preview reaches
        // SUCCEEDED.
        val submitted = awaitWith {
            runtime.repository.observePreviewSubmission(submit).first() as? PreviewSubmissionOperationState.Submitted
        }
        val preview = awaitWith {
            api.pollAll()
            runtime.previewRepository.getPreview(submitted.previewId).value().takeIf { it.status == PreviewStatus.SUCCEEDED }
        }
        val adopt = operationId()
        // Adoption is made against the same draft revision that the preview was quoted and
        // submitted for.
        runtime.repository.submit(CreationAction.AdoptPreview(preview.id, draft.revision, adopt)).value()
        val adopted = awaitWith {
            runtime.repository.observePreviewAdoption(adopt).first() as? PreviewAdoptionOperationState.Applied
        }
        val after = runtime.repository.refresh(projectId).value().draft!!
        // The refreshed draft must be at the revision the adoption applied, with the scene's
        // previewAdoptionId set.
        assertEquals(adopted.appliedRevision, after.revision)
        assertTrue(after.scenes.first { it.id == scene.id }.previewAdoptionId != null)
    }

    @Test
    fun generatedVersionIsNotifiedPlayedAndExportedToTheDevice() = runBlocking<Unit> {
        val projectId = createProject("城市夜景")
        val revision = planned(projectId, "夜晚的街道，霓虹灯").draft!!.revision
        // Generation is quoted against the planned revision and must be confirmable with no
        // consent step.
        val quote = runtime.repository.requestGenerationQuote(projectId, revision).value()
        assertTrue(quote.canConfirm)
        val submit = operationId()
        runtime.repository.submit(CreationAction.SubmitGeneration(projectId, quote.id, revision, submit)).value()
        // Only reaching Submitted is awaited; the state object itself is not kept.
        awaitWith {
            runtime.repository.observeLatestGenerationSubmission(projectId).first() as? GenerationSubmissionOperationState.Submitted
        }
        // The first version in the refreshed workspace is taken as the generated one.
        val version = awaitWith {
            api.pollAll()
            runtime.repository.refresh(projectId).value().versions.firstOrNull()
        }

        // The version must have a notification that starts unread; markRead returns the updated
        // item.
        val notification = runtime.notificationRepository.list().value().items.first { it.target.versionId == version.id }
        assertFalse(notification.isRead)
        assertTrue(runtime.notificationRepository.markRead(notification.id).value().isRead)

        val playback = runtime.playbackRepository.createSession(version.id).value()
        // The playback digest must match the version's digest; the playback digest, length and
        // MIME type then describe the export.
        assertEquals(version.sha256, playback.sha256)
        val exported = runtime.versionExportRepository.start(
            VersionExportRequest(version.id, playback.sha256, playback.contentLengthBytes, playback.mimeType),
        )
        // Any result other than Saved fails the test and puts the result in the message.
        val uri = (exported as? VersionExportResult.Saved)?.receipt?.uri ?: throw AssertionError("not saved: $exported")
        // Reading the saved URI back through the content resolver checks that the full advertised
        // length was written.
        val bytes = context.contentResolver.openInputStream(Uri.parse(uri))!!.use { it.readBytes() }
        assertEquals(playback.contentLengthBytes, bytes.size.toLong())
    }
}
