package raltevio.wallet.platform

/**
 * Scripts that hand the acting account to the page's `window.raltevioApp` object,
 * limited to the expected origin.
 */
object ActingScript {
    /** A Solana address: 32 to 44 base-58 characters. */
    private val ADDRESS = Regex("^[1-9A-HJ-NP-Za-km-z]{32,44}$")

    /** "null" forgets; a quoted literal acts. The one string both scripts share. */
    fun literal(acting: String?): String {
        if (acting == null) return "null"
        // Only base-58 characters can pass, so the value cannot leave its quotes in the script.
        // Anything else throws IllegalArgumentException.
        require(ADDRESS.matches(acting)) { "not a group address" }
        return "\"$acting\""
    }

    /**
     * Written at the moment a page starts; only a top-level page on the given origin
     * gets the acting account.
     */
    fun documentStart(acting: String?, origin: String): String =
        "(function(){" +
            "if(window.top!==window||window.location.origin!==${origin.quoted()})return;" +
            "var a=window.raltevioApp;" +
            "if(a&&a.v===1){a.acting=${literal(acting)};}" +
            "})();"

    /**
     * Sent to the page on screen when the account changes. The origin check runs in
     * the page, so a page on another origin receives nothing.
     */
    fun change(acting: String?, origin: String): String {
        // This is computed once, before the script is built, so a bad address throws and nothing
        // is sent. The property and the event also carry the same literal.
        val literal = literal(acting)
        // Set the property first, then dispatch, so listeners read the new value.
        return "(function(){" +
            "if(window.location.origin!==${origin.quoted()})return;" +
            "var a=window.raltevioApp;" +
            "if(!a||a.v!==1)return;" +
            "a.acting=$literal;" +
            "window.dispatchEvent(new CustomEvent(\"tuathapp:acting\",{detail:{acting:$literal}}));" +
            "})();"
    }

    /** Quotes an origin, refusing any character an origin does not need. */
    private fun String.quoted(): String {
        // Quotes, backslashes and whitespace fail this check, so the origin cannot leave its
        // string literal.
        require(all { it.isLetterOrDigit() || it in ":/.-" }) { "not an origin" }
        return "\"$this\""
    }
}
