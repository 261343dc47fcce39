package raltevio.wallet.platform

/**
 * The document-start script that tells the app when the page is taking credentials, so that
 * leaving for a password manager or a passkey prompt does not lock the wallet at once
 * ([raltevio.wallet.BriefAbsence]). It posts one word per change to the
 * `raltevioCredentialFocus` listener; [parse] reads it back.
 */
object CredentialFocusScript {

    /** What the page reported. */
    enum class Signal(val word: String) {
        /** A credential field got the focus. */
        FOCUS("focus"),

        /** The credential field lost it. */
        BLUR("blur"),

        /** A passkey prompt opened (`navigator.credentials.get` or `create`). */
        PASSKEY("passkey"),

        /** That prompt settled, either way. */
        PASSKEY_DONE("passkey_done"),
    }

    /** The signal a message carries, or null for anything else. */
    fun parse(data: String?): Signal? = Signal.entries.firstOrNull { it.word == data }

    /**
     * Only the top-level page reports. A credential field is a password input or one whose
     * `autocomplete` names a username, a password or a one-time code.
     */
    val SOURCE: String =
        "(function(){" +
            "if(window.top!==window)return;" +
            "var c=window.raltevioCredentialFocus;if(!c)return;" +
            "function post(w){try{c.postMessage(w);}catch(e){}}" +
            "function credential(t){" +
            "if(!t||t.tagName!==\"INPUT\")return false;" +
            "if((t.type||\"\").toLowerCase()===\"password\")return true;" +
            "var a=(t.getAttribute(\"autocomplete\")||\"\").toLowerCase();" +
            "return /username|password|one-time-code|webauthn/.test(a);}" +
            "document.addEventListener(\"focusin\",function(e){if(credential(e.target))post(\"${Signal.FOCUS.word}\");},true);" +
            "document.addEventListener(\"focusout\",function(e){if(credential(e.target))post(\"${Signal.BLUR.word}\");},true);" +
            "var k=navigator.credentials;if(!k)return;" +
            "[\"get\",\"create\"].forEach(function(m){" +
            "var f=k[m];if(typeof f!==\"function\")return;" +
            "k[m]=function(){" +
            "post(\"${Signal.PASSKEY.word}\");" +
            "var done=function(){post(\"${Signal.PASSKEY_DONE.word}\");};" +
            "var p;try{p=f.apply(k,arguments);}catch(e){done();throw e;}" +
            "Promise.resolve(p).then(done,done);" +
            "return p;};});" +
            "})();"
}
