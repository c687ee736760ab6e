package me.quanebex.colorprism2.feature.photo

/**
 * One-shot guard for project continuation navigation: at most one pending token at a time,
 * and at most one delivery while active.
 */
class ContinuationNavigationGuard {
    private var active = true
    private var pending: Long? = null
    private var delivered = false
    private var sequence = 0L

    @Synchronized
    fun setActive(active: Boolean) {
        // Only a real change resets state, so setting the same value again keeps any pending token
        // or delivery.
        if (this.active == active) return
        this.active = active
        pending = null
        delivered = false
    }

    @Synchronized
    fun begin(): Long? {
        if (!active || delivered || pending != null) return null
        sequence += 1L
        pending = sequence
        return sequence
    }

    @Synchronized
    fun complete(token: Long): Boolean {
        if (!active || delivered || pending != token) return false
        pending = null
        delivered = true
        return true
    }

    @Synchronized
    fun release(token: Long) {
        // This frees the slot without delivering, and a token that is not pending is ignored.
        if (pending == token) pending = null
    }
}
