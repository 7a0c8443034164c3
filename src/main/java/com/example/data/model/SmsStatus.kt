/*
 * Four states an SMS can be marked with, including BLOCKED.
 */
package com.example.data.model

enum class SmsStatus {
    DELIVERED, FAILED, PENDING, BLOCKED
}
