package raltevio.wallet.platform

import raltevio.wallet.net.Json

/**
 * What the wallet can read of a page from outside it: scripts evaluated in the page, and the parse of
 * the answer they give back.
 */
object PageDiagnostics {

    /** The hidden window slot [probe] leaves its answers on. */
    private const val SLOT = "__raltevioDiagnostics"

    /**
     * Reads the page's marker and attribute, the document's state, the stored session and whatever
     * answers [probe] left behind, as one object.
     */
    const val SNAPSHOT = """(function () {
  var out = {};
  try {
    var m = window.raltevioApp;
    out.marker = m && typeof m === 'object' ? ((m.v === 1 || m.version === 1) ? (m.acting ? 'group' : 'person') : 'unknown') : 'absent';
    var root = document.documentElement;
    out.attribute = !!(root && root.hasAttribute('data-raltevio-app'));
    out.ready = String(document.readyState);
    out.path = String(location.pathname);
    out.elements = document.body ? document.body.getElementsByTagName('*').length : -1;
    try {
      var raw = window.localStorage.getItem('raltevio_session');
      if (!raw) {
        out.stored = 'none';
      } else {
        var s = JSON.parse(raw);
        out.stored = (typeof s.expires_at === 'number' && Date.now() > s.expires_at * 1000) ? 'expired' : 'present';
        if (typeof s.verified_at === 'number') out.verifiedHours = Math.floor((Date.now() / 1000 - s.verified_at) / 3600);
      }
    } catch (e) {
      out.stored = 'unreadable';
    }
    var p = window.__raltevioDiagnostics;
    if (p && typeof p === 'object') {
      out.me = String(p.me);
      out.labels = String(p.labels);
    }
  } catch (e) {
    out.error = String(e && e.name);
  }
  return out;
})()"""

    /**
     * Asks the login and labels endpoints with the page's own cookies and leaves each status (or the
     * failure) on a hidden window slot, where [SNAPSHOT] reads it.
     */
    fun probe(apiBase: String): String = """(function (c) {
  var p = { me: 'asking', labels: 'asking' };
  try {
    Object.defineProperty(window, '__raltevioDiagnostics', { value: p, configurable: true, writable: true, enumerable: false });
  } catch (e) {
    return;
  }
  function ask(key, path) {
    fetch(c.api + path, { credentials: 'include', cache: 'no-store' }).then(
      function (r) { p[key] = String(r.status); },
      function (e) { p[key] = 'failed (' + String(e && e.name) + ')'; }
    );
  }
  ask('me', '/auth/me');
  ask('labels', '/map/labels');
})(${Json.encode(mapOf("api" to apiBase.trimEnd('/')))})"""

    /**
     * Parses the answer to [SNAPSHOT]. Null where there is no answer, or one that is not a JSON object.
     */
    fun parse(answer: String?): PageState? {
        if (answer.isNullOrBlank() || answer == "null") return null
        val m = runCatching { Json.decodeObject(answer) }.getOrNull() ?: return null
        return PageState(
            parseWord(m, "marker"),
            m["attribute"] as? Boolean,
            parseWord(m, "ready"),
            parseWord(m, "path"),
            parseNumber(m, "elements"),
            parseWord(m, "stored"),
            parseNumber(m, "verifiedHours"),
            parseWord(m, "me"),
            parseWord(m, "labels"),
            parseWord(m, "error"),
        )
    }

    /** What the page reported; words are cut to [MAX_WORD] characters. */
    data class PageState(
        val marker: String?,
        val attribute: Boolean?,
        val ready: String?,
        val path: String?,
        val elements: Int?,
        val stored: String?,
        val verifiedHours: Int?,
        val me: String?,
        val labels: String?,
        val error: String?,
    )

    private fun parseWord(m: Map<String, Any?>, k: String): String? =
        (m[k] as? String)?.take(MAX_WORD)

    private fun parseNumber(m: Map<String, Any?>, k: String): Int? =
        (m[k] as? Number)?.toInt()

    // Longest word kept from the page's answer.
    private const val MAX_WORD = 200
}
