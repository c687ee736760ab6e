/*
 * Converts creative blueprints and director intents to and from kotlinx JSON trees, using
 * snake_case keys on the wire and the api model types in memory. Each public decoder reads its
 * fields through the private required* helpers and builds nested beats, units and assignments with
 * the JsonObject extension mappers. Each public encoder mirrors this with the toJson extensions
 * and writes the same keys, so a decoded value can be encoded back to the same shape. Null and
 * JSON null pass through as null in both directions. Any absent, wrongly typed or out-of-range
 * field throws IllegalArgumentException.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import me.quanebex.colorprism2.creation.api.CreativeBlueprint
import me.quanebex.colorprism2.creation.api.DirectorBeat
import me.quanebex.colorprism2.creation.api.DirectorBeatId
import me.quanebex.colorprism2.creation.api.DirectorIntent
import me.quanebex.colorprism2.creation.api.DirectorShotScale
import me.quanebex.colorprism2.creation.api.OutlineBeat
import me.quanebex.colorprism2.creation.api.OutlineBeatId
import me.quanebex.colorprism2.creation.api.ProjectAssetId
import me.quanebex.colorprism2.creation.api.ReferenceAssignment
import me.quanebex.colorprism2.creation.api.ReferenceSemanticRole
import me.quanebex.colorprism2.creation.api.ScreenplayUnit
import me.quanebex.colorprism2.creation.api.ScreenplayUnitId

internal object CreativeBlueprintJsonCodec {
    /**
     * Returns null for a null or JSON null element and throws if the element is some other
     * non-object. Every field is mandatory, so one absent key fails the whole decode. Nested
     * arrays are mapped in their JSON order, and each entry must be an object or jsonObject
     * throws.
     */
    fun decodeBlueprint(element: JsonElement?): CreativeBlueprint? {
        val json = element.optionalObject() ?: return null
        return CreativeBlueprint(
            schemaVersion = json.requiredInt("schema_version"),
            creativeGoal = json.requiredString("creative_goal"),
            theme = json.requiredString("theme"),
            tone = json.requiredString("tone"),
            narrativeShape = json.requiredString("narrative_shape"),
            targetDurationMillis = json.requiredLong("target_duration_ms"),
            outlineBeats = json.requiredArray("outline_beats").map { it.jsonObject.toOutlineBeat() },
            screenplayUnits = json.requiredArray("screenplay_units").map { it.jsonObject.toScreenplayUnit() },
            globalVisualIntent = json.requiredString("global_visual_intent"),
            globalSoundIntent = json.requiredString("global_sound_intent"),
            continuityBaseline = json.requiredStringMap("continuity_baseline"),
            forbiddenInventions = json.requiredStringList("forbidden_inventions"),
        )
    }

    /**
     * Decodes with the same null handling as decodeBlueprint. The screenplay unit id is only
     * wrapped as it stands and is not checked against any blueprint. Reference assignments and
     * beats keep their array order.
     */
    fun decodeDirectorIntent(element: JsonElement?): DirectorIntent? {
        val json = element.optionalObject() ?: return null
        return DirectorIntent(
            schemaVersion = json.requiredInt("schema_version"),
            screenplayUnitId = ScreenplayUnitId(json.requiredString("screenplay_unit_id")),
            narrativePurpose = json.requiredString("narrative_purpose"),
            directorSummary = json.requiredString("director_summary"),
            spatialIntent = json.requiredString("spatial_intent"),
            continuityIn = json.requiredStringMap("continuity_in"),
            continuityOut = json.requiredStringMap("continuity_out"),
            allowedChanges = json.requiredStringList("allowed_changes"),
            negativeConstraints = json.requiredStringList("negative_constraints"),
            referenceAssignments = json.requiredArray("reference_assignments")
                .map { it.jsonObject.toReferenceAssignment() },
            beats = json.requiredArray("beats").map { it.jsonObject.toDirectorBeat() },
        )
    }

    /**
     * Writes every field unconditionally, including empty lists and maps, so decoding the output
     * never hits a missing key.
     */
    fun encodeBlueprint(value: CreativeBlueprint?): JsonObject? {
        if (value == null) return null
        return buildJsonObject {
            put("schema_version", value.schemaVersion)
            put("creative_goal", value.creativeGoal)
            put("theme", value.theme)
            put("tone", value.tone)
            put("narrative_shape", value.narrativeShape)
            // Written as is, but decoding goes through requiredLong, which needs a value above
            // zero, so a duration of 0 encodes but will not decode.
            put("target_duration_ms", value.targetDurationMillis)
            put("outline_beats", buildJsonArray { value.outlineBeats.forEach { add(it.toJson()) } })
            put("screenplay_units", buildJsonArray { value.screenplayUnits.forEach { add(it.toJson()) } })
            put("global_visual_intent", value.globalVisualIntent)
            put("global_sound_intent", value.globalSoundIntent)
            put("continuity_baseline", value.continuityBaseline.toJson())
            put("forbidden_inventions", value.forbiddenInventions.toJson())
        }
    }

    /**
     * Emits the keys that decodeDirectorIntent reads, with list-valued fields written as arrays of
     * strings and continuity maps as flat string objects.
     */
    fun encodeDirectorIntent(value: DirectorIntent?): JsonObject? {
        if (value == null) return null
        return buildJsonObject {
            put("schema_version", value.schemaVersion)
            put("screenplay_unit_id", value.screenplayUnitId.value)
            put("narrative_purpose", value.narrativePurpose)
            put("director_summary", value.directorSummary)
            put("spatial_intent", value.spatialIntent)
            put("continuity_in", value.continuityIn.toJson())
            put("continuity_out", value.continuityOut.toJson())
            put("allowed_changes", value.allowedChanges.toJson())
            put("negative_constraints", value.negativeConstraints.toJson())
            put(
                "reference_assignments",
                buildJsonArray { value.referenceAssignments.forEach { add(it.toJson()) } },
            )
            put("beats", buildJsonArray { value.beats.forEach { add(it.toJson()) } })
        }
    }

    /**
     * Keeps position as read; neither uniqueness nor order against other beats is checked here.
     */
    private fun JsonObject.toOutlineBeat(): OutlineBeat = OutlineBeat(
        id = OutlineBeatId(requiredString("id")),
        position = requiredInt("position"),
        summary = requiredString("summary"),
        emotionalTarget = requiredString("emotional_target"),
        evidenceIds = requiredStringList("evidence_ids"),
    )

    /**
     * The outline beat id is wrapped without checking that a matching outline beat exists.
     */
    private fun JsonObject.toScreenplayUnit(): ScreenplayUnit = ScreenplayUnit(
        id = ScreenplayUnitId(requiredString("id")),
        outlineBeatId = OutlineBeatId(requiredString("outline_beat_id")),
        locationState = requiredString("location_state"),
        characterState = requiredString("character_state"),
        dramaticAction = requiredString("dramatic_action"),
        transitionIntent = requiredString("transition_intent"),
    )

    /**
     * The role strings are read once and kept twice: mapped to enum values, where unmatched
     * strings become UNKNOWN, and verbatim, so toJson can write the original text back.
     */
    private fun JsonObject.toReferenceAssignment(): ReferenceAssignment {
        val roleStrings = requiredStringList("semantic_roles")
        return ReferenceAssignment(
            assetId = ProjectAssetId(requiredString("asset_id")),
            semanticRoles = roleStrings.map { it.toSemanticRole() },
            rawSemanticRoles = roleStrings,
            evidenceIds = requiredStringList("evidence_ids"),
            notes = requiredString("notes"),
        )
    }

    /**
     * start_ms may be 0 but end_ms must be above 0; no check ties end to start, so an end before
     * the start still decodes.
     */
    private fun JsonObject.toDirectorBeat(): DirectorBeat {
        // The raw wire value is kept so unknown shot scales survive a round trip; a blank raw
        // value falls back to the enum's wire value when encoding.
        val shotScaleWire = requiredString("shot_scale")
        return DirectorBeat(
            id = DirectorBeatId(requiredString("id")),
            startMillis = requiredLongAllowZero("start_ms"),
            endMillis = requiredLong("end_ms"),
            shotScale = shotScaleWire.toShotScale(),
            rawShotScale = shotScaleWire,
            cameraPosition = requiredString("camera_position"),
            composition = requiredString("composition"),
            cameraMotion = requiredString("camera_motion"),
            subjectAction = requiredString("subject_action"),
            performance = requiredString("performance"),
            dialogue = requiredString("dialogue"),
            environmentSound = requiredString("environment_sound"),
            actionSound = requiredString("action_sound"),
            visualEffect = requiredString("visual_effect"),
        )
    }

    private fun OutlineBeat.toJson(): JsonObject = buildJsonObject {
        put("id", id.value)
        put("position", position)
        put("summary", summary)
        put("emotional_target", emotionalTarget)
        put("evidence_ids", evidenceIds.toJson())
    }

    private fun ScreenplayUnit.toJson(): JsonObject = buildJsonObject {
        put("id", id.value)
        put("outline_beat_id", outlineBeatId.value)
        put("location_state", locationState)
        put("character_state", characterState)
        put("dramatic_action", dramaticAction)
        put("transition_intent", transitionIntent)
    }

    private fun ReferenceAssignment.toJson(): JsonObject = buildJsonObject {
        put("asset_id", assetId.value)
        // The raw strings are written only when their count matches the enum list. Example:
        // decoding two strings, one unrecognised, gives two enum roles with UNKNOWN second and two
        // raw strings, so both originals come back. If the roles list is later changed to three
        // entries, each role's wireValue is written instead.
        val rawRoles = rawSemanticRoles.takeIf { it.size == semanticRoles.size }
            ?: semanticRoles.map { it.wireValue }
        put("semantic_roles", rawRoles.toJson())
        put("evidence_ids", evidenceIds.toJson())
        put("notes", notes)
    }

    private fun DirectorBeat.toJson(): JsonObject = buildJsonObject {
        put("id", id.value)
        put("start_ms", startMillis)
        put("end_ms", endMillis)
        // A non-blank raw value takes priority over shotScale, so changing shotScale alone does
        // not change the output while the raw value is still set.
        put("shot_scale", rawShotScale.ifBlank { shotScale.wireValue })
        put("camera_position", cameraPosition)
        put("composition", composition)
        put("camera_motion", cameraMotion)
        put("subject_action", subjectAction)
        put("performance", performance)
        put("dialogue", dialogue)
        put("environment_sound", environmentSound)
        put("action_sound", actionSound)
        put("visual_effect", visualEffect)
    }

    /**
     * Keys are written in the map's iteration order and every value becomes a JSON string.
     */
    private fun Map<String, String>.toJson(): JsonObject = buildJsonObject {
        forEach { (key, value) -> put(key, value) }
    }

    /**
     * Every element becomes a JSON string primitive, matching what requiredStringList accepts.
     */
    private fun List<String>.toJson(): JsonArray = buildJsonArray {
        forEach { add(JsonPrimitive(it)) }
    }

    /**
     * Treats a Kotlin null and JSON null alike as absent. An array or primitive is an error rather
     * than an absent value.
     */
    private fun JsonElement?.optionalObject(): JsonObject? {
        if (this == null || this == JsonNull) return null
        return this as? JsonObject ?: throw IllegalArgumentException("Expected object")
    }

    /**
     * contentOrNull is null for JSON null, so an explicit null counts as missing. A number or
     * boolean is accepted as its text, so 5 becomes "5". An object or array under the name makes
     * jsonPrimitive throw before the Missing message is reached.
     */
    private fun JsonObject.requiredString(name: String): String =
        this[name]?.jsonPrimitive?.contentOrNull ?: throw IllegalArgumentException("Missing $name")

    /**
     * A value that is not a whole number within Int range, such as 1.5 or 3000000000, gives null
     * and is reported as Missing.
     */
    private fun JsonObject.requiredInt(name: String): Int =
        this[name]?.jsonPrimitive?.intOrNull ?: throw IllegalArgumentException("Missing $name")

    /**
     * Values at or below zero are rejected with the Missing message even though the key is
     * present. Example: 0 fails the takeIf check, becomes null and throws.
     */
    private fun JsonObject.requiredLong(name: String): Long =
        this[name]?.jsonPrimitive?.longOrNull?.takeIf { it > 0 }
            ?: throw IllegalArgumentException("Missing $name")

    /**
     * Same as requiredLong but lets 0 through, so only negatives and non-integers fail.
     */
    private fun JsonObject.requiredLongAllowZero(name: String): Long =
        this[name]?.jsonPrimitive?.longOrNull?.takeIf { it >= 0 }
            ?: throw IllegalArgumentException("Missing $name")

    /**
     * JSON null or any non-array value under the name counts as missing.
     */
    private fun JsonObject.requiredArray(name: String): JsonArray =
        this[name] as? JsonArray ?: throw IllegalArgumentException("Missing $name")

    /**
     * A JSON null element throws with Invalid. An object or array element fails in jsonPrimitive
     * instead, and an empty array gives an empty list.
     */
    private fun JsonObject.requiredStringList(name: String): List<String> =
        requiredArray(name).map { it.jsonPrimitive.contentOrNull ?: throw IllegalArgumentException("Invalid $name") }

    /**
     * Each value must be a primitive; a JSON null value throws with Invalid. Keys come through as
     * they stand.
     */
    private fun JsonObject.requiredStringMap(name: String): Map<String, String> {
        val value = this[name] as? JsonObject ?: throw IllegalArgumentException("Missing $name")
        return value.mapValues {
            it.value.jsonPrimitive.contentOrNull ?: throw IllegalArgumentException("Invalid $name")
        }
    }

    /**
     * Linear scan of the enum entries by exact, case-sensitive wire value. Nothing ever throws
     * here; anything unmatched, including an empty string, maps to UNKNOWN.
     */
    private fun String.toSemanticRole(): ReferenceSemanticRole =
        ReferenceSemanticRole.entries.firstOrNull { it.wireValue == this }
            ?: ReferenceSemanticRole.UNKNOWN

    /**
     * Same exact-match lookup as toSemanticRole, falling back to UNKNOWN. The raw string kept
     * beside it lets toJson write the original text back.
     */
    private fun String.toShotScale(): DirectorShotScale =
        DirectorShotScale.entries.firstOrNull { it.wireValue == this }
            ?: DirectorShotScale.UNKNOWN
}
