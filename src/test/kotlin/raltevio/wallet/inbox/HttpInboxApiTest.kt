/*
 * Posts two notifications to a fresh identity, one addressed by identity and one by public key,
 * then reads one page of size 1 through HttpInboxApi. The page must hold only the newer
 * notification with its href and a next offset of 1, and marking all read drops the unread count
 * from 2 to 0.
 */
package raltevio.wallet.inbox

import org.junit.Assert.assertEquals
import org.junit.Test
import raltevio.wallet.ffi.SigningKey
import raltevio.wallet.net.PlatformSession
import stubs.server.StandIns

/** The inbox through the app's client against the stand-in platform. */
class HttpInboxApiTest {
    init {
        StandIns.start()
    }

    @Test
    fun aPageListsTheNewestFirstAndReadingAllClearsTheUnreadCount() {
        SigningKey.generate().use { key ->
            val identity = StandIns.registerIdentity(key.publicKey()).identity
            val cookie = PlatformSession().forKey(key).cookie
            StandIns.notify(identity, "rotation_pending", excerpt = "A new key was asked for")
            val newest = StandIns.notify(key.publicKey(), "jury_seat", path = "/jury/tasks/7")
            val api = HttpInboxApi()
            val page = api.page(limit = 1, offset = 0, session = cookie)
            assertEquals(listOf(newest to "/jury/tasks/7"), page.items.map { it.id to it.href })
            assertEquals(1, page.nextOffset)
            assertEquals(2, api.unread(cookie))
            api.markAllRead(cookie)
            assertEquals(0, api.unread(cookie))
        }
    }
}
