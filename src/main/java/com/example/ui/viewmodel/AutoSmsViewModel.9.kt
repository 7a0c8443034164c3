package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.db.AutoSmsDao
import com.example.data.db.CouponEntity
import com.example.data.db.UserEntity
import com.example.data.preferences.AppPreferencesRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class AutoSmsViewModel(application: Application) : AndroidViewModel(application) {

    // Preferences Repository
    private lateinit var prefs: AppPreferencesRepository

    // Room Database DAO
    private lateinit var dao: AutoSmsDao

    // One-time UI Events / Alerts
    private val _userMessage = MutableSharedFlow<String>()
    private val _adminNotifications = MutableSharedFlow<String>()

    fun validateCoupon(code: String, onResult: (Boolean, Int, String?) -> Unit) {
        viewModelScope.launch {
            runValidateCoupon(code, onResult)
        }
    }

    fun activate1YearSubscriptionForCurrentUser(onComplete: (() -> Unit)? = null) {
        viewModelScope.launch {
            val emailAddress = prefs.loggedInEmail.value.trim().lowercase()
            if (emailAddress.isBlank()) {
                emitMessage("Please log in to activate subscription")
                return@launch
            }
            
            var user = dao.getUserByEmail(emailAddress)
            if (user == null) {
                user = UserEntity(
                    emailAddress = emailAddress,
                    name = prefs.loggedInName.value.ifBlank { "User" },
                    phone = prefs.loggedInPhone.value,
                    deviceId = "",
                    registrationTimestamp = System.currentTimeMillis(),
                    serviceExpiryTimestamp = System.currentTimeMillis() + (1L * 24 * 60 * 60 * 1000), // Default 1-day expiry
                    isActive = true
                )
                dao.insertUser(user)
            }

            val startTs = System.currentTimeMillis()
            val expiryTs = startTs + (365L * 24 * 60 * 60 * 1000) // 1 year duration

            dao.activateUserSubscription(emailAddress, startTs, expiryTs)
            emitMessage("🎉 Pro Plan Activated! Your 1-Year Subscription is active for 365 days.")
            onComplete?.invoke()
        }
    }

    fun redeemActivationCode(code: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            runRedeemActivationCode(code, onResult)
        }
    }

    // --- Admin Actions ---

    fun adminDeleteUser(userEmail: String) {
        viewModelScope.launch {
            runAdminDeleteUser(userEmail)
        }
    }

    fun adminToggleUserService(userEmail: String, currentActive: Boolean) {
        viewModelScope.launch {
            runAdminToggleUserService(userEmail, currentActive)
        }
    }

    fun adminActivateUser1YearPlan(userEmail: String) {
        adminActivateUserMonthlyPlan(userEmail, 12)
    }

    fun adminActivateUserMonthlyPlan(userEmail: String, months: Int) {
        viewModelScope.launch {
            runAdminActivateUserMonthlyPlan(userEmail, months)
        }
    }

    fun adminCreateCoupon(code: String, discountAmount: Int, validDays: Int = 30, onResult: (Boolean, CouponEntity?, String) -> Unit) {
        viewModelScope.launch {
            runAdminCreateCoupon(code, discountAmount, onResult, validDays)
        }
    }

    fun adminDeleteCoupon(code: String) {
        viewModelScope.launch {
            dao.deleteCoupon(code)
            emitMessage("Coupon $code deleted")
        }
    }

    /**
     * Parses a custom code to extract intended day offset as a reliable fallback.
     * 11xxxx -> 330 days
     * 10xxxx -> 300 days
     * 2xxxxx -> 60 days
     * Text fallback: "ADMIN1M" -> 30 days, "ADMIN2M" -> 60 days
     */
    private fun parseFallbackDurationDays(codeStr: String): Int {
        val upper = codeStr.trim().uppercase().replace("-", "").replace(" ", "")
        
        // Text prefix matches
        val prefixMatch = Regex("^(1[0-1]|[1-9])M").find(upper)
        if (prefixMatch != null) {
            val mVal = prefixMatch.groupValues[1].toIntOrNull()
            if (mVal != null && mVal in 1..11) return mVal * 30
        }
        
        val textMatch = Regex("(1[0-1]|[1-9])\\s*(MONTH|MONTHS|M)").find(upper)
        if (textMatch != null) {
            val mVal = textMatch.groupValues[1].toIntOrNull()
            if (mVal != null && mVal in 1..11) return mVal * 30
        }

        if (upper.length == 6) {
            if (upper.startsWith("11")) return 330
            if (upper.startsWith("10")) return 300
            
            val firstDigit = upper.firstOrNull()?.toString()?.toIntOrNull()
            if (firstDigit != null && firstDigit in 1..9) {
                return firstDigit * 30
            }
        }
        if (upper.length >= 8) return 365 // Codes of 8 or more characters: one year
        
        return 30 // Default: 30 days
    }

    fun adminGenerateActivationCode(customCode: String = "", months: Int = 12, onGenerated: (String) -> Unit) {
        viewModelScope.launch {
            runAdminGenerateActivationCode(customCode, months, onGenerated)
        }
    }

    fun adminDeleteActivationCode(code: String) {
        viewModelScope.launch {
            runAdminDeleteActivationCode(code)
        }
    }

    fun updateShareReferLink(url: String) {
        prefs.setShareReferLink(url)
        emitMessage("Share & Refer App Link updated to: ${prefs.shareReferLink.value}")
    }

    private fun emitMessage(msg: String) {
        viewModelScope.launch {
            _userMessage.emit(msg)
        }
    }

    private fun emitAdminNotification(msg: String) {
        viewModelScope.launch {
            _adminNotifications.emit(msg)
        }
    }
}
