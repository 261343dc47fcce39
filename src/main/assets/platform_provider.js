// The wallet provider PlatformView injects at document start on the platform origin. The app
// replaces __RALTEVIO_CONFIG__ with {origin, bridge, name, icon, chain, api} before injecting it.
// It gives the page window.raltevioWallet and carries each request {id, method, params} over the
// bridge listener; the app settles it with {id, result} or {id, error: {code, message}}.
(function (config) {
  'use strict';
  if (window.location.origin !== config.origin) return;
  var bridge = window[config.bridge];
  if (!bridge || window.raltevioWallet) return;

  var nextId = 1;
  var pending = {};
  var listeners = [];
  var accounts = [];

  function setAccounts(list) {
    accounts = Array.isArray(list) ? list : [];
    listeners.slice().forEach(function (listener) {
      try { listener(accounts); } catch (e) { /* a page listener does not stop the others */ }
    });
  }

  bridge.addEventListener('message', function (event) {
    var reply;
    try { reply = JSON.parse(event.data); } catch (e) { return; }
    if (!reply || typeof reply !== 'object') return;
    if (reply.event === 'accounts') { setAccounts(reply.accounts); return; }
    var waiting = pending[reply.id];
    if (!waiting) return;
    delete pending[reply.id];
    if (reply.error) {
      var error = new Error(reply.error.message || 'the wallet refused');
      error.code = reply.error.code;
      waiting.reject(error);
      return;
    }
    var result = reply.result === undefined ? null : reply.result;
    if (waiting.method === 'disconnect') setAccounts([]);
    else if (result && Array.isArray(result.accounts)) setAccounts(result.accounts);
    else if (result && result.account) setAccounts([result.account]);
    waiting.resolve(result);
  });

  function request(method, params) {
    return new Promise(function (resolve, reject) {
      var id = nextId++;
      pending[id] = { method: method, resolve: resolve, reject: reject };
      try {
        bridge.postMessage(JSON.stringify({ id: id, method: method, params: params || {} }));
      } catch (e) {
        delete pending[id];
        reject(e);
      }
    });
  }

  // Bytes go over the bridge as base64; a page may pass a Uint8Array or a base64 string.
  function base64(bytes) {
    if (typeof bytes === 'string') return bytes;
    var text = '';
    for (var i = 0; i < bytes.length; i++) text += String.fromCharCode(bytes[i]);
    return btoa(text);
  }

  var wallet = {
    name: config.name,
    icon: config.icon,
    chain: config.chain,
    api: config.api,
    get accounts() { return accounts.slice(); },
    request: request,
    hello: function () { return request('hello'); },
    connect: function (options) {
      return request('connect', options && options.silent ? { silent: true } : {});
    },
    disconnect: function () { return request('disconnect'); },
    signIn: function (input) { return request('signIn', input || {}); },
    signMessage: function (account, message) {
      return request('signMessage', { account: account, message: base64(message) });
    },
    signTransaction: function (account, transaction, chain) {
      var params = { account: account, transaction: base64(transaction) };
      if (chain) params.chain = chain;
      return request('signTransaction', params);
    },
    session: function (report) { return request('session', report || { signedIn: false }); },
    onAccounts: function (listener) {
      listeners.push(listener);
      return function () {
        var at = listeners.indexOf(listener);
        if (at >= 0) listeners.splice(at, 1);
      };
    },
  };

  Object.defineProperty(window, 'raltevioWallet', { value: Object.freeze(wallet), configurable: false });
})(__RALTEVIO_CONFIG__);
