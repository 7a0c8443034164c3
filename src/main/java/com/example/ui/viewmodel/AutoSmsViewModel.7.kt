package com.example.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.db.AutoSmsDao
import com.example.data.db.AutoSmsDatabase
import com.example.data.db.BlockedNumberEntity
import com.example.data.db.SmsTemplateEntity
import com.example.data.db.UserEntity
import com.example.data.model.SmsTriggerType
import com.example.data.preferences.AppPreferencesRepository
import com.example.service.AutoSmsForegroundService
import com.example.service.SmsEngine
import com.example.service.SmsProcessResult
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AutoSmsViewModel(application: Application) : AndroidViewModel(application) {

    private val context = application.applicationContext
    val prefs = AppPreferencesRepository(application)
    private val dao: AutoSmsDao = AutoSmsDatabase.getDatabase(application).autoSmsDao()
    private val currentUser: StateFlow<UserEntity?>

    private suspend fun seedInitialTemplatesIfEmpty() {
        try {
            // Seeding runs whenever no template is selected, not only on first launch. The first
            // default is inserted with isSelected = true, so later calls skip it until no template
            // is selected again.
            if (dao.getSelectedTemplate() == null) {
                val defaultTemplates = listOf(
                    SmsTemplateEntity(
                        title = "Heart-Touching Small Business",
                        messageText = "Hello! Thank you for calling. Every call means the world to our small business! We are serving a client right now, but we will call you back personally in 5 mins. Check our low-cost deals: https://vendor.example/auto-sms",
                        category = "Marketing & Care",
                        isSelected = true
                    ),
                    SmsTemplateEntity(
                        title = "Low-Cost Best Value Deal",
                        messageText = "Hello! Thanks for reaching out. We offer top quality products & services at the lowest market cost! I will return your call shortly. View special offers & app: https://vendor.example/auto-sms",
                        category = "Marketing & Care"
                    ),
                    SmsTemplateEntity(
                        title = "Warm Heartfelt Customer Care",
                        messageText = "Hi there! So sorry I missed your call. Your support keeps our dream alive! I'll reach out shortly. Have a blessed day! Download app: https://vendor.example/auto-sms",
                        category = "Marketing & Care"
                    ),
                    SmsTemplateEntity(
                        title = "Express Client Care & Response",
                        messageText = "Greetings! Your time is precious to us. I'm returning calls right after this meeting. Explore our budget-friendly solutions at https://vendor.example/auto-sms or reply to this SMS!",
                        category = "Marketing & Care"
                    ),
                    SmsTemplateEntity(
                        title = "Business Default",
                        messageText = "Hello! Thanks for reaching out. I'm currently away from my phone. Please visit our app https://vendor.example/auto-sms or leave a brief message.",
                        category = "Business"
                    ),
                    SmsTemplateEntity(
                        title = "Meeting In Progress",
                        messageText = "I am currently in an important meeting until {Time}. I will return your call as soon as possible.",
                        category = "Meeting"
                    )
                )
                // Templates are inserted one by one. If an insert throws, the ones already
                // inserted stay, and the rest are skipped.
                defaultTemplates.forEach { dao.insertTemplate(it) }
            }
        } catch (e: Exception) {
            // Errors are only logged, so the view model carries on without default templates.
            Log.e("AutoSmsViewModel", "Error seeding templates", e)
        }
    }

    /**
     * The default argument reads currentUser.value at each call. Both expiry checks include the
     * boundary, so with trialExpiryAt = 1000 and now = 1000 the plan still counts as active. A
     * subscription counts only when isSubscribed is true and its expiry is non-null.
     */
    fun isUserPlanActive(user: UserEntity? = currentUser.value): Boolean {
        if (user == null) return false
        val now = System.currentTimeMillis()
        val isTrialValid = now <= user.trialExpiryAt
        val isSubscribedValid = user.isSubscribed && user.subscriptionExpiryAt != null && now <= user.subscriptionExpiryAt
        return isTrialValid || isSubscribedValid
    }

    fun toggleAutoSmsMaster(enabled: Boolean) {
        // Only enabling is gated. Disabling always goes through. On an inactive plan the
        // preference is forced off and the service stopped, so a service that was already running
        // does not keep going.
        if (enabled && !isUserPlanActive()) {
            prefs.setAutoSmsEnabled(false)
            AutoSmsForegroundService.stopService(context)
            emitMessage("You Plan Expire")
            return
        }
        // The preference is written before the service is started or stopped.
        prefs.setAutoSmsEnabled(enabled)
        if (enabled) {
            AutoSmsForegroundService.startService(context)
            emitMessage("Auto SMS Monitoring Enabled")
        } else {
            AutoSmsForegroundService.stopService(context)
            emitMessage("Auto SMS Monitoring Disabled")
        }
    }

    fun sendTestSms(testNumber: String) {
        // The plan is checked before launching, so no SmsEngine is created when it is inactive.
        if (!isUserPlanActive()) {
            emitMessage("You Plan Expire")
            return
        }
        viewModelScope.launch {
            val smsEngine = SmsEngine(context)
            val result = smsEngine.processCallAndSendSms(testNumber, SmsTriggerType.MANUAL_TEST, "Manual Test")
            // Each of the four result types maps to its own user message.
            when (result) {
                is SmsProcessResult.Success -> emitMessage("Test SMS Sent Successfully!")
                is SmsProcessResult.Blocked -> emitMessage("Test SMS Blocked: ${result.reason}")
                is SmsProcessResult.Skipped -> emitMessage("Test SMS Skipped: ${result.reason}")
                is SmsProcessResult.Failed -> emitMessage("Test SMS Failed: ${result.error}")
            }
        }
    }

    fun addBlockedNumber(number: String, name: String?, isBlacklist: Boolean) {
        if (!isUserPlanActive()) {
            emitMessage("You Plan Expire")
            return
        }
        viewModelScope.launch {
            dao.insertNumber(
                BlockedNumberEntity(number = number, name = name, isBlacklist = isBlacklist)
            )
        }
    }

    fun deleteNumber(id: Long) {
        if (!isUserPlanActive()) {
            emitMessage("You Plan Expire")
            return
        }
        viewModelScope.launch {
            dao.deleteNumber(id)
            emitMessage("Number removed")
        }
    }

    fun addTemplate(title: String, text: String, category: String) {
        if (!isUserPlanActive()) {
            emitMessage("You Plan Expire")
            return
        }
        viewModelScope.launch {
            dao.insertTemplate(
                SmsTemplateEntity(title = title, messageText = text, category = category)
            )
        }
    }

    fun selectActiveTemplate(template: SmsTemplateEntity) {
        if (!isUserPlanActive()) {
            emitMessage("You Plan Expire")
            return
        }
        viewModelScope.launch {
            // The selection is stored twice: the row id in the database and a copy of its text in
            // preferences.
            dao.setSelectedTemplate(template.id)
            prefs.setActiveSmsTemplate(template.messageText)
            emitMessage("Active template set to '${template.title}'")
        }
    }

    fun deleteTemplate(id: Long) {
        if (!isUserPlanActive()) {
            emitMessage("You Plan Expire")
            return
        }
        viewModelScope.launch {
            dao.deleteTemplate(id)
            emitMessage("Template deleted")
        }
    }

    // --- Message Editor Actions ---
    fun updateActiveTemplateText(newText: String) {
        if (!isUserPlanActive()) {
            emitMessage("You Plan Expire")
            return
        }
        // Only the preference changes here. The selected template row keeps its old text until
        // saveActiveMessagePermanently runs.
        prefs.setActiveSmsTemplate(newText)
    }

    fun saveActiveMessagePermanently(text: String) {
        if (!isUserPlanActive()) {
            emitMessage("You Plan Expire")
            return
        }
        viewModelScope.launch {
            // Store the edited text in the selected template as well as in the preferences
            dao.getSelectedTemplate()?.let { dao.insertTemplate(it.copy(messageText = text)) }
            prefs.setActiveSmsTemplate(text)
        }
    }

}
