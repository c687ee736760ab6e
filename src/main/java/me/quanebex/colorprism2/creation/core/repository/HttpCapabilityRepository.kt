/*
 * Fetches the capabilities resource with an authenticated GET and turns the reply into either a
 * CapabilitySnapshot or a CreationFailure. fetch maps an IOException to Offline and a non-2xx
 * status to a failure built by toFailure. A 2xx body is parsed and handed to toSnapshot. The
 * JsonObject helpers throw IllegalArgumentException on any missing, empty or out-of-range field,
 * and fetch turns that into Unknown, so one bad field rejects the whole snapshot.
 */
package me.quanebex.colorprism2.creation.core.repository

import java.io.IOException

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

import me.quanebex.colorprism2.creation.api.CapabilityFeature
import me.quanebex.colorprism2.creation.api.CapabilityFeatures
import me.quanebex.colorprism2.creation.api.CapabilityLimits
import me.quanebex.colorprism2.creation.api.CapabilityOutputSpec
import me.quanebex.colorprism2.creation.api.CapabilityRepository
import me.quanebex.colorprism2.creation.api.CapabilitySnapshot
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.core.net.AuthenticatedReadTransport
import me.quanebex.colorprism2.creation.core.net.HttpOutcome

/** Reads and validates the server's capability contract. */
class HttpCapabilityRepository(private val transport: AuthenticatedReadTransport) : CapabilityRepository {
  override suspend fun fetch(): CreationResult<CapabilitySnapshot> {
    // Only an IOException becomes Offline; any other exception from get propagates to the caller.
    val outcome = try {
      transport.get("capabilities")
    } catch (_: IOException) {
      return CreationResult.Failure(CreationFailure.Offline)
    }
    if (outcome.status !in 200..299) return CreationResult.Failure(outcome.toFailure())

    // Malformed JSON also lands in the first catch, because the library's SerializationException
    // is an IllegalArgumentException.
    return try {
      val body = JSON.parseToJsonElement(outcome.body).jsonObject
      CreationResult.Success(body.toSnapshot())
    } catch (_: IllegalArgumentException) {
      // Both exception kinds give Unknown with the transport's request id; the body's request_id
      // is not read on this path.
      CreationResult.Failure(CreationFailure.Unknown(outcome.requestId))
    } catch (_: IllegalStateException) {
      CreationResult.Failure(CreationFailure.Unknown(outcome.requestId))
    }
  }

  private fun JsonObject.toSnapshot(): CapabilitySnapshot {
    val upgradeRequired = requiredBoolean("upgrade_required")
    val upgradeUrl = nullableString("upgrade_url")?.also {
      require(it.length <= MAX_UPGRADE_URL_LENGTH && it.startsWith("https://")) { "Invalid upgrade_url" }
    }
    // If upgrade_required is true, a URL must be present; if false, a URL may be present or
    // absent.
    require(!upgradeRequired || upgradeUrl != null) { "upgrade_url is required" }

    return CapabilitySnapshot(
      requestId = requiredString("request_id"),
      contractVersion = requiredVersion("contract_version"),
      minimumSupportedClientContractVersion = requiredVersion("minimum_supported_client_contract_version"),
      upgradeRequired = upgradeRequired,
      upgradeUrl = upgradeUrl,
      limits = requiredObject("limits").toLimits(),
      outputSpec = requiredObject("output_spec").toOutputSpec(),
      features = requiredObject("features").toFeatures(),
    )
  }

