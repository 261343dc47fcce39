// Stand-in servers (stubs/server): a Solana Pay merchant at https://pay.merchant.example,
// answering transaction requests as the Solana Pay spec has them: GET the link gives its label, POST
// it with the paying `account` gives a v0 transaction for that account to sign: a System transfer of
// the link's `amount` lamports to the merchant, with a Memo naming the order, paid by the account.
//   solana:https://pay.merchant.example/checkout?amount=<lamports>&order=<text>
package stubs.server

import java.util.Base64

class Merchant(private val ledger: Ledger) {
    /** Where the merchant is paid. */
    val address = Signer().address

    val routes: Map<String, (Call) -> Map<String, Any?>> = mapOf(
        "GET /checkout" to { _ -> mapOf("label" to LABEL) },
        "POST /checkout" to ::transaction,
    )

    private fun transaction(call: Call): Map<String, Any?> {
        val account = call.body.address("account")
        val amount = call.query["amount"]?.toLongOrNull()?.takeIf { it > 0 } ?: refuse(400, "BAD_REQUEST", "the link names no amount")
        val order = call.query["order"] ?: "order"
        val transfer = Ix(Programs.SYSTEM, listOf(Meta(account, signer = true, writable = true), Meta(address, writable = true)),
            ByteArray(12).also { Le.putU32(it, 0, Executor.SYSTEM_TRANSFER); Le.putU64(it, 4, amount) })
        val memo = Ix(Programs.MEMO, emptyList(), "$LABEL: $order".toByteArray())
        // A v0 message: the app takes no legacy transaction from a merchant.
        val message = Compose.message(account, listOf(transfer, memo), ledger.latestBlockhash(), v0 = true)
        return mapOf(
            "transaction" to Base64.getEncoder().encodeToString(Compose.signed(message, emptyList())),
            "message" to "Thank you for your $order",
        )
    }

    private companion object {
        const val LABEL = "Stand-in shop"
    }
}
