/*
 * Lists the audio settings problems, each carrying a wire code string.
 */
package me.quanebex.colorprism2.creation.api

enum class AudioSettingsIssueCode(val wireCode: String) {
    UNSUPPORTED_AUDIO_SETTINGS("unsupported_audio_settings"),
    /**
     * From here on, every entry except UNSUPPORTED_AUDIO_SOURCE shares the wire code
     * "invalid_operation", so only the enum name tells these checks apart.
     */
    ORIGINAL_AUDIO_LIMIT_EXCEEDED("invalid_operation"),
    DUPLICATE_SCENE_ID("invalid_operation"),
    ORIGINAL_AUDIO_GAIN_INVALID("invalid_operation"),
    KEEP_SOURCE_INVALID("invalid_operation"),
    UNSUPPORTED_AUDIO_SOURCE("unsupported_audio_source"),
    BGM_NOT_LICENSED("invalid_operation"),
    BGM_GAIN_INVALID("invalid_operation"),
    BGM_RANGE_INVALID("invalid_operation"),
    BGM_REQUIRED_FOR_POLICY("invalid_operation"),
    AUTOMATIC_DUCKING_REQUIRES_BGM_AND_KEEP("invalid_operation"),
    AUTOMATIC_DUCKING_RANGE_INVALID("invalid_operation"),
    OUTPUT_LEVELS_UNSUPPORTED("invalid_operation"),
}
