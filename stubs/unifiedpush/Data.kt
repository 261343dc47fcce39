// Stand-in for the UnifiedPush connector, which is not served here (README, Stand-ins): what the
// connector hands to the app's PushService.
package org.unifiedpush.android.connector.data

/** The Web Push keys (RFC 8291) of an endpoint, base64url without padding. */
class PublicKeySet(val pubKey: String, val auth: String)

class PushEndpoint(val url: String, val pubKeySet: PublicKeySet?)

/** [content] is the plain text when [decrypted], else the bytes as they were posted. */
class PushMessage(val content: ByteArray, val decrypted: Boolean)
