// Part of the stand-in for the creation API server (see CreationApiStandIn.kt): its access-session
// handshake. It checks what the app signs — an ECDSA P-256 (SHA256withECDSA, DER, base64url)
// signature over "challenge_id|nonce|installation_public_key|package_name", made with the key of
// the canonical JWK it was sent — with the JDK, hands out owner, access and refresh tokens, turns
// refresh tokens over on each use and knows installations again for recovery.
package me.quanebex.colorprism2.stubs.creationapi

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Keeps the handshake state in plain hash maps with no locking of its own, so callers must
 * serialise access, as CreationApiStandIn does by holding the store's monitor. Each call to
 * challenge stores a one-time entry, and verifyProof or rotateKey removes it before any check, so
 * a challenge cannot be used a second time even when its first use failed. bootstrap registers an
 * installation under its exact JWK text, and issue pairs a new access token and a new refresh
 * token with the owner. refresh consumes its token, recover drops the owner's older refresh
 * tokens, and revoke or revokeAll move live access tokens into the revoked set that wasRevoked
 * reads.
 */
internal class StandInIdentity {
    private class Challenge(val purpose: String, val jwk: String, val packageName: String, val nonce: String)
    private class Installation(val ownerId: String, var jwk: String, var keyVersion: Int, val familyId: String)
    private class Refresh(val ownerId: String, val familyId: String)

    private val challenges = HashMap<String, Challenge>()
    private val installations = HashMap<String, Installation>()
    private val refreshTokens = HashMap<String, Refresh>()
    private val accessTokens = HashMap<String, String>()
    private val revokedOwners = HashSet<String>()
    private val revokedAccessTokens = HashSet<String>()
    private var ownerCount = 0

    /** The owner a bearer token stands for, or null when it is unknown or expired. */
    fun ownerOf(accessToken: String): String? = accessTokens[accessToken]

    /** Whether a bearer token was cut off by a revocation, so the call answers identity_revoked. */
    fun wasRevoked(accessToken: String): Boolean = accessToken in revokedAccessTokens

    /** Forgets every access token, so the app's next call gets a 401 and refreshes. */
    fun expireAccessTokens() = accessTokens.clear()

    /** Marks every owner revoked: refresh and recovery then answer identity_revoked. */
    fun revokeAll() {
        installations.values.forEach { revokedOwners += it.ownerId }
        revokedAccessTokens += accessTokens.keys
        accessTokens.clear()
    }

    fun challenge(body: JsonObject): JsonObject {
        val purpose = body.str("purpose")
        if (purpose !in setOf("bootstrap", "recover", "key_rotation")) throw ApiError(400, "invalid_purpose", "Unknown purpose")
        val jwk = body.str("installation_public_key")
        publicKeyOf(jwk)
        val id = "chl-" + UUID.randomUUID()
        val nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(StandInMedia.sha256(id.encodeToByteArray()))
        challenges[id] = Challenge(purpose, jwk, body.str("package_name"), nonce)
        return obj("challenge_id" to id, "nonce" to nonce)
    }

    fun bootstrap(body: JsonObject): JsonObject {
        val jwk = verifyProof(body, "bootstrap")
        val installation = Installation("owner-${++ownerCount}", jwk, 1, "family-" + UUID.randomUUID())
        installations[jwk] = installation
        return issue(installation.ownerId, installation.familyId)
    }

    fun recover(body: JsonObject): JsonObject {
        val jwk = verifyProof(body, "recover")
        val installation = installations[jwk] ?: throw ApiError(404, "identity_not_found", "No installation has this key")
        if (installation.ownerId in revokedOwners) throw ApiError(401, "identity_revoked", "The identity was revoked")
        refreshTokens.values.removeIf { it.ownerId == installation.ownerId }
        return issue(installation.ownerId, installation.familyId)
    }

    fun refresh(body: JsonObject): JsonObject {
        val used = refreshTokens.remove(body.str("refresh_token"))
            ?: throw ApiError(401, "invalid_token", "The refresh token is unknown or already used")
        if (used.ownerId in revokedOwners) throw ApiError(401, "identity_revoked", "The identity was revoked")
        return issue(used.ownerId, used.familyId)
    }

