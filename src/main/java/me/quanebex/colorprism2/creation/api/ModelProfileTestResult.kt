package me.quanebex.colorprism2.creation.api

// Outcome of testing a model profile, with the individual checks performed.
data class ModelProfileTestResult(
    val status: ModelProfileTestStatus,
    val message: String,
    val checks: List<ModelProfileTestCheck>,
    val errorCode: String?,
)
