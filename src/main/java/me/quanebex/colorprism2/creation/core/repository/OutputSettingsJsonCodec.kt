/*
 * Converts output settings between OutputSettingsRequest and a JSON object for storage. Missing or
 * null fields get defaults, and unrecognised keys or enum strings become read-only markers instead
 * of failing the decode. decodeInternal reads unknown top-level keys, then persisted markers, then
 * output_spec, then audio; decodeSpec and decodeAudio all append to one shared mutable marker
 * list, and decodeAudio also keeps its own list for the audio request. encode writes both marker
 * lists into a single read_only_markers array, so after a round trip they come back on the
 * top-level request. Wrong JSON shapes, empty required strings and non-numeric numbers throw
 * instead.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import me.quanebex.colorprism2.creation.api.AudioDuckingRequest
import me.quanebex.colorprism2.creation.api.AudioFailurePolicyRequest
import me.quanebex.colorprism2.creation.api.AudioSettingReadOnlyMarker
import me.quanebex.colorprism2.creation.api.AudioSettingsRequest
import me.quanebex.colorprism2.creation.api.BgmId
import me.quanebex.colorprism2.creation.api.BgmLoopModeRequest
import me.quanebex.colorprism2.creation.api.BgmSettingRequest
import me.quanebex.colorprism2.creation.api.BgmSourceRequest
import me.quanebex.colorprism2.creation.api.OriginalAudioModeRequest
import me.quanebex.colorprism2.creation.api.OriginalAudioSettingRequest
import me.quanebex.colorprism2.creation.api.OutputSettingsDefaults
import me.quanebex.colorprism2.creation.api.OutputSettingsRequest
import me.quanebex.colorprism2.creation.api.OutputSpecRequest
import me.quanebex.colorprism2.creation.api.SceneId

/**
 * Persistence codec for opaque output settings. Unknown field names and unsupported enum values are not rejected;
 * they are converted into path/raw value read-only markers.
 */
internal object OutputSettingsJsonCodec {
    /**
     * Any RuntimeException is rewrapped, including the IllegalArgumentException that jsonObject
     * throws for a non-object element, so callers see one exception type with the original as
     * cause.
     */
    fun decode(element: JsonElement?): OutputSettingsRequest = try {
        decodeInternal(element)
    } catch (cause: RuntimeException) {
        throw IllegalArgumentException("Invalid output settings snapshot", cause)
    }

    fun encode(settings: OutputSettingsRequest): JsonObject {
        // decodeAudio puts each audio marker in both lists, so without distinct every such marker
        // would be written twice.
        val markers = (settings.readOnlyMarkers + settings.audio.readOnlyMarkers).distinct()
        return buildJsonObject {
            // The array is left out when there are no markers, and decodeInternal treats a missing
            // key as having no persisted markers.
            if (markers.isNotEmpty()) {
                putJsonArray("read_only_markers") {
                    markers.forEach { marker ->
                        add(
                            buildJsonObject {
                                put("path", marker.path)
                                put("raw_value", marker.rawValue)
                            }
                        )
                    }
                }
            }
            putJsonObject("output_spec") {
                put("container", settings.outputSpec.container)
                put("aspect_ratio", settings.outputSpec.aspectRatio)
                put("width", settings.outputSpec.width)
                put("height", settings.outputSpec.height)
                put("fps", settings.outputSpec.fps)
                put("video_codec", settings.outputSpec.videoCodec)
                put("audio_codec", settings.outputSpec.audioCodec)
            }
            putJsonObject("audio") {
                putJsonArray("original_audio") {
                    settings.audio.originalAudio.forEach { original ->
                        add(
                            buildJsonObject {
                                put("scene_id", original.sceneId.value)
                                // Lowercased enum names are the strings decodeAudio accepts, e.g.
                                // KEEP becomes "keep" and LOOP_TO_END becomes "loop_to_end".
                                put("original_audio_mode", original.mode.name.lowercase())
                                put("gain_db", original.gainDb)
                            }
                        )
                    }
                }
                val bgm = settings.audio.bgm
                if (bgm == null) {
                    // An explicit null is written for no BGM, and decodeAudio treats a null bgm
                    // the same as an absent one.
                    put("bgm", JsonNull)
                } else {
                    putJsonObject("bgm") {
                        put("bgm_id", bgm.id.value)
                        put("source", bgm.source.name.lowercase())
                        put("license_ref", bgm.licenseRef)
                        put("gain_db", bgm.gainDb)
                        put("loop_mode", bgm.loopMode.name.lowercase())
                        put("trim_in_ms", bgm.trimInMillis)
                        put("trim_out_ms", bgm.trimOutMillis)
                        put("fade_in_ms", bgm.fadeInMillis)
                        put("fade_out_ms", bgm.fadeOutMillis)
                    }
                }
                putJsonObject("ducking") {
                    // Unknown writes back its raw mode, so the next decode takes the else branch
                    // again and rebuilds the same Unknown value and its marker.
                    when (val ducking = settings.audio.ducking) {
                        AudioDuckingRequest.None -> put("mode", "none")
                        is AudioDuckingRequest.Automatic -> {
                            put("mode", "automatic")
                            put("target_gain_db", ducking.targetGainDb)
                            put("attack_ms", ducking.attackMillis)
                            put("release_ms", ducking.releaseMillis)
                        }
                        is AudioDuckingRequest.Unknown -> put("mode", ducking.rawMode)
                    }
                }
                put("failure_policy", settings.audio.failurePolicy.name.lowercase())
                put("target_lufs", settings.audio.targetLufs)
                put("true_peak_dbtp", settings.audio.truePeakDbtp)
            }
        }
    }

