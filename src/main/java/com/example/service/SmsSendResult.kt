/*
 * Outcome of one send attempt, with optional failure text.
 */
package com.example.service

data class SmsSendResult(val isSuccess: Boolean, val errorMessage: String? = null)
