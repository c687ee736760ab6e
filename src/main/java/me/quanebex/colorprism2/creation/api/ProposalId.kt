package me.quanebex.colorprism2.creation.api

/** Proposal reference. */
@JvmInline
value class ProposalId(val value: String)
