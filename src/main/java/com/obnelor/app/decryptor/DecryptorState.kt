package com.obnelor.app.decryptor

/**
 * IDLE is the phase of a state built with no phase, such as the first state of a fresh screen.
 */
internal enum class DecryptorPhase { IDLE, PREPARING, READY, SAVING, CLOSED }

/**
 * message is a string resource id, 0 for none; done and total count decrypted segments.
 */
internal data class DecryptorState(
    val phase: DecryptorPhase = DecryptorPhase.IDLE,
    val message: Int = 0,
    val done: Int = 0,
    val total: Int = 0,
)
