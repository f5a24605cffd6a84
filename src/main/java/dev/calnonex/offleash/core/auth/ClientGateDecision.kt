package dev.calnonex.offleash.core.auth

/**
 * Outcome of [ClientChangeGate.decide]. [CARRY] keeps the session.
 * [CLEAN_RESIGN] means the sealed client differs from the build's.
 * [CLEAR_UNCONFIGURED] means the build is not configured to connect.
 */
enum class ClientGateDecision { CARRY, CLEAN_RESIGN, CLEAR_UNCONFIGURED }