  /**
   * Every limit must be an integer above zero, so max_scenes 0 rejects the snapshot rather than
   * meaning unlimited. allowed_mime_types must be a non-empty array of non-empty primitives, and
   * an object element throws from jsonPrimitive.
   */
  private fun JsonObject.toLimits(): CapabilityLimits = CapabilityLimits(
    maxProjectAssets = requiredPositiveLong("max_project_assets"),
    maxSceneBindings = requiredPositiveLong("max_scene_bindings"),
    minScenes = requiredPositiveLong("min_scenes"),
    maxScenes = requiredPositiveLong("max_scenes"),
    maxImageBytes = requiredPositiveLong("max_image_bytes"),
    maxVideoBytes = requiredPositiveLong("max_video_bytes"),
    maxVideoDurationMs = requiredPositiveLong("max_video_duration_ms"),
    maxProjectSourceBytes = requiredPositiveLong("max_project_source_bytes"),
    minStoryDurationMs = requiredPositiveLong("min_story_duration_ms"),
    maxStoryDurationMs = requiredPositiveLong("max_story_duration_ms"),
    maxMessageChars = requiredPositiveLong("max_message_chars"),
    maxActiveVideoJobsPerOwner = requiredPositiveLong("max_active_video_jobs_per_owner"),
    maxActiveVideoJobsPerProject = requiredPositiveLong("max_active_video_jobs_per_project"),
    dailyProviderCreateLimit = requiredPositiveLong("daily_provider_create_limit"),
    allowedMimeTypes = requiredArray("allowed_mime_types").map { element ->
      element.jsonPrimitive.content.takeIf(String::isNotEmpty) ?: throw IllegalArgumentException("Invalid allowed_mime_types")
    }.also { require(it.isNotEmpty()) { "allowed_mime_types is empty" } },
  )

  /**
   * Dimensions and fps must be positive and fit in an Int; for example, width 3000000000 passes
   * requiredPositiveLong but fails toIntChecked.
   */
  private fun JsonObject.toOutputSpec(): CapabilityOutputSpec = CapabilityOutputSpec(
    container = requiredString("container"),
    aspectRatio = requiredString("aspect_ratio"),
    width = requiredPositiveLong("width").toIntChecked(),
    height = requiredPositiveLong("height").toIntChecked(),
    fps = requiredPositiveLong("fps").toIntChecked(),
    videoCodec = requiredString("video_codec"),
    audioCodec = requiredString("audio_codec"),
  )

  private fun JsonObject.toFeatures(): CapabilityFeatures {
    // The map includes UNKNOWN's wire name, so a server key equal to it is neither required nor
    // collected as unknown.
    val knownValues = CapabilityFeature.entries.associateBy(CapabilityFeature::wireName)
    // Features that count as disabled when the server omits them.
    val visionDefaultedFalse = setOf(
      CapabilityFeature.COMPACT_ALBUM_STORY.wireName,
      CapabilityFeature.IMAGE_PREVIEW.wireName,
      CapabilityFeature.VERSION_CRITIQUE.wireName,
    )
    // Every constant except UNKNOWN gets an entry, which is why the getValue calls below cannot
    // miss.
    val values = CapabilityFeature.entries.filter { it != CapabilityFeature.UNKNOWN }.associateWith { feature ->
      val raw = this[feature.wireName]
      // The default applies only to an absent key. An explicit JSON null goes to the else branch,
      // where booleanOrNull gives null and the snapshot is rejected.
      if (raw == null && feature.wireName in visionDefaultedFalse) {
        false
      } else {
        raw?.jsonPrimitive?.booleanOrNull ?: throw IllegalArgumentException("Missing ${feature.wireName}")
      }
    }
    // Unrecognised keys are kept rather than dropped, but each must still be boolean, so one
    // non-boolean new flag fails the whole fetch.
    val unknown = filterNot { it.key in knownValues }.mapValues { (key, value) ->
      value.jsonPrimitive.booleanOrNull ?: throw IllegalArgumentException("Invalid feature $key")
    }
    return CapabilityFeatures(
      assetUnderstanding = values.getValue(CapabilityFeature.ASSET_UNDERSTANDING),
      ideaGeneration = values.getValue(CapabilityFeature.IDEA_GENERATION),
      storyVideo = values.getValue(CapabilityFeature.STORY_VIDEO),
      imagePreview = values.getValue(CapabilityFeature.IMAGE_PREVIEW),
      versionCritique = values.getValue(CapabilityFeature.VERSION_CRITIQUE),
      versionEdit = values.getValue(CapabilityFeature.VERSION_EDIT),
      bgm = values.getValue(CapabilityFeature.BGM),
      unknownFeatures = unknown,
      compactAlbumStory = values.getValue(CapabilityFeature.COMPACT_ALBUM_STORY),
    )
  }