    fun rotateKey(ownerId: String, body: JsonObject): JsonObject {
        val challengeId = body.str("challenge_id")
        val challenge = challenges.remove(challengeId) ?: throw ApiError(400, "invalid_challenge", "Unknown challenge")
        val newJwk = body.str("new_installation_public_key")
        val packageName = body.str("package_name")
        if (challenge.purpose != "key_rotation" || challenge.nonce != body.str("nonce") ||
            challenge.jwk != newJwk || challenge.packageName != packageName
        ) throw ApiError(400, "invalid_challenge", "The proof does not match its challenge")
        val installation = installations.values.firstOrNull { it.ownerId == ownerId }
            ?: throw ApiError(404, "identity_not_found", "No installation for this owner")
        val expected = body.long("expected_key_version").toInt()
        if (expected != installation.keyVersion) throw ApiError(409, "key_version_conflict", "Another key is current")
        val payload = "$challengeId|${challenge.nonce}|$newJwk|$packageName|$expected".encodeToByteArray()
        if (!verify(installation.jwk, payload, body.str("current_key_signature")) ||
            !verify(newJwk, payload, body.str("new_key_signature"))
        ) throw ApiError(400, "invalid_signature", "A key signature does not verify")
        installations.remove(installation.jwk)
        installation.jwk = newJwk
        installation.keyVersion = expected + 1
        installations[newJwk] = installation
        return obj(
            "request_id" to "req-rotation-${installation.keyVersion}",
            "owner_id" to ownerId,
            "installation_key_version" to installation.keyVersion,
            "installation_public_key_fingerprint" to StandInMedia.sha256Hex(newJwk.encodeToByteArray()),
        )
    }

    fun revoke(accessToken: String): JsonObject {
        val ownerId = accessTokens[accessToken] ?: throw ApiError(401, "invalid_token", "Unknown access token")
        accessTokens.entries.filter { it.value == ownerId }.forEach { revokedAccessTokens += it.key; accessTokens.remove(it.key) }
        refreshTokens.values.removeIf { it.ownerId == ownerId }
        revokedOwners += ownerId
        return obj("status" to "revoked")
    }

    /** Checks a bootstrap or recover proof against its one-time challenge and returns the key. */
    private fun verifyProof(body: JsonObject, purpose: String): String {
        val challengeId = body.str("challenge_id")
        val challenge = challenges.remove(challengeId) ?: throw ApiError(400, "invalid_challenge", "Unknown or used challenge")
        val jwk = body.str("installation_public_key")
        val packageName = body.str("package_name")
        if (challenge.purpose != purpose || challenge.nonce != body.str("nonce") ||
            challenge.jwk != jwk || challenge.packageName != packageName
        ) throw ApiError(400, "invalid_challenge", "The proof does not match its challenge")
        val payload = "$challengeId|${challenge.nonce}|$jwk|$packageName".encodeToByteArray()
        if (!verify(jwk, payload, body.str("signature"))) throw ApiError(400, "invalid_signature", "The signature does not verify")
        return jwk
    }

    private fun issue(ownerId: String, familyId: String): JsonObject {
        val access = "at-" + UUID.randomUUID()
        val refresh = "rt-" + UUID.randomUUID()
        accessTokens[access] = ownerId
        refreshTokens[refresh] = Refresh(ownerId, familyId)
        return obj(
            "owner_id" to ownerId,
            "access_token" to access,
            "refresh_token" to refresh,
            "refresh_expires_at" to Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString(),
            "token_family_id" to familyId,
        )
    }

    private fun verify(jwk: String, payload: ByteArray, signature: String): Boolean = runCatching {
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(publicKeyOf(jwk))
            update(payload)
            verify(Base64.getUrlDecoder().decode(signature))
        }
    }.getOrDefault(false)

    /** The canonical P-256 JWK the app sends: sorted keys, no spaces, 32-byte coordinates. */
    private fun publicKeyOf(jwk: String): PublicKey {
        val fields = runCatching { Json.parseToJsonElement(jwk).jsonObject }.getOrNull()
            ?: throw ApiError(400, "invalid_public_key", "The key is not a JWK")
        val x = fields["x"]?.jsonPrimitive?.content
        val y = fields["y"]?.jsonPrimitive?.content
        val canonical = "{\"crv\":\"P-256\",\"kty\":\"EC\",\"x\":\"$x\",\"y\":\"$y\"}"
        if (jwk != canonical) throw ApiError(400, "invalid_public_key", "The JWK is not a canonical P-256 key")
        return runCatching {
            val decoder = Base64.getUrlDecoder()
            val xBytes = decoder.decode(x).also { require(it.size == 32) }
            val yBytes = decoder.decode(y).also { require(it.size == 32) }
            val parameters = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
            val spec = ECPublicKeySpec(ECPoint(BigInteger(1, xBytes), BigInteger(1, yBytes)), parameters.getParameterSpec(ECParameterSpec::class.java))
            KeyFactory.getInstance("EC").generatePublic(spec)
        }.getOrElse { throw ApiError(400, "invalid_public_key", "The point is not on P-256") }
    }
}
