/*
 * Stages of audio settings editing: editing, submitting, failed or saved.
 */
package me.quanebex.colorprism2.feature.chat

enum class AudioSettingsPhase { EDITING, SUBMITTING, FAILED, SAVED }
