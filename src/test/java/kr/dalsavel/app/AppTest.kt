/*
 * Base for Robolectric tests that drive the app's activities through their visible text while a
 * stub server answers API calls in the same process. Before each test the server is started.
 * Helpers then create accounts, companies and booking actions by calling the server's handle
 * method directly, and signIn stores a session in shared preferences before an activity is built.
 * The screen helpers gather the views of every showing dialog and of screen. see, tap, type and
 * until idle the main looper repeatedly until the wanted text or view appears, and fail with all
 * shown texts after about ten seconds.
 */
package kr.dalsavel.app

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Drives the screens as a person does, against the server in stubs/. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Each test sets this before any screen helper runs, because roots() reads its window and an
     * unset value throws.
     */
    lateinit var screen: Activity
    val server get() = StubServer.running!!
    val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() = StubServer.start()

    /**
     * Sends the body as JSON bytes with no query parameters and casts the answer to JSONObject, so
     * a path that answers with an array must go through list instead.
     */
    fun call(method: String, path: String, body: JSONObject = JSONObject(), token: String = "") =
        server.handle(method, path, emptyMap(), body.toString().toByteArray(), "application/json", token) as JSONObject

    fun list(path: String, token: String) = (server.handle("GET", path, emptyMap(), ByteArray(0), "", token) as org.json.JSONArray).objects()

    /**
     * The default audience is business; customer accounts pass "customer", as customerAccount
     * does.
     */
    fun login(username: String, password: String = PASSWORD, audience: String = "business") =
        call("POST", "/api/platform/auth/login", JSONObject().put("username", username).put("password", password).put("audience", audience))

    /**
     * Registers a customer with both consents given and returns the login answer, whose token then
     * acts as that customer.
     */
    fun customerAccount(): JSONObject {
        val name = "c" + id().take(10)
        call("POST", "/api/platform/auth/register", JSONObject().put("type", "customer").put("name", "김고객").put("phone", "01055550000")
            .put("username", name).put("password", PASSWORD).put("termsAccepted", true).put("privacyAccepted", true))
        return login(name, audience = "customer")
    }

    /** An owner with a company; approved and published with two services when [open]. */
    fun owner(open: Boolean = true): JSONObject {
        // The returned session is the login answer plus the username, and plus companyId when
        // open. Tests build the company name shown on screen as "반짝" followed by that username.
        val name = "o" + id().take(10)
        call("POST", "/api/platform/auth/register", JSONObject().put("type", "owner").put("name", "박사장").put("username", name).put("password", PASSWORD)
            .put("phone", "0212345678").put("termsAccepted", true).put("privacyAccepted", true)
            .put("company", JSONObject().put("name", "반짝$name").put("phone", "0212345678").put("businessNumber", "1234567890").put("region", "마포구")))
        val session = login(name).put("username", name)
        if (open) {
            val company = call("GET", "/api/platform/owner/company", token = session.s("token"))
            // Opening hours 0 to 24 with capacity 1 give one bookable slot per hour, so 24 a day.
            // The booking tests count on that number.
            call("PUT", "/api/platform/owner/company", company.put("openHour", 0).put("closeHour", 24).put("capacity", 1).put("published", true).put("intro", "꼼꼼한 청소")
                .put("services", org.json.JSONArray().put(JSONObject().put("category", "aircon").put("price", 50000).put("description", "분해 세척"))
                    .put(JSONObject().put("category", "home").put("price", 0).put("description", "상담 후 안내"))), session.s("token"))
            // The platform admin approves the company with the business check ticked, using a
            // token of its own.
            call("POST", "/api/platform/admin/companies/${company.s("id")}/review", JSONObject().put("status", "approved").put("businessChecked", true), platformToken())
            session.put("companyId", company.s("id"))
        }
        return session
    }

    /** A booking action at the booking's current version, as the given side. */
    fun act(token: String, booking: String, action: String, extra: JSONObject = JSONObject()): JSONObject {
        // Reads the booking first so the action carries its current version. A stale version is
        // refused, as the owner tests show with a 409.
        val current = call("GET", "/api/platform/bookings/$booking", token = token)
        return call("POST", "/api/platform/bookings/$booking/action", extra.put("action", action).put("version", current.n("version")), token)
    }

    fun platformToken() = login(StubServer.ADMIN_USERNAME, StubServer.ADMIN_PASSWORD).s("token")

    /**
     * commit() writes synchronously, so an activity built right after this call sees the stored
     * token and user.
     */
    fun signIn(prefs: String, session: JSONObject) {
        context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit()
            .putString("token", session.s("token")).putString("user", session.getJSONObject("user").toString()).commit()
    }

    // ----- the screen -----

    fun roots(): List<View> = ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed().map { it.window!!.decorView } + screen.window.decorView
    fun views(root: View): List<View> = listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()
    /**
     * Only views that are actually shown count, so hidden pages and dismissed dialogs drop out.
     */
    fun all() = roots().flatMap { views(it) }.filter { it.isShown }
    fun texts() = all().filterIsInstance<TextView>().joinToString("\n") { it.text.toString() }
    fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    /**
     * Idles the main looper five times with a pause of millis/5 + 5 ms after each. settle() waits
     * about 25 ms in all and settle(100) about 125 ms, which gives background threads time to post
     * their results.
     */
    fun settle(millis: Long = 0) {
        repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(millis / 5 + 5) }
    }

    /** Waits until the screen shows [text], running the work that the app hands to its threads. */
    fun see(text: String): String {
        // Runs up to 500 rounds of 20 ms, about ten seconds, before it fails and reports
        // everything shown.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (texts().contains(text)) return texts()
            Thread.sleep(20)
        }
        throw AssertionError("not shown: $text\n---\n${texts()}")
    }

    fun tap(text: String, index: Int = 0) {
        see(text)
        // EditTexts are left out so typed text or hints never count as a button.
        val labels = all().filter { it is TextView && it !is EditText }.map { it as TextView }
        // Walks up the parents to the first clickable view, so tapping a label inside a clickable
        // row clicks the row.
        fun clickable(view: View): View? = if (view.isClickable) view else (view.parent as? View)?.let { clickable(it) }
        // An exact match wins. Only when none exists are labels starting with the text taken, so
        // tap("견적 도착") can hit "견적 도착 · 에어컨 청소".
        val targets = labels.filter { it.text.toString() == text }.ifEmpty { labels.filter { it.text.toString().startsWith(text) } }
        // index counts only matched labels that have a clickable ancestor, in roots() order.
        val view = targets.mapNotNull { clickable(it) }.getOrNull(index) ?: throw AssertionError("not clickable: $text")
        view.performClick()
        settle()
    }

    fun type(hint: String, value: String, index: Int = 0) {
        // Fields are matched by hint, exactly first and by prefix otherwise, as tap does with
        // labels; index picks among fields with the same hint.
        fun inputs() = all().filterIsInstance<EditText>().let { fields ->
            fields.filter { it.hint?.toString() == hint }.ifEmpty { fields.filter { it.hint?.toString()?.startsWith(hint) == true } }
        }
        // Waits for the field to exist, since a form may be drawn only after a looper pass.
        until { inputs().size > index }
        inputs()[index].setText(value)
    }

    /** Waits until [condition] holds, running the main looper meanwhile. */
    fun until(condition: () -> Boolean) {
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (condition()) return; Thread.sleep(20) }
        throw AssertionError("condition not met\n---\n${texts()}")
    }

    fun spinner(index: Int) = all().filterIsInstance<Spinner>()[index]

    fun pickDate(date: LocalDate) {
        // Needs a DatePickerDialog on top, as opened by tapping the date field. updateDate takes a
        // zero-based month, so April is passed as 3.
        val picker = dialog() as DatePickerDialog
        picker.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        settle()
    }

    companion object {
        const val PASSWORD = "password-123"
    }
}