    /**
     * Null arguments are left out, so with both null the root is empty and decodeInternal returns
     * the default request. A JsonNull argument is stored as JsonNull, which decodeInternal treats
     * as absent.
     */
    fun decodeSnapshot(audioSettings: JsonElement?, outputSpec: JsonElement?): OutputSettingsRequest = decode(
        buildJsonObject {
            audioSettings?.let { put("audio", it) }
            outputSpec?.let { put("output_spec", it) }
        }
    )

    private fun decodeInternal(element: JsonElement?): OutputSettingsRequest {
        // Null input and an empty object both return the full default request, with no markers at
        // all.
        if (element == null || element == JsonNull) return OutputSettingsDefaults.defaultRequest()
        val root = element.jsonObject
        if (root.isEmpty()) return OutputSettingsDefaults.defaultRequest()
        // Every top-level key except the three known ones is kept with its key as path and its
        // JSON text as raw value, e.g. {"foo": 1} gives path "foo" and raw value "1".
        val topMarkers = root.keys.filterNot { it in setOf("output_spec", "audio", "read_only_markers") }.map { marker(it, root.getValue(it)) }.toMutableList()
        root["read_only_markers"]?.let { decodePersistedMarkers(it, topMarkers) }
        val specElement = root["output_spec"]?.takeIf { it != JsonNull }
        // An absent or null output_spec falls back to the OutputSpecRequest constructor defaults,
        // and no spec markers are added.
        val spec = specElement?.let { decodeSpec(it, topMarkers) } ?: OutputSpecRequest()
        val audioElement = root["audio"]?.takeIf { it != JsonNull }
        // A non-object audio value makes jsonObject throw. An absent or null value takes the audio
        // part of the default request.
        val audioRequest = audioElement?.let { decodeAudio(it.jsonObject, topMarkers) } ?: OutputSettingsDefaults.defaultRequest().audio
        return OutputSettingsRequest(
            audio = audioRequest,
            outputSpec = spec,
            readOnlyMarkers = topMarkers.distinct()
        )
    }

