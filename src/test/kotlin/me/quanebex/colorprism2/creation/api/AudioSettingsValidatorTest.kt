/*
 * Checks AudioSettingsValidator against one valid request and variants of it that each change one
 * field. The fixtures hold one scene whose kept source is a ready 8 000 ms video with audio, and
 * one licensed track built with 60 000. The request keeps that scene's audio, plays 0–30 000 ms of
 * the track with automatic ducking and uses the FAIL_OUTPUT policy. Each rejection copies that
 * request with one change and compares the whole set of issue codes.
 */
package me.quanebex.colorprism2.creation.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AudioSettingsValidatorTest {
    private val scene = SceneId("s1")
    private val keepableVideo = AudioSceneSource(
        sceneId = scene,
        sourceMode = SceneSourceMode.KEEP_ORIGINAL,
        generationMode = SceneGenerationMode.NONE,
        primaryAssetCount = 1,
        mediaType = ProjectAssetMediaType.VIDEO,
        ingestStatus = ProjectAssetIngestStatus.READY,
        hasAudio = true,
        durationMillis = 8_000,
        sourceInMillis = 0,
        sourceOutMillis = 8_000,
    )
    private val track = BgmTrack(BgmId("b1"), "Calm", BgmSource.LICENSED_CATALOG, "licensed_catalog", "lic-1", 60_000, true)
    private val bgm = BgmSettingRequest(
        id = track.id,
        source = BgmSourceRequest.LICENSED_CATALOG,
        licenseRef = "lic-1",
        gainDb = -6.0,
        loopMode = BgmLoopModeRequest.NONE,
        trimInMillis = 0,
        trimOutMillis = 30_000,
        fadeInMillis = 1_000,
        fadeOutMillis = 1_000,
    )
    private val good = AudioSettingsRequest(
        originalAudio = listOf(OriginalAudioSettingRequest(scene, OriginalAudioModeRequest.KEEP, 0.0)),
        bgm = bgm,
        ducking = AudioDuckingRequest.Automatic(targetGainDb = -12.0, attackMillis = 100, releaseMillis = 500),
        failurePolicy = AudioFailurePolicyRequest.FAIL_OUTPUT,
    )

    /**
     * Keeps only the distinct issue codes, so a rule reported twice counts once and order does not
     * matter; sources default to the single keepable video.
     */
    private fun codes(settings: AudioSettingsRequest, sources: List<AudioSceneSource> = listOf(keepableVideo)) =
        AudioSettingsValidator.validate(settings, sources, listOf(track)).issues.map { it.code }.toSet()

    @Test
    fun acceptsDefaultsAndLicensedBgmWithDuckingOverAKeptScene() {
        // The default output request must pass even with no scenes and no tracks to check against.
        assertTrue(AudioSettingsValidator.validate(OutputSettingsDefaults.defaultRequest().audio, emptyList(), emptyList()).isValid)
        assertTrue(AudioSettingsValidator.validate(good, listOf(keepableVideo), listOf(track)).isValid)
    }

    @Test
    fun rejectsWhatEachRuleForbids() {
        // Removing the BGM trips two rules at once, because both the FAIL_OUTPUT policy and
        // automatic ducking depend on it.
        assertEquals(setOf(AudioSettingsIssueCode.BGM_REQUIRED_FOR_POLICY, AudioSettingsIssueCode.AUTOMATIC_DUCKING_REQUIRES_BGM_AND_KEEP), codes(good.copy(bgm = null)))
        assertEquals(setOf(AudioSettingsIssueCode.BGM_NOT_LICENSED), codes(good.copy(bgm = bgm.copy(licenseRef = "other"))))
        // A trim end of 90 000 lies past the 60 000 given to the track.
        assertEquals(setOf(AudioSettingsIssueCode.BGM_RANGE_INVALID), codes(good.copy(bgm = bgm.copy(trimOutMillis = 90_000))))
        assertEquals(
            setOf(AudioSettingsIssueCode.KEEP_SOURCE_INVALID, AudioSettingsIssueCode.AUTOMATIC_DUCKING_REQUIRES_BGM_AND_KEEP),
            codes(good, listOf(keepableVideo.copy(hasAudio = false))),
        )
        assertEquals(setOf(AudioSettingsIssueCode.DUPLICATE_SCENE_ID), codes(good.copy(originalAudio = good.originalAudio + good.originalAudio)))
        // Setting a target loudness is enough to report unsupported output levels.
        assertEquals(setOf(AudioSettingsIssueCode.OUTPUT_LEVELS_UNSUPPORTED), codes(good.copy(targetLufs = -14.0)))
    }
}
