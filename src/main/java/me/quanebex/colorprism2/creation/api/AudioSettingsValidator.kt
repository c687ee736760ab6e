/*
 * Checks an audio settings request against the scene sources and the background-music catalog, and
 * returns each problem as a code/field issue. validate runs every check in a fixed order:
 * read-only state, original-audio items, BGM presence and licensing, ducking, then output levels.
 * An earlier failure never stops later checks. Issues go into one list, which validateBgm also
 * fills through the add callback. Scenes whose KEEP request passed the source check are collected
 * for the later automatic-ducking check.
 */
package me.quanebex.colorprism2.creation.api

object AudioSettingsValidator {
    private const val MAX_ORIGINAL_AUDIO_ITEMS = 5
    fun validate(
        settings: AudioSettingsRequest,
        sceneSources: List<AudioSceneSource>,
        catalog: List<BgmTrack>,
    ): AudioSettingsValidation {
        val issues = mutableListOf<AudioSettingsIssue>()
        // Records each code/field pair only once.
        fun add(code: AudioSettingsIssueCode, field: String) {
            if (issues.none { it.code == code && it.field == field }) {
                issues += AudioSettingsIssue(code, field)
            }
        }

        // Unknown ducking also adds its own issue under "ducking.mode", so it yields two entries
        // because the fields differ.
        if (settings.isReadOnly) add(AudioSettingsIssueCode.UNSUPPORTED_AUDIO_SETTINGS, "audio_settings")
        if (settings.originalAudio.size > MAX_ORIGINAL_AUDIO_ITEMS) add(AudioSettingsIssueCode.ORIGINAL_AUDIO_LIMIT_EXCEEDED, "original_audio")
        // One issue per repeated scene id, e.g. scenes A, A, B give a single issue for A.
        settings.originalAudio.groupingBy { it.sceneId }.eachCount().filterValues { it > 1 }.keys.forEach {
            add(AudioSettingsIssueCode.DUPLICATE_SCENE_ID, "original_audio.${it.value}")
        }
        val sources = sceneSources.groupBy { it.sceneId }
        val keptScenes = mutableSetOf<SceneId>()
        settings.originalAudio.forEach { item ->
            if (!item.gainDb.validGain()) add(AudioSettingsIssueCode.ORIGINAL_AUDIO_GAIN_INVALID, "original_audio.${item.sceneId.value}.gain_db")
            if (item.mode == OriginalAudioModeRequest.KEEP) {
                // Zero or several sources sharing the scene id give null, so the KEEP request is
                // rejected.
                val source = sources[item.sceneId]?.singleOrNull()
                if (source?.isEligibleOriginalAudioSource() == true) {
                    keptScenes += item.sceneId
                } else {
                    add(AudioSettingsIssueCode.KEEP_SOURCE_INVALID, "original_audio.${item.sceneId.value}")
                }
            }
        }

        val bgm = settings.bgm
        if (bgm == null) {
            // Without BGM, ducking must be None and the policy must be FAIL_OUTPUT. Otherwise one
            // issue is recorded.
            if (settings.ducking !is AudioDuckingRequest.None || settings.failurePolicy !=
                AudioFailurePolicyRequest.FAIL_OUTPUT
            ) {
                add(AudioSettingsIssueCode.BGM_REQUIRED_FOR_POLICY, "bgm")
            }
        } else {
            validateBgm(bgm, catalog, ::add)
        }
        when (val ducking = settings.ducking) {
            AudioDuckingRequest.None -> Unit
            is AudioDuckingRequest.Automatic -> {
                // Limits are inclusive: target gain -60 to 0 dB, attack 10 to 1000 ms, release 10
                // to 3000 ms.
                if (!ducking.targetGainDb.isFinite() || ducking.targetGainDb !in -60.0..0.0 ||
                    ducking.attackMillis !in 10..1_000 || ducking.releaseMillis !in 10..3_000
                ) {
                    add(AudioSettingsIssueCode.AUTOMATIC_DUCKING_RANGE_INVALID, "ducking")
                }
                // Needs BGM and at least one scene whose KEEP request passed the eligibility
                // check.
                if (bgm == null || keptScenes.isEmpty()) add(
                    AudioSettingsIssueCode.AUTOMATIC_DUCKING_REQUIRES_BGM_AND_KEEP,
                    "ducking",
                )
            }
            is AudioDuckingRequest.Unknown -> add(AudioSettingsIssueCode.UNSUPPORTED_AUDIO_SETTINGS, "ducking.mode")
        }
        // Only exactly -16.0 LUFS and -1.0 dBTP are accepted. Any other value is reported once
        // under "output_levels".
        if (!settings.targetLufs.isFinite() || !settings.truePeakDbtp.isFinite() || settings.targetLufs != -16.0 ||
            settings.truePeakDbtp != -1.0
        ) {
            add(AudioSettingsIssueCode.OUTPUT_LEVELS_UNSUPPORTED, "output_levels")
        }
        return AudioSettingsValidation(issues)
    }