    private fun decodeSpec(element: JsonElement, markers: MutableList<AudioSettingReadOnlyMarker>): OutputSpecRequest {
        val obj = element.jsonObject
        // Unknown spec keys get the "output_spec." prefix, e.g. "bitrate" becomes path
        // "output_spec.bitrate".
        obj.keys.filterNot { it in setOf("container", "aspect_ratio", "width", "height", "fps", "video_codec", "audio_codec") }.forEach { markers += marker("output_spec.$it", obj.getValue(it)) }
        val container = stringOrDefault(obj, "container", "mp4")
        val aspectRatio = stringOrDefault(obj, "aspect_ratio", "9:16")
        val width = intOrDefault(obj, "width", 1080)
        val height = intOrDefault(obj, "height", 1920)
        val fps = intOrDefault(obj, "fps", 30)
        val videoCodec = stringOrDefault(obj, "video_codec", "h264")
        val audioCodec = stringOrDefault(obj, "audio_codec", "aac")
        // Values that differ from these fixed ones are still kept in the result, and each one also
        // gets a marker. For example, fps 60 is returned as 60, with a marker at output_spec.fps
        // and raw value "60". String values are stored as JSON text, so container "mov" gives a
        // raw value that includes the quotes.
        if (container != "mp4") markers += marker("output_spec.container", JsonPrimitive(container))
        if (aspectRatio != "9:16") markers += marker("output_spec.aspect_ratio", JsonPrimitive(aspectRatio))
        if (width != 1080) markers += marker("output_spec.width", JsonPrimitive(width))
        if (height != 1920) markers += marker("output_spec.height", JsonPrimitive(height))
        if (fps != 30) markers += marker("output_spec.fps", JsonPrimitive(fps))
        if (videoCodec != "h264") markers += marker("output_spec.video_codec", JsonPrimitive(videoCodec))
        if (audioCodec != "aac") markers += marker("output_spec.audio_codec", JsonPrimitive(audioCodec))
        return OutputSpecRequest(container, aspectRatio, width, height, fps, videoCodec, audioCodec)
    }

