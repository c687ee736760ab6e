/*
 * Lists the two outcomes a proposal decision can take.
 */
package me.quanebex.colorprism2.feature.chat

enum class ProposalDecision { ACCEPT, REJECT }
