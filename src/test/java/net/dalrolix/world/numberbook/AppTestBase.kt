package net.dalrolix.world.numberbook

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import android.support.v7.widget.RecyclerView
import android.view.View
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.webservices.APIConstants
import net.dalrolix.world.numberbook.stubserver.DirectoryServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration

/**
 * Starts the server stand-in on a free port for each test and points the app at it. Helpers:
 * waitUntil runs the main looper until a reply has arrived, call talks to the server directly,
 * and newUser/signIn make a registered user and store its session in the app.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: DirectoryServer
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = DirectoryServer.start(0)
        APIConstants.MAIN_ENDPOINT = server.baseUrl() + "api/v1/"
        APIConstants.imageRetrieveURL = server.baseUrl() + "images/"
        APIConstants.deleteImageURL = server.baseUrl() + "api/deleteimage/"
        APIConstants.normalUploadURL = server.baseUrl() + "normal/uploadfile"
        APIConstants.specialUploadURL = server.baseUrl() + "special/uploadfile"
    }

    @After
    fun stopServer() {
        server.stop()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs queued and delayed main-looper work (layout, Picasso) for a moment. */
    fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Gives the phone a connected Wi-Fi entry; Robolectric's own entries carry no type name, which the app's connection check reads. */
    fun online() {
        val wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI")
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi)
    }

    /** Runs the main looper until the condition holds; replies arrive on worker threads. */
    fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMs ms")
            Thread.sleep(20)
        }
    }

    fun pref(key: String): String? = PreferenceManager.getDefaultSharedPreferences(app).getString(key, null)

    fun setPref(key: String, value: String) = PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit()

    /** Sends one request to the server stand-in as the app does and returns the decrypted reply. */
    fun call(endpoint: String, vararg fields: Pair<String, Any>): JSONObject {
        val conn = URL(APIConstants.MAIN_ENDPOINT + endpoint).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        val json = JSONObject()
        fields.forEach { json.put(it.first, it.second) }
        conn.outputStream.use { it.write(("j=" + URLEncoder.encode(DataEncryption.encrypt(json.toString()), "UTF-8")).toByteArray()) }
        return JSONObject(DataEncryption.decrypt(conn.inputStream.bufferedReader().readText()))
    }

    class Session(val userId: String, val token: String, val phone: String)

    /** Registers a phone user with a completed profile, the way the app's login does. */
    fun newUser(phone: String, name: String): Session {
        val userId = call("loguserphone", "phoneNo" to phone, "countryKey" to "965", "countryId" to "KW")
                .getJSONObject("result").getString("userId")
        call("verifyphonecode", "userId" to userId, "code" to server.smsCodeFor(phone))
        val res = call("validateprofiledata", "userId" to userId, "fullName" to name, "gender" to "m")
                .getJSONObject("result").getJSONObject("res")
        return Session(userId, res.getString("token"), phone)
    }

    /** Stores a session in the app's preferences as a completed login does. */
    fun signIn(session: Session, packageId: String = "1") {
        listOf("rtoken" to session.token, "byNumberId" to session.userId, "databaseId" to session.userId,
                "packageID" to packageId, "login_type" to "number", "logged" to "true", "userPhotos" to "null")
                .forEach { setPref(it.first, it.second) }
    }

    /** Uploads a contact list as the given user. */
    fun saveContacts(session: Session, vararg contacts: Pair<String, String>) {
        val list = org.json.JSONArray()
        contacts.forEach { list.put(JSONObject().put("name", it.first).put("phoneNo", it.second)) }
        call("newcontact", "userId" to session.userId, "token" to session.token, "contacts" to list)
    }

    /** A contacts provider that knows no one. */
    class NoContacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(p ?: arrayOf("_id"))
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /** A phone book on MatrixCursor, one number per contact; a "column = ?" selection deletes. */
    class MatrixBook : ContentProvider() {
        val rows = mutableListOf<Map<String, Any>>()
        fun add(vararg people: Pair<String, String>) = apply {
            people.forEach { (name, number) -> rows.add(mapOf("_id" to rows.size + 1, "contact_id" to rows.size + 1,
                    "has_phone_number" to 1, "display_name" to name, "data1" to number, "number" to number)) }
        }
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(p).apply {
            rows.filter { uri.pathSegments[0] != "phone_lookup" || it["data1"] == uri.lastPathSegment }.forEach { r -> addRow(p!!.map { r[it] }) }
        }
        override fun delete(uri: Uri, s: String?, a: Array<String>?): Int {
            val before = rows.size
            rows.removeAll { it[s!!.substringBefore("=").trim()].toString() == a!![0] }
            return before - rows.size
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /** The list's row at this position, once layout has run. */
    fun row(list: RecyclerView, position: Int): View {
        settle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun <T : Activity> T.text(id: Int): String = findViewById<android.widget.TextView>(id).text.toString()
}
