/*
 * Keeps the app's settings, login session, daily counters and SMS allowance in one private
 * SharedPreferences file, and mirrors each value in a StateFlow that callers can only read. Every
 * setter writes its key with apply() and then sets the matching flow, so observers see the new
 * value at once. Four keys (the three daily counters and the remaining allowance) may also be
 * written by other instances on the same file, and a change listener copies those writes into this
 * instance's flows. Daily counters and the extra bonus are zeroed whenever the stored date string
 * differs from today's. That check runs at construction and before each counter update.
 */
package com.example.data.preferences

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppPreferencesRepository(context: Context) {

    /**
     * Instances opened with this file name share the same stored data inside the process, which is
     * what lets the listener below see writes made through other instances.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("auto_sms_prefs", Context.MODE_PRIVATE)

    /**
     * The master switch and the three reply flags all read true until a value has been stored.
     */
    private val _isAutoSmsEnabled = MutableStateFlow(prefs.getBoolean(KEY_AUTO_SMS_ENABLED, true))
    val isAutoSmsEnabled: StateFlow<Boolean> = _isAutoSmsEnabled.asStateFlow()

    private val _replyOnIncoming = MutableStateFlow(prefs.getBoolean(KEY_REPLY_INCOMING, true))
    val replyOnIncoming: StateFlow<Boolean> = _replyOnIncoming.asStateFlow()

    private val _replyOnMissed = MutableStateFlow(prefs.getBoolean(KEY_REPLY_MISSED, true))
    val replyOnMissed: StateFlow<Boolean> = _replyOnMissed.asStateFlow()

    private val _replyOnRejected = MutableStateFlow(prefs.getBoolean(KEY_REPLY_REJECTED, true))
    val replyOnRejected: StateFlow<Boolean> = _replyOnRejected.asStateFlow()

    private val _cooldownMinutes = MutableStateFlow(prefs.getInt(KEY_COOLDOWN_MINUTES, 0))
    val cooldownMinutes: StateFlow<Int> = _cooldownMinutes.asStateFlow()

    /**
     * Holds -1 until setSimSlot is called, and setSimSlot stores any Int without a range check.
     */
    private val _simSlot = MutableStateFlow(prefs.getInt(KEY_SIM_SLOT, -1))
    val simSlot: StateFlow<Int> = _simSlot.asStateFlow()

    private val _maxSmsPerCaller = MutableStateFlow(prefs.getInt(KEY_MAX_PER_CALLER, 999))
    val maxSmsPerCaller: StateFlow<Int> = _maxSmsPerCaller.asStateFlow()

    private val _maxSmsPerHour = MutableStateFlow(prefs.getInt(KEY_MAX_PER_HOUR, 100))
    val maxSmsPerHour: StateFlow<Int> = _maxSmsPerHour.asStateFlow()

    private val _maxSmsPerDay = MutableStateFlow(prefs.getInt(KEY_MAX_PER_DAY, 1000))
    val maxSmsPerDay: StateFlow<Int> = _maxSmsPerDay.asStateFlow()

    /**
     * Starts at 1000 when nothing is stored, and the change listener uses the same 1000 fallback,
     * so both paths agree on an absent key.
     */
    private val _remainingSmsAllowance = MutableStateFlow(prefs.getInt(KEY_REMAINING_ALLOWANCE, 1000))
    val remainingSmsAllowance: StateFlow<Int> = _remainingSmsAllowance.asStateFlow()

    private val _extraBonusToday = MutableStateFlow(prefs.getInt(KEY_EXTRA_BONUS_TODAY, 0))
    val extraBonusToday: StateFlow<Int> = _extraBonusToday.asStateFlow()

    private val _todayCallsCount = MutableStateFlow(prefs.getInt(KEY_TODAY_CALLS, 0))
    val todayCallsCount: StateFlow<Int> = _todayCallsCount.asStateFlow()

    private val _todayMissedCallsCount = MutableStateFlow(prefs.getInt(KEY_TODAY_MISSED_CALLS, 0))
    val todayMissedCallsCount: StateFlow<Int> = _todayMissedCallsCount.asStateFlow()

    private val _todayBlockedCount = MutableStateFlow(prefs.getInt(KEY_TODAY_BLOCKED, 0))
    val todayBlockedCount: StateFlow<Int> = _todayBlockedCount.asStateFlow()

    /**
     * The elvis fallback repeats the default so the flow has a non-null String even though
     * getString is typed nullable.
     */
    private val _shareReferLink = MutableStateFlow(prefs.getString(KEY_SHARE_REFER_LINK, "https://share.example/auto-sms") ?: "https://share.example/auto-sms")
    val shareReferLink: StateFlow<String> = _shareReferLink.asStateFlow()

    /**
     * Runs before counterListener exists, so the reset reaches the flows only through the direct
     * assignments inside checkAndResetDailyCounters. Every flow the reset touches is declared
     * above this block, so each is already initialized.
     */
    init {
        checkAndResetDailyCounters()
    }

    /**
     * The call service and SmsEngine write the counters and the allowance through their own
     * instances; follow those writes so the flows shown on the Dashboard stay current. Kept in a
     * field because SharedPreferences holds its listeners weakly.
     */
    private val counterListener = SharedPreferences.OnSharedPreferenceChangeListener { p, key ->
        when (key) {
            // Only these four keys are mirrored, so changes to any other key made through another
            // instance never reach this instance's flows.
            KEY_TODAY_CALLS -> _todayCallsCount.value = p.getInt(key, 0)
            KEY_TODAY_MISSED_CALLS -> _todayMissedCallsCount.value = p.getInt(key, 0)
            KEY_TODAY_BLOCKED -> _todayBlockedCount.value = p.getInt(key, 0)
            KEY_REMAINING_ALLOWANCE -> _remainingSmsAllowance.value = p.getInt(key, 1000)
        }
    }

    /**
     * Kept in a second init block below the field because Kotlin runs initializers in declaration
     * order. A registration placed above the field would see counterListener before it is
     * assigned.
     */
    init {
        prefs.registerOnSharedPreferenceChangeListener(counterListener)
    }

    fun checkAndResetDailyCounters() {
        // SimpleDateFormat uses the device's default time zone, so the day boundary is local
        // midnight. Locale.US keeps the formatted digits fixed.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val todayStr = dateFormat.format(Date())
        val lastSavedDate = prefs.getString(KEY_LAST_COUNTER_DATE, "") ?: ""
        // A missing date reads as an empty string, which never equals a formatted date, so the
        // very first construction always resets. Example: the stored string is yesterday's and
        // differs from today's, so calls, missed calls, blocked count and bonus go to 0. The
        // remaining allowance and the rate limits are left unchanged.
        if (lastSavedDate != todayStr) {
            prefs.edit()
                .putString(KEY_LAST_COUNTER_DATE, todayStr)
                .putInt(KEY_TODAY_CALLS, 0)
                .putInt(KEY_TODAY_MISSED_CALLS, 0)
                .putInt(KEY_TODAY_BLOCKED, 0)
                .putInt(KEY_EXTRA_BONUS_TODAY, 0)
                .apply()
            // The flows are set directly so observers see the zeros at once. The listener does not
            // handle the bonus key.
            _todayCallsCount.value = 0
            _todayMissedCallsCount.value = 0
            _todayBlockedCount.value = 0
            _extraBonusToday.value = 0
        }
    }

    fun setLoggedInSession(email: String, name: String, phone: String, isAdmin: Boolean) {
        // Login data shares the settings file, and the flows are set after the edit so memory and
        // file agree.
        prefs.edit()
            .putString(KEY_LOGGED_IN_EMAIL, email)
            .putString(KEY_LOGGED_IN_NAME, name)
            .putString(KEY_LOGGED_IN_PHONE, phone)
            .putBoolean(KEY_IS_ADMIN_SESSION, isAdmin)
            .apply()
        _loggedInEmail.value = email
        _loggedInName.value = name
        _loggedInPhone.value = phone
        _isAdminSession.value = isAdmin
    }

    fun clearSession() {
        prefs.edit()
            .remove(KEY_LOGGED_IN_EMAIL)
            .remove(KEY_LOGGED_IN_NAME)
            .remove(KEY_LOGGED_IN_PHONE)
            .remove(KEY_IS_ADMIN_SESSION)
            .apply()
        // Removing the keys makes later reads fall back to empty strings and false, the same
        // values the flows get here. A new instance therefore starts in the same logged-out state.
        _loggedInEmail.value = ""
        _loggedInName.value = ""
        _loggedInPhone.value = ""
        _isAdminSession.value = false
    }

    /**
     * Declared after the methods, but still initialized in file order during construction, so it
     * is set before any method can be called.
     */
    private val _activeSmsTemplate = MutableStateFlow(
        prefs.getString(KEY_ACTIVE_TEMPLATE, "Missed call / call received on my number. Thank you for calling! I will get back to you as soon as possible.") ?: ""
    )
    val activeSmsTemplate: StateFlow<String> = _activeSmsTemplate.asStateFlow()

    private val _websiteUrl = MutableStateFlow(prefs.getString(KEY_WEBSITE_URL, "https://mybusiness.com") ?: "")
    val websiteUrl: StateFlow<String> = _websiteUrl.asStateFlow()

    private val _userPhone = MutableStateFlow(prefs.getString(KEY_USER_PHONE, "+1 555-0199") ?: "")
    val userPhone: StateFlow<String> = _userPhone.asStateFlow()

    private val _userEmail = MutableStateFlow(prefs.getString(KEY_USER_EMAIL, "support@mybusiness.com") ?: "")
    val userEmail: StateFlow<String> = _userEmail.asStateFlow()

    private val _locationLink = MutableStateFlow(prefs.getString(KEY_LOCATION_LINK, "https://maps.google.com/?q=Office") ?: "")
    val locationLink: StateFlow<String> = _locationLink.asStateFlow()

    // Session states
    private val _loggedInEmail = MutableStateFlow(prefs.getString(KEY_LOGGED_IN_EMAIL, "") ?: "")
    /**
     * Empty when no session has been stored, and again after clearSession.
     */
    val loggedInEmail: StateFlow<String> = _loggedInEmail.asStateFlow()

    private val _loggedInName = MutableStateFlow(prefs.getString(KEY_LOGGED_IN_NAME, "") ?: "")
    val loggedInName: StateFlow<String> = _loggedInName.asStateFlow()

    private val _loggedInPhone = MutableStateFlow(prefs.getString(KEY_LOGGED_IN_PHONE, "") ?: "")
    val loggedInPhone: StateFlow<String> = _loggedInPhone.asStateFlow()

    private val _isAdminSession = MutableStateFlow(prefs.getBoolean(KEY_IS_ADMIN_SESSION, false))
    val isAdminSession: StateFlow<Boolean> = _isAdminSession.asStateFlow()

    fun setAutoSmsEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_SMS_ENABLED, enabled).apply()
        _isAutoSmsEnabled.value = enabled
    }

    fun setReplyOnIncoming(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_REPLY_INCOMING, enabled).apply()
        _replyOnIncoming.value = enabled
    }

    fun setReplyOnMissed(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_REPLY_MISSED, enabled).apply()
        _replyOnMissed.value = enabled
    }

    fun setReplyOnRejected(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_REPLY_REJECTED, enabled).apply()
        _replyOnRejected.value = enabled
    }

    fun setCooldownMinutes(minutes: Int) {
        prefs.edit().putInt(KEY_COOLDOWN_MINUTES, minutes).apply()
        _cooldownMinutes.value = minutes
    }

    fun setSimSlot(slot: Int) {
        prefs.edit().putInt(KEY_SIM_SLOT, slot).apply()
        _simSlot.value = slot
    }

    /**
     * The three limits are not checked for order or sign. They are written in one edit, so the
     * file never holds only some of the new values.
     */
    fun setRateLimits(maxPerCaller: Int, maxPerHour: Int, maxPerDay: Int) {
        prefs.edit()
            .putInt(KEY_MAX_PER_CALLER, maxPerCaller)
            .putInt(KEY_MAX_PER_HOUR, maxPerHour)
            .putInt(KEY_MAX_PER_DAY, maxPerDay)
            .apply()
        _maxSmsPerCaller.value = maxPerCaller
        _maxSmsPerHour.value = maxPerHour
        _maxSmsPerDay.value = maxPerDay
    }

    fun setRemainingSmsAllowance(allowance: Int) {
        prefs.edit().putInt(KEY_REMAINING_ALLOWANCE, allowance).apply()
        _remainingSmsAllowance.value = allowance
    }

    /**
     * Reads the flow, not the file, and stops at zero. Example: 1 becomes 0, while 0 or a negative
     * value is left as is and nothing is written.
     */
    fun decrementRemainingSms() {
        val current = _remainingSmsAllowance.value
        if (current > 0) {
            setRemainingSmsAllowance(current - 1)
        }
    }

    fun setActiveSmsTemplate(template: String) {
        prefs.edit().putString(KEY_ACTIVE_TEMPLATE, template).apply()
        _activeSmsTemplate.value = template
    }

    fun setCustomLinks(website: String, phone: String, email: String, location: String) {
        prefs.edit()
            .putString(KEY_WEBSITE_URL, website)
            .putString(KEY_USER_PHONE, phone)
            .putString(KEY_USER_EMAIL, email)
            .putString(KEY_LOCATION_LINK, location)
            .apply()
        _websiteUrl.value = website
        _userPhone.value = phone
        _userEmail.value = email
        _locationLink.value = location
    }

    fun addExtraBonusSms(amount: Int) {
        // The reset runs first, so a bonus added on a new day starts from 0 rather than from
        // yesterday's total. The amount is added as given, so a negative amount lowers the total.
        checkAndResetDailyCounters()
        val current = _extraBonusToday.value
        val updated = current + amount
        prefs.edit().putInt(KEY_EXTRA_BONUS_TODAY, updated).apply()
        _extraBonusToday.value = updated
    }

    // Stats Counter Functions
    fun incrementTodayCalls() {
        // The reset runs first, so the first call counted on a new day stores 1, not yesterday's
        // count plus one. The new value is computed from the flow, which the listener updates when
        // another instance writes this key.
        checkAndResetDailyCounters()
        val current = _todayCallsCount.value
        val updated = current + 1
        prefs.edit().putInt(KEY_TODAY_CALLS, updated).apply()
        _todayCallsCount.value = updated
    }

    fun incrementTodayMissedCalls() {
        // Uses the same reset-then-increment order as incrementTodayCalls, here for missed calls.
        checkAndResetDailyCounters()
        val current = _todayMissedCallsCount.value
        val updated = current + 1
        prefs.edit().putInt(KEY_TODAY_MISSED_CALLS, updated).apply()
        _todayMissedCallsCount.value = updated
    }

    fun incrementTodayBlocked() {
        // Uses the same reset-then-increment order as incrementTodayCalls, here for blocked calls.
        checkAndResetDailyCounters()
        val current = _todayBlockedCount.value
        val updated = current + 1
        prefs.edit().putInt(KEY_TODAY_BLOCKED, updated).apply()
        _todayBlockedCount.value = updated
    }

    fun setShareReferLink(url: String) {
        // Trims surrounding whitespace, and an empty or all-blank input falls back to the initial
        // default link. Example: three spaces store the default.
        val cleanUrl = url.trim().ifEmpty { "https://share.example/auto-sms" }
        prefs.edit().putString(KEY_SHARE_REFER_LINK, cleanUrl).apply()
        _shareReferLink.value = cleanUrl
    }

    /**
     * These strings are the names stored on disk. Renaming one orphans its saved value, and the
     * getter then returns its default.
     */
    companion object {
        private const val KEY_AUTO_SMS_ENABLED = "auto_sms_enabled"
        private const val KEY_REPLY_INCOMING = "reply_incoming"
        private const val KEY_REPLY_MISSED = "reply_missed"
        private const val KEY_REPLY_REJECTED = "reply_rejected"
        private const val KEY_COOLDOWN_MINUTES = "cooldown_minutes"
        private const val KEY_SIM_SLOT = "sim_slot"
        private const val KEY_MAX_PER_CALLER = "max_per_caller"
        private const val KEY_MAX_PER_HOUR = "max_per_hour"
        private const val KEY_MAX_PER_DAY = "max_per_day"
        private const val KEY_REMAINING_ALLOWANCE = "remaining_allowance"
        private const val KEY_ACTIVE_TEMPLATE = "active_template"
        private const val KEY_WEBSITE_URL = "website_url"
        private const val KEY_USER_PHONE = "user_phone"
        private const val KEY_USER_EMAIL = "user_email"
        private const val KEY_LOCATION_LINK = "location_link"

        // Auth & Tracking keys
        private const val KEY_LOGGED_IN_EMAIL = "logged_in_email"
        private const val KEY_LOGGED_IN_NAME = "logged_in_name"
        private const val KEY_LOGGED_IN_PHONE = "logged_in_phone"
        private const val KEY_IS_ADMIN_SESSION = "is_admin_session"
        private const val KEY_EXTRA_BONUS_TODAY = "extra_bonus_today"
        private const val KEY_TODAY_CALLS = "today_calls"
        private const val KEY_TODAY_MISSED_CALLS = "today_missed_calls"
        private const val KEY_TODAY_BLOCKED = "today_blocked"
        private const val KEY_LAST_COUNTER_DATE = "last_counter_date"
        private const val KEY_SHARE_REFER_LINK = "share_refer_link"
    }
}
