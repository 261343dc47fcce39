package raltevio.wallet.ffi

/**
 * Sealed, so every variant is declared in this file and a `when` over a RequestAction can be
 * exhaustive without an else branch. Adding a variant stops every such `when` from compiling until
 * it is handled. Each variant is a data class, so equality and hashCode compare every field,
 * including the wallet-side Boolean flags. Amounts and lamports are ULong, covering 0 to 2^64-1; a
 * plain toLong() wraps values above Long.MAX_VALUE to negatives.
 */
public sealed class RequestAction {
    /**
     * Delegate an amount of tokens to `delegate`.
     */
    data class Approve(
        val source: kotlin.String?,
        val delegate: kotlin.String?,
        val mint: kotlin.String?,
        val amount: kotlin.ULong,
        val decimals: kotlin.UByte?,
        val byThisWallet: kotlin.Boolean,
    ) : RequestAction() {
        /**
         * An empty companion lets extension functions be declared on
         * RequestAction.Approve.Companion. Removing it breaks any such extension. The same holds
         * for each variant's companion below.
         */
        companion object
    }
    /**
     * Reassign an account's owner program.
     */
    data class Assign(
        val account: kotlin.String?,
        val owner: kotlin.String,
    ) : RequestAction() {
        companion object
    }
    /**
     * Permanently destroy tokens.
     */
    data class Burn(
        val account: kotlin.String?,
        val mint: kotlin.String?,
        val amount: kotlin.ULong,
        val decimals: kotlin.UByte?,
        val byThisWallet: kotlin.Boolean,
    ) : RequestAction() {
        companion object
    }
    /**
     * Close an account and sweep its lamports to `destination`.
     */
    data class CloseAccount(
        val account: kotlin.String?,
        val destination: kotlin.String?,
        val byThisWallet: kotlin.Boolean,
        val toThisWallet: kotlin.Boolean,
    ) : RequestAction() {
        companion object
    }
    /**
     * Allocate `lamports` from `funder` to create and own an account. `fromThisWallet` is
     * wallet-side knowledge: the funder is one of this wallet's accounts.
     */
    data class CreateAccount(
        val funder: kotlin.String?,
        val account: kotlin.String?,
        val lamports: kotlin.ULong,
        val owner: kotlin.String,
        val fromThisWallet: kotlin.Boolean,
    ) : RequestAction() {
        companion object
    }
    /**
     * Create a token account for `owner` of `mint`, paid by `payer`. `paidByThisWallet` is
     * wallet-side knowledge: the payer is one of this wallet's accounts.
     */
    data class CreateTokenAccount(
        val payer: kotlin.String?,
        val owner: kotlin.String?,
        val mint: kotlin.String?,
        val paidByThisWallet: kotlin.Boolean,
    ) : RequestAction() {
        companion object
    }
    /**
     * Link `newAuthority` to `identity`, authorized by `existingAuthority`.
     */
    data class LinkKey(
        val identity: kotlin.String,
        val newAuthority: kotlin.String,
        val existingAuthority: kotlin.String,
        val isThisWallet: kotlin.Boolean,
    ) : RequestAction() {
        companion object
    }
    /**
     * An SPL memo.
     */
    data class Memo(
        val text: kotlin.String,
    ) : RequestAction() {
        companion object
    }
    /**
     * Anything else: an opaque instruction described by owner program and kind.
     */
    data class Other(
        val programId: kotlin.String,
        val kind: ProgramKind,
        val dangerous: kotlin.Boolean,
    ) : RequestAction() {
        companion object
    }
    /**
     * Revoke any active delegate.
     */
    data class Revoke(
        val source: kotlin.String?,
    ) : RequestAction() {
        companion object
    }
    /**
     * Change an account's owner, freeze authority, etc. A `null` new authority removes that
     * authority.
     */
    data class SetAuthority(
        val account: kotlin.String?,
        val current: kotlin.String?,
        val newAuthority: kotlin.String?,
    ) : RequestAction() {
        companion object
    }
    /**
     * A plain System Program lamport move.
     */
    data class SolTransfer(
        val from: kotlin.String?,
        val to: kotlin.String?,
        val lamports: kotlin.ULong,
        val fromThisWallet: kotlin.Boolean,
    ) : RequestAction() {
        companion object
    }
    /**
     * A token move. `decimals` may be `null`.
     */
    data class TokenTransfer(
        val authority: kotlin.String?,
        val destination: kotlin.String?,
        val mint: kotlin.String?,
        val amount: kotlin.ULong,
        val decimals: kotlin.UByte?,
        val byThisWallet: kotlin.Boolean,
    ) : RequestAction() {
        companion object
    }

    /**
     * Same purpose at the top level: extensions attach to RequestAction.Companion.
     */
    companion object
}
