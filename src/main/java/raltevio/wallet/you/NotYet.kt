package raltevio.wallet.you

/** The boost has not landed yet but still may; distinct from a failure. */
class NotYet : Exception("the boost may still land")
