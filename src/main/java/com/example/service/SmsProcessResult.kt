/*
 * Outcomes of handling one call: a sent message, a skip, a block or a failure.
 */
package com.example.service

sealed class SmsProcessResult {
    data class Success(val messageSent: String) : SmsProcessResult()
    data class Skipped(val reason: String) : SmsProcessResult()
    data class Blocked(val reason: String) : SmsProcessResult()
    data class Failed(val error: String) : SmsProcessResult()
}
