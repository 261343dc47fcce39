package raltevio.wallet.you

import java.io.IOException

/** A move out of the Balance did not land; [signature] names its transaction. */
class MoveNotLanded(val signature: String) :
    IOException("the move out of the Balance did not land: $signature")
