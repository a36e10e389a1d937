/*
 * Each test gets a fresh local API server, its URL put in the system property the app is pointed
 * at, and no stored user or token. The server is stopped and the property removed afterwards.
 * Subclasses call signIn to create or reuse a server user and store its token the way a login
 * does. They call waitFor to pump the main looper while replies arrive on other threads.
 */
package com.mirezo

import android.content.Context
import android.os.Looper
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.response.UserInfo
import com.mirezo.library.utils.UserInfoHolder
import com.mirezo.stubs.server.ApiServer
import com.mirezo.stubs.server.UserRoutes
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Base of the tests: the server stand-in on this machine, the app pointed at it, and no one signed in. */
abstract class ServerTest {
    lateinit var server: ApiServer
    val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = ApiServer().start()
        System.setProperty("mirezo.server", server.url)
        // Stored user and token are wiped, so every test starts signed out whatever an earlier
        // test left behind.
        UserInfoHolder.clearUserInfo()
        ApiClient.clearToken()
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty("mirezo.server")
    }

    /** Signs [phone] in as a successful login does: the user and token stored, the token in use. */
    fun signIn(phone: String = "13800000000", password: String = "secret1"): UserRoutes.User {
        // Reuses the server's user with this phone if there is one, so a second signIn keeps
        // changes made to that user.
        val user = server.users.byPhone(phone) ?: server.users.add(phone, password)
        val token = server.users.login(user)
        UserInfoHolder.clearUserInfo()
        // Through the holder: its preferences object outlives each test's application.
        UserInfoHolder.loginPhone = phone
        // Round-trips a map through the server's Gson to build a UserInfo shaped like a login
        // reply.
        UserInfoHolder.saveUserInfo(server.gson.fromJson(server.gson.toJson(mapOf("token" to token, "info" to user.info)), UserInfo::class.java))
        ApiClient.setToken(token)
        return user
    }

    /** Runs the main looper until [condition] holds (network replies arrive on other threads), at most [millis]. */
    fun waitFor(millis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $millis ms" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // One more pass runs whatever the last reply posted after the condition became true.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