  private fun JsonObject.requiredVersion(name: String): String =
    requiredString(name).also { require(it.matches(VERSION_PATTERN)) { "Invalid $name" } }

  /**
   * An absent key, a JSON null and an empty string all count as missing.
   */
  private fun JsonObject.requiredString(name: String): String =
    nullableString(name)?.takeIf(String::isNotEmpty) ?: throw IllegalArgumentException("Missing $name")

  /**
   * A non-primitive value such as an object throws from jsonPrimitive instead of giving null.
   */
  private fun JsonObject.nullableString(name: String): String? {
    val value = this[name]
    return if (value == null || value is JsonNull) null else value.jsonPrimitive.contentOrNull
  }

  private fun JsonObject.requiredBoolean(name: String): Boolean =
    this[name]?.jsonPrimitive?.booleanOrNull ?: throw IllegalArgumentException("Missing $name")

  /**
   * Zero, negatives, fractions such as 1.5 and values beyond Long all become null here and throw.
   */
  private fun JsonObject.requiredPositiveLong(name: String): Long =
    this[name]?.jsonPrimitive?.longOrNull?.takeIf { it > 0L }
      ?: throw IllegalArgumentException("Missing or invalid $name")

  /**
   * Here and in requiredArray, a present value of the wrong JSON type is also reported as missing.
   */
  private fun JsonObject.requiredObject(name: String): JsonObject =
    this[name] as? JsonObject ?: throw IllegalArgumentException("Missing $name")

  private fun JsonObject.requiredArray(name: String): JsonArray =
    this[name] as? JsonArray ?: throw IllegalArgumentException("Missing $name")

  /**
   * Only the upper bound is checked, because every caller passes a value already proven positive.
   */
  private fun Long.toIntChecked(): Int {
    require(this <= Int.MAX_VALUE) { "Integer value is out of range" }
    return toInt()
  }

  private fun HttpOutcome.toFailure(): CreationFailure {
    // A body that is not JSON or has no error object leaves error null instead of throwing, so the
    // status alone decides the failure.
    val error = runCatching {
      JSON.parseToJsonElement(body).jsonObject["error"]?.jsonObject
    }.getOrNull()
    // With no server code, the code falls back to http_ plus the status, so a bare 503 gives
    // http_503. A request_id in the body takes precedence over the transport's.
    val code = error?.nullableString("code") ?: "http_$status"
    val requestId = error?.nullableString("request_id") ?: this.requestId
    val userAction = error?.nullableString("user_action")

    // Any case not matched here, such as 403 or 404, becomes Rejected carrying the code, request
    // id and user_action.
    return when {
      // identity_revoked must be tested before the general 401 case, which would otherwise match
      // it first.
      status == 401 && code == "identity_revoked" -> CreationFailure.IdentityRevoked
      status == 401 -> CreationFailure.AuthenticationRequired
      status == 409 -> CreationFailure.Conflict(code, requestId)
      // Timeout, too-early, rate-limit and server-error statuses all become Offline, which carries
      // no code or request id.
      status == 408 || status == 425 || status == 429 || status >= 500 -> CreationFailure.Offline
      else -> CreationFailure.Rejected(code, requestId, userAction)
    }
  }

  private companion object {
    const val MAX_UPGRADE_URL_LENGTH = 2_048
    val JSON = Json { ignoreUnknownKeys = true }
    val VERSION_PATTERN = Regex("^[0-9]+\\.[0-9]+(?:\\.[0-9]+)?$")
  }
}
