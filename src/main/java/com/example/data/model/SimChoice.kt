/*
 * Pairs each SIM choice with a 0-based slot index and label; DEFAULT uses -1.
 */
package com.example.data.model

enum class SimChoice(val slotIndex: Int, val displayName: String) {
    DEFAULT(-1, "Default SIM"),
    SIM1(0, "SIM 1"),
    SIM2(1, "SIM 2")
}
