package com.example.data.db

/**
 * Defaults are evaluated separately at construction, so trialExpiryAt may differ from registeredAt
 * by a few milliseconds.
 */
data class UserEntity(
    val email: String,
    val name: String,
    val phone: String,
    val passwordHash: String,
    val registeredAt: Long = System.currentTimeMillis(),
    val trialExpiryAt: Long = System.currentTimeMillis() + 24 * 60 * 60 * 1000L, // 24 hours
    val isServiceActive: Boolean = true,
    val isSubscribed: Boolean = false,
    val subscriptionStartedAt: Long? = null,
    val subscriptionExpiryAt: Long? = null
) {
    /**
     * The plan rule of AutoSmsViewModel.isUserPlanActive, negated: neither the trial nor a
     * subscription is still in date.
     */
    fun isUserExpired(): Boolean {
        val now = System.currentTimeMillis()
        return now > trialExpiryAt && !(isSubscribed && subscriptionExpiryAt != null && now <= subscriptionExpiryAt)
    }
}
