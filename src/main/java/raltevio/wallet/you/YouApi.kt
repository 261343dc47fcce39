package raltevio.wallet.you

import raltevio.wallet.signer.TextSignature

/**
 * The account endpoints the app uses, each under the given session.
 */
interface YouApi {
    /** The caller's own profile. */
    fun me(session: String): OwnProfile

    /** The identity dashboard. */
    fun dashboard(session: String): Dashboard

    /** Per-account verification kinds as a pubkey->kind map. */
    fun accountKinds(session: String): Map<String, String>

    /** Jury seats the caller holds. */
    fun jurySeats(session: String): List<JurySeat>

    /** One page of the account's own posts. */
    fun posts(username: String, session: String): List<OwnPost>

    /** Posts that were withheld. */
    fun withheldPosts(session: String): List<OwnPost>

    /** Publishes a withheld post unboosted. */
    fun publishUnboosted(postId: String, session: String)

    /** Groups of the account, with their members. */
    fun groups(session: String): List<MyGroup>

    /**
     * Builds a move of [amount] from the caller's funds into the prepaid balance; the amount is
     * unsigned.
     */
    fun buildMoveToBalance(amount: ULong, session: String): MoveToBalanceBuild

    /**
     * Quotes a withdrawal of [amount] to [destination]; the returned quote carries the fee and the
     * net amount.
     */
    fun buildWithdraw(amount: ULong, destination: String, session: String): WithdrawQuote

    /**
     * Apps connected to the account.
     */
    fun connectedApps(session: String): List<ConnectedApp>

    /**
     * Revokes the connected app named by [integration].
     */
    fun revokeApp(integration: String, session: String)

    /** What deleting the account would remove and what would remain. */
    fun deletionPreview(session: String): DeletionPreview

    /** Fetches the nonce to pass back to [deleteAccount]. */
    fun deletionChallenge(session: String): DeletionChallenge

    /**
     * Deletes the account, proving control of it for the given [nonce].
     *
     * @param signature [format]-encoded signature.
     * @param confirm the confirmation string.
     * @param forfeitFunds whether remaining funds are given up.
     */
    fun deleteAccount(
        nonce: String,
        signature: String,
        format: TextSignature.Format,
        confirm: String,
        forfeitFunds: Boolean,
        session: String,
    )
}
