package raltevio.wallet

/**
 * Why a username can't be claimed.
 */
enum class UsernameProblem {
  /**
   * Declaration order sets ordinal and compareTo, so reordering changes both.
   */
  TAKEN,
  INVALID,
  OFFLINE,
  FAILED,
}
