package raltevio.wallet.ffi

// The result of opening an envelope: the signing key and the dek. Both are destroyed together.
public data class OpenedEnvelope(
    var `key`: SigningKey, 
    var `dek`: Dek
    
) : Disposable {
    /**
     * Hands key and dek together to one Disposable.destroy call, key first.
     */
    override fun destroy() {
        Disposable.destroy(
            this.`key`, 
            this.`dek`
            )
    }
    
    public companion object
}
