// Stand-in servers (stubs/server): the platform origin's pages in their plainest
// form: one small HTML page for every path, which declares itself to the app (`window.raltevioApp`,
// `data-raltevio-app`), asks the API who is signed in (with the session cookie the app hands over),
// reports that to the wallet through the provider that assets/platform_provider.js injects
// (`window.raltevioWallet.session`), and offers to connect the wallet. The map's labels, which the
// app's page diagnostics fetch, are an empty list.
package stubs.server

class Pages {
    /** The API routes the pages read. */
    val apiRoutes: Map<String, (Call) -> Map<String, Any?>> = mapOf("GET /map/labels" to { _ -> mapOf("labels" to emptyList<Any>()) })

    fun serve(call: Call) {
        if (call.method != "GET" || call.path == "/favicon.ico") return call.replyRaw(404, null)
        val title = call.path.map { if (it.isLetterOrDigit() || it in "/-_.") it else ' ' }.joinToString("")
        call.replyRaw(200, PAGE.replace("__PATH__", title).toByteArray(), "text/html; charset=utf-8")
    }

    private companion object {
        val PAGE = """
            <!doctype html>
            <html lang="en" data-raltevio-app="1">
            <head>
            <meta charset="utf-8">
            <meta name="viewport" content="width=device-width, initial-scale=1">
            <title>Raltevio</title>
            <script>window.raltevioApp = { v: 1, acting: null };</script>
            </head>
            <body>
            <h1>__PATH__</h1>
            <p id="session">Asking who is signed in...</p>
            <button id="connect">Connect the wallet</button>
            <script>
            (function () {
              var wallet = window.raltevioWallet;
              var api = wallet ? wallet.api : '${StandIns.API_BASE}';
              function show(text) { document.getElementById('session').textContent = text; }
              fetch(api + '/auth/me', { credentials: 'include' })
                .then(function (answer) { return answer.ok ? answer.json() : null; })
                .then(function (me) {
                  show(me ? 'Signed in as ' + me.wallet_address : 'Not signed in');
                  if (wallet) wallet.session(me ? { signedIn: true, wallet: me.wallet_address, identity: me.identity_address } : { signedIn: false });
                }, function () { show('The platform cannot be reached'); });
              document.getElementById('connect').onclick = function () {
                if (!wallet) { show('No wallet here'); return; }
                wallet.connect().then(function (answer) {
                  show('Connected: ' + answer.accounts.map(function (a) { return a.address; }).join(', '));
                }, function (error) { show(error.message); });
              };
            })();
            </script>
            </body>
            </html>
        """.trimIndent()
    }
}
