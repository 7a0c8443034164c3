/*
 * What set off an SMS: one of three call events or a manual test.
 */
package com.example.data.model

enum class SmsTriggerType {
    INCOMING_CALL, MISSED_CALL, REJECTED_CALL, MANUAL_TEST
}
