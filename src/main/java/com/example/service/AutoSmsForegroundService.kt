package com.example.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.provider.CallLog
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.example.data.model.SmsTriggerType
import com.example.data.preferences.AppPreferencesRepository
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service that watches call state while it runs and hands finished calls to SmsEngine.
 */
class AutoSmsForegroundService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Call state, touched only on the main thread by the receiver
    private var lastState: String = TelephonyManager.EXTRA_STATE_IDLE
    private var ringingNumber: String? = null

    private val callReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
            @Suppress("DEPRECATION")
            val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
            onCallStateChanged(state, number)
        }
    }

    override fun onCreate() {
        super.onCreate()
        startInForeground()
        val filter = IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        ContextCompat.registerReceiver(this, callReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        unregisterReceiver(callReceiver)
        scope.cancel()
        super.onDestroy()
    }

    private fun startInForeground() {
        val channel = NotificationChannel(CHANNEL_ID, "Auto SMS Reply", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("Auto SMS Reply active")
            .setContentText("Watching calls to send automatic replies")
            .setOngoing(true)
            .build()
        // ServiceCompat ignores the type below API 29
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL else 0
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
    }

    private fun onCallStateChanged(state: String, number: String?) {
        when (state) {
            TelephonyManager.EXTRA_STATE_RINGING -> {
                if (number.isNullOrBlank()) return
                ringingNumber = number
                AppPreferencesRepository(this).incrementTodayCalls()
            }
            TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                val caller = ringingNumber
                // Answered: OFFHOOK straight after RINGING
                if (lastState == TelephonyManager.EXTRA_STATE_RINGING && caller != null) {
                    scope.launch { send(caller, SmsTriggerType.INCOMING_CALL) }
                }
            }
            TelephonyManager.EXTRA_STATE_IDLE -> {
                val caller = ringingNumber
                // Not answered: IDLE straight after RINGING; the event may carry no number
                if (lastState == TelephonyManager.EXTRA_STATE_RINGING && caller != null) {
                    AppPreferencesRepository(this).incrementTodayMissedCalls()
                    scope.launch {
                        val type = if (wasRejected(caller)) SmsTriggerType.REJECTED_CALL else SmsTriggerType.MISSED_CALL
                        send(caller, type)
                    }
                }
                ringingNumber = null
            }
            else -> return
        }
        lastState = state
    }

    private suspend fun send(number: String, type: SmsTriggerType) {
        try {
            val result = SmsEngine(this).processCallAndSendSms(number, type)
            Log.d(TAG, "$type from $number: $result")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Error processing $type from $number", e)
        }
    }

    // True when the newest call log entry for this number is a rejected call
    private fun wasRejected(number: String): Boolean {
        return try {
            contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(CallLog.Calls.TYPE),
                "${CallLog.Calls.NUMBER} = ?",
                arrayOf(number),
                "${CallLog.Calls.DATE} DESC"
            )?.use { cursor ->
                cursor.moveToFirst() &&
                    cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE)) == CallLog.Calls.REJECTED_TYPE
            } ?: false
        } catch (e: Exception) {
            Log.w(TAG, "Call log lookup failed", e)
            false
        }
    }

    companion object {
        private const val TAG = "AutoSmsService"
        private const val CHANNEL_ID = "auto_sms_service"
        private const val NOTIFICATION_ID = 1001

        fun startService(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, AutoSmsForegroundService::class.java))
        }

        fun stopService(context: Context) {
            context.stopService(Intent(context, AutoSmsForegroundService::class.java))
        }
    }
}