    private fun decodeAudio(root: JsonObject, markers: MutableList<AudioSettingReadOnlyMarker>): AudioSettingsRequest {
        // Collects only the markers found under audio, so the audio request can carry its own list
        // separately from the caller's list.
        val audioMarkers = mutableListOf<AudioSettingReadOnlyMarker>()

        // Audio markers are kept on the audio request and also reported to the caller's list.
        fun addAudioMarker(marker: AudioSettingReadOnlyMarker) {
            audioMarkers += marker
            markers += marker
        }

        // Unknown audio keys are given the "audio." prefix.
        root.keys.filterNot { it in setOf("original_audio", "bgm", "ducking", "failure_policy", "target_lufs", "true_peak_dbtp") }.forEach { addAudioMarker(marker("audio.$it", root.getValue(it))) }
        val originalArray = root["original_audio"]
        // An explicit null here is not a JsonArray and throws. Only a missing key gives an empty
        // list.
        if (originalArray != null && originalArray !is JsonArray) throw IllegalArgumentException("original_audio must be an array")
        // The array index is part of each path, e.g. an unknown mode "duck" in the third entry
        // gives path audio.original_audio[2].original_audio_mode, raw value "duck", and the mode
        // falls back to MUTE.
        val original = (originalArray as? JsonArray).orEmpty().mapIndexed { index, item ->
            val obj = item.jsonObject
            // The mode is read before the unknown-key scan, so an entry's mode marker comes before
            // its unknown-key markers. A missing or empty mode throws.
            val mode = requiredString(obj, "original_audio_mode").let { raw ->
                when (raw) {
                    "keep" -> OriginalAudioModeRequest.KEEP
                    "mute" -> OriginalAudioModeRequest.MUTE
                    else -> {
                        addAudioMarker(stringMarker("audio.original_audio[$index].original_audio_mode", raw))
                        OriginalAudioModeRequest.MUTE
                    }
                }
            }
            obj.keys.filterNot { it in setOf("scene_id", "original_audio_mode", "gain_db") }.forEach { addAudioMarker(marker("audio.original_audio[$index].$it", obj.getValue(it))) }
            OriginalAudioSettingRequest(
                sceneId = SceneId(requiredString(obj, "scene_id")),
                mode = mode,
                gainDb = doubleOrDefault(obj, "gain_db", 0.0)
            )
        }
        // An absent or null bgm yields no BGM. Any other value that is not an object makes
        // jsonObject throw.
        val bgmElement = root["bgm"]?.takeIf { it != JsonNull }
        val bgm = bgmElement?.let {
            val obj = it.jsonObject
            obj.keys.filterNot { key -> key in setOf("bgm_id", "source", "license_ref", "gain_db", "loop_mode", "trim_in_ms", "trim_out_ms", "fade_in_ms", "fade_out_ms") }
                .forEach { key -> addAudioMarker(marker("audio.bgm.$key", obj.getValue(key))) }
            // An unknown source falls back to LICENSED_CATALOG and an unknown loop mode falls back
            // to NONE. Each fallback records a marker holding the bare raw text, while a missing
            // bgm_id, source, license_ref or loop_mode throws.
            BgmSettingRequest(
                id = BgmId(requiredString(obj, "bgm_id")),
                source = requiredString(obj, "source").let { raw ->
                    when (raw) {
                        "licensed_catalog" -> BgmSourceRequest.LICENSED_CATALOG
                        "project_asset" -> BgmSourceRequest.PROJECT_ASSET
                        else -> {
                            addAudioMarker(stringMarker("audio.bgm.source", raw))
                            BgmSourceRequest.LICENSED_CATALOG
                        }
                    }
                },
                licenseRef = requiredString(obj, "license_ref"),
                gainDb = doubleOrDefault(obj, "gain_db", 0.0),
                loopMode = requiredString(obj, "loop_mode").let { raw ->
                    when (raw) {
                        "none" -> BgmLoopModeRequest.NONE
                        "loop_to_end" -> BgmLoopModeRequest.LOOP_TO_END
                        else -> {
                            addAudioMarker(stringMarker("audio.bgm.loop_mode", raw))
                            BgmLoopModeRequest.NONE
                        }
                    }
                },
                trimInMillis = longOrDefault(obj, "trim_in_ms", 0),
                trimOutMillis = longOrDefault(obj, "trim_out_ms", 1),
                fadeInMillis = longOrDefault(obj, "fade_in_ms", 0),
                fadeOutMillis = longOrDefault(obj, "fade_out_ms", 0)
            )
        }
        // root["ducking"] returns JsonNull for an explicit null, and JsonNull is not a JsonObject,
        // so a null ducking throws. Only an absent key counts as no ducking.
        val ducking = root["ducking"]?.let { (it as? JsonObject) ?: throw IllegalArgumentException("ducking must be an object") }
        val duckingMode = ducking?.let { stringOrNull(it, "mode") }
        val decodedDucking = when {
            // A missing object, a missing or null mode, and the string "none" all give None, e.g.
            // {"mode": null} decodes to None.
            ducking == null || duckingMode == null || duckingMode == "none" -> AudioDuckingRequest.None
            duckingMode == "automatic" -> AudioDuckingRequest.Automatic(
                targetGainDb = doubleOrDefault(ducking, "target_gain_db", -18.0),
                attackMillis = longOrDefault(ducking, "attack_ms", 100),
                releaseMillis = longOrDefault(ducking, "release_ms", 300)
            )
            else -> {
                // Reading the mode again with requiredString makes an empty mode "" throw "Missing
                // mode" rather than become an Unknown value.
                val rawMode = requiredString(ducking, "mode")
                addAudioMarker(stringMarker("audio.ducking.mode", rawMode))
                AudioDuckingRequest.Unknown(rawMode)
            }
        }
        // An absent policy gives FAIL_OUTPUT. An unknown one also gives FAIL_OUTPUT, but records a
        // marker with its raw text.
        val failurePolicy = stringOrDefault(root, "failure_policy", "fail_output").let { raw ->
            when (raw) {
                "fail_output" -> AudioFailurePolicyRequest.FAIL_OUTPUT
                "drop_optional_bgm" -> AudioFailurePolicyRequest.DROP_OPTIONAL_BGM
                else -> {
                    addAudioMarker(stringMarker("audio.failure_policy", raw))
                    AudioFailurePolicyRequest.FAIL_OUTPUT
                }
            }
        }
        // readOnlyMarkers holds only the audio markers. The same markers were already added to the
        // caller's list through addAudioMarker.
        return AudioSettingsRequest(
            originalAudio = original,
            bgm = bgm,
            ducking = decodedDucking,
            failurePolicy = failurePolicy,
            targetLufs = doubleOrDefault(root, "target_lufs", -16.0),
            truePeakDbtp = doubleOrDefault(root, "true_peak_dbtp", -1.0),
            readOnlyMarkers = audioMarkers.distinct()
        )
    }