    private fun validateBgm(
        bgm: BgmSettingRequest,
        catalog: List<BgmTrack>,
        add: (AudioSettingsIssueCode, String) -> Unit,
    ) {
        if (bgm.source == BgmSourceRequest.PROJECT_ASSET) {
            add(AudioSettingsIssueCode.UNSUPPORTED_AUDIO_SOURCE, "bgm.source")
        } else {
            // The catalog must hold exactly one selectable entry matching both id and license ref.
            val track = catalog.filter { it.id == bgm.id && it.licenseRef == bgm.licenseRef && it.isSelectable }
            if (track.size != 1) add(AudioSettingsIssueCode.BGM_NOT_LICENSED, "bgm")
        }
        if (!bgm.gainDb.validGain()) add(AudioSettingsIssueCode.BGM_GAIN_INVALID, "bgm.gain_db")
        // Duration is known only when exactly one entry matches. Otherwise the trim end is checked
        // only against the trim start.
        val selectedDuration =
            catalog.singleOrNull { it.id == bgm.id && it.licenseRef == bgm.licenseRef && it.isSelectable }?.durationMillis
        // Each fade must be 0 to 5000 ms and fit the trimmed window, e.g. trim 1000 to 4000 leaves
        // 3000 ms, so a 3500 ms fade fails. All violations collapse into one issue.
        if (bgm.trimInMillis < 0 || bgm.trimOutMillis <= bgm.trimInMillis || (
                selectedDuration != null &&
                    bgm.trimOutMillis > selectedDuration
                ) ||
            bgm.fadeInMillis !in 0..5_000 || bgm.fadeOutMillis !in 0..5_000 ||
            bgm.fadeInMillis > bgm.trimOutMillis - bgm.trimInMillis ||
            bgm.fadeOutMillis > bgm.trimOutMillis - bgm.trimInMillis
        ) {
            add(AudioSettingsIssueCode.BGM_RANGE_INVALID, "bgm")
        }
    }

    /**
     * Example: with duration 10000, source in 2000 and out 10000 passes, while out 10001 fails. A
     * null hasAudio also fails.
     */
    private fun AudioSceneSource.isEligibleOriginalAudioSource(): Boolean {
        val duration = durationMillis
        val sourceIn = sourceInMillis
        val sourceOut = sourceOutMillis
        return sourceMode == SceneSourceMode.KEEP_ORIGINAL && generationMode == SceneGenerationMode.NONE &&
            primaryAssetCount == 1 && mediaType == ProjectAssetMediaType.VIDEO &&
            ingestStatus == ProjectAssetIngestStatus.READY &&
            hasAudio == true &&
            duration != null &&
            duration > 0 &&
            sourceIn != null &&
            sourceIn >= 0 &&
            sourceOut != null &&
            sourceOut > sourceIn &&
            sourceOut <= duration
    }

    /**
     * Accepts finite gains from -60 to +12 dB inclusive.
     */
    private fun Double.validGain() = isFinite() && this in -60.0..12.0
}