    /**
     * An absent value, a null value and an empty string all throw the same "Missing" message.
     */
    private fun requiredString(obj: JsonObject, name: String): String = stringOrNull(obj, name)?.takeIf { it.isNotEmpty() } ?: throw IllegalArgumentException("Missing $name")

    /**
     * Absent or null returns null, while a number, boolean, object or array throws; only a JSON
     * string passes.
     */
    private fun stringOrNull(obj: JsonObject, name: String): String? {
        val value = obj[name]?.takeIf { it != JsonNull } ?: return null
        val primitive = value as? JsonPrimitive ?: throw IllegalArgumentException("$name must be a string")
        if (!primitive.isString) throw IllegalArgumentException("$name must be a string")
        return primitive.contentOrNull
    }

    private fun stringOrDefault(obj: JsonObject, name: String, default: String): String = stringOrNull(obj, name) ?: default

    /**
     * Quoted numbers are rejected even when numeric, e.g. "30" throws. Fractions such as 30.5,
     * values outside the Int range and booleans also fail intOrNull and throw.
     */
    private fun intOrDefault(obj: JsonObject, name: String, default: Int): Int {
        val value = obj[name]?.takeIf { it != JsonNull } ?: return default
        val primitive = value as? JsonPrimitive ?: throw IllegalArgumentException("$name must be an integer")
        if (primitive.isString) throw IllegalArgumentException("$name must be an integer")
        return primitive.intOrNull ?: throw IllegalArgumentException("$name must be an integer")
    }

    /**
     * Follows the same rules as intOrDefault, but the result has Long range.
     */
    private fun longOrDefault(obj: JsonObject, name: String, default: Long): Long {
        val value = obj[name]?.takeIf { it != JsonNull } ?: return default
        val primitive = value as? JsonPrimitive ?: throw IllegalArgumentException("$name must be an integer")
        if (primitive.isString) throw IllegalArgumentException("$name must be an integer")
        return primitive.longOrNull ?: throw IllegalArgumentException("$name must be an integer")
    }

    /**
     * Integers such as 5 are accepted and read as 5.0, but quoted numbers still throw.
     */
    private fun doubleOrDefault(obj: JsonObject, name: String, default: Double): Double {
        val value = obj[name]?.takeIf { it != JsonNull } ?: return default
        val primitive = value as? JsonPrimitive ?: throw IllegalArgumentException("$name must be a number")
        if (primitive.isString) throw IllegalArgumentException("$name must be a number")
        return primitive.doubleOrNull ?: throw IllegalArgumentException("$name must be a number")
    }

    /**
     * The raw value is the element's JSON text, so a string keeps its quotes and an object keeps
     * its braces.
     */
    private fun marker(path: String, value: JsonElement): AudioSettingReadOnlyMarker = AudioSettingReadOnlyMarker(path = path, rawValue = value.toString())

    /**
     * Stores the text as is, without JSON quotes, unlike marker.
     */
    private fun stringMarker(path: String, value: String): AudioSettingReadOnlyMarker = AudioSettingReadOnlyMarker(path = path, rawValue = value)

    /**
     * Persisted markers are appended after the unknown top-level keys and before any spec or audio
     * markers, and their paths are not checked against known keys.
     */
    private fun decodePersistedMarkers(element: JsonElement, markers: MutableList<AudioSettingReadOnlyMarker>) {
        // Each entry must be an object with a non-empty path string and a raw_value string, which
        // may be empty. Anything else fails the whole decode.
        val array = element as? JsonArray ?: throw IllegalArgumentException("read_only_markers must be an array")
        // An entry that is not an object makes jsonObject throw, and decode rewraps that
        // exception.
        array.forEach { marker ->
            val obj = marker.jsonObject
            markers += AudioSettingReadOnlyMarker(
                path = requiredString(obj, "path"),
                rawValue = stringOrNull(obj, "raw_value") ?: throw IllegalArgumentException("Missing raw_value")
            )
        }
    }
}
