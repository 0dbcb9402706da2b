/*
 * Answers the app's HTTPS calls from one in-memory object. serve parses the query, bearer token,
 * body and content type. handle routes on method and path and hands /api/business/ paths to the
 * private business overload for business accounts. handle is synchronized, so requests change the
 * shared maps of accounts, sessions, companies, bookings, records and messages one at a time. Any
 * Refusal becomes its own status code and an error JSON, and any other exception becomes 400.
 * Booking actions also update the linked job, and job status changes and message or snapshot reads
 * queue and deliver texts.
 */
package kr.dalsavel.app

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.Security
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * REPLACEMENT for the API server at https://api.app-server.example, which cannot be had here.
 * It keeps its data in memory, seeds only the service catalog and one platform admin account, and
 * applies the rules that the app's screens describe. Served on 127.0.0.1:443 with the certificate
 * that the build makes; the name reaches this machine through -Djdk.net.hosts.file.
 */
class StubServer {
    class Refusal(val code: Int, message: String) : Exception(message)

    private val accounts = mutableListOf(JSONObject().put("id", "platform").put("username", ADMIN_USERNAME).put("password", ADMIN_PASSWORD)
        .put("name", "플랫폼 운영자").put("type", "business").put("role", "staff").put("companyId", "").put("platformAdmin", true).put("active", 1))
    private val sessions = mutableMapOf<String, String>()
    private val catalog = listOf(
        listOf("aircon", "에어컨 청소", "대", "에어컨 종류 (벽걸이·스탠드·시스템)"),
        listOf("washer", "세탁기 청소", "대", "세탁기 종류 (통돌이·드럼)"),
        listOf("home", "입주 청소", "평", "집 구조와 현재 상태"),
        listOf("move", "이사 청소", "평", "이사 날짜와 짐 상태"),
        listOf("office", "사무실 청소", "평", "사무실 구조와 청소 주기"),
    ).map { (id, name, unit, guide) -> JSONObject().put("id", id).put("name", name).put("unit", unit).put("guide", guide) }
    private val companies = mutableListOf<JSONObject>()
    private val bookings = mutableListOf<JSONObject>()
    private val notices = mutableListOf<JSONObject>()
    private val tickets = mutableListOf<JSONObject>()
    private val favorites = mutableMapOf<String, MutableSet<String>>()
    private val addresses = mutableMapOf<String, MutableMap<String, JSONObject>>()
    private val challenges = mutableMapOf<String, JSONObject>()
    private val signups = mutableMapOf<String, JSONObject>()
    private val done = mutableMapOf<String, JSONObject>()
    // Business data of each company: records by kind and id, messages, SMS settings and photos.
    private val records = mutableMapOf<String, MutableMap<String, MutableMap<String, JSONObject>>>()
    private val messages = mutableMapOf<String, MutableList<JSONObject>>()
    private val sms = mutableMapOf<String, JSONObject>()
    private val photos = mutableMapOf<String, Pair<String, ByteArray>>()

    private fun refuse(code: Int, message: String): Nothing = throw Refusal(code, message)
    private fun now() = Instant.now().toString()
    private fun kinds(company: String) = records.getOrPut(company) { mutableMapOf() }
    private fun table(company: String, kind: String) = kinds(company).getOrPut(kind) { linkedMapOf() }
    private fun public(a: JSONObject) = JSONObject().put("id", a.s("id")).put("username", a.s("username")).put("name", a.s("name"))
        .put("phone", a.s("phone")).put("type", a.s("type")).put("role", a.s("role")).put("companyId", a.s("companyId"))
        .put("platformAdmin", a.b("platformAdmin")).put("active", a.n("active"))
    private fun company(id: String) = companies.firstOrNull { it.s("id") == id } ?: refuse(404, "업체를 찾을 수 없습니다.")
    private fun notify(account: String, title: String, body: String, booking: String = "") {
        notices.add(JSONObject().put("id", id()).put("account", account).put("title", title).put("body", body).put("booking", booking).put("read", false).put("createdAt", now()))
    }
    private fun notifyCompany(company: String, title: String, body: String, booking: String = "") =
        accounts.filter { it.s("companyId") == company && it.s("role") == "admin" }.forEach { notify(it.s("id"), title, body, booking) }

    // Repeating an operation id answers what the first request answered.
    private fun once(account: String, operation: String, work: () -> JSONObject): JSONObject {
        if (operation.isEmpty()) return work()
        return done["$account:$operation"] ?: work().also { done["$account:$operation"] = it }
    }

    private fun session(token: String): JSONObject {
        val account = accounts.firstOrNull { it.s("id") == sessions[token] } ?: refuse(401, "다시 로그인해 주세요.")
        if (account.n("active") != 1L) refuse(401, "사용이 중지된 계정입니다.")
        return account
    }

    private fun business(token: String) = session(token).also { if (it.s("type") != "business") refuse(403, "업체 계정으로 로그인해 주세요.") }
    private fun admin(token: String) = business(token).also { if (it.s("role") != "admin") refuse(403, "관리자만 할 수 있습니다.") }

    private fun issue(account: JSONObject): JSONObject {
        val token = id() + id()
        sessions[token] = account.s("id")
        return JSONObject().put("token", token).put("user", public(account))
    }

    private fun expire(account: String, keep: String = "") = sessions.entries.removeIf { it.value == account && it.key != keep }

    private fun register(body: JSONObject): JSONObject {
        val owner = body.s("type") == "owner"
        val username = body.s("username").trim()
        if (body.s("name").isBlank()) refuse(400, "이름을 입력해 주세요.")
        if (!username.matches(Regex(if (owner) "[a-z0-9]{3,40}" else "[A-Za-z0-9]{3,40}"))) refuse(400, if (owner) "아이디는 영문 소문자·숫자 3~40자입니다." else "아이디는 영문·숫자 3자 이상입니다.")
        if (accounts.any { it.s("username").equals(username, true) }) refuse(409, "이미 사용 중인 아이디입니다.")
        if (body.s("password").length < 10) refuse(400, "비밀번호는 10자 이상입니다.")
        if (!body.b("termsAccepted") || !body.b("privacyAccepted")) refuse(400, "필수 안내에 동의해 주세요.")
        val account = JSONObject().put("id", id()).put("username", username).put("password", body.s("password")).put("name", body.s("name").trim())
            .put("phone", phone(body.s("phone"))).put("active", 1).put("type", if (owner) "business" else "customer")
        if (owner) {
            val c = body.optJSONObject("company") ?: JSONObject()
            if (c.s("name").isBlank()) refuse(400, "업체명을 입력해 주세요.")
            if (!c.s("businessNumber").matches(Regex("[0-9]{10}"))) refuse(400, "사업자등록번호 10자리를 입력해 주세요.")
            val company = JSONObject().put("id", id()).put("name", c.s("name").trim()).put("phone", phone(c.s("phone"))).put("businessNumber", c.s("businessNumber"))
                .put("region", c.s("region").trim()).put("address", "").put("intro", "").put("openHour", 9).put("closeHour", 18).put("capacity", 1)
                .put("closedDates", "").put("cancellationNotice", "").put("published", false).put("status", "pending").put("reviewNote", JSONObject.NULL).put("services", JSONArray())
            companies.add(company)
            account.put("role", "admin").put("companyId", company.s("id"))
            // The automatic message texts that the messages page lists; no screen creates them.
            listOf("confirmed" to "예약 확정 안내", "reminder" to "방문 전날 안내", "completed" to "작업 완료 안내").forEach { (event, name) ->
                val template = JSONObject().put("id", id()).put("name", name).put("event", event).put("active", false).put("version", 1).put("createdAt", now())
                    .put("body", "[{업체명}] {고객명}님, {예약일시} {작업명} $name 드립니다. 문의 {업체전화}")
                table(company.s("id"), "templates")[template.s("id")] = template
            }
        }
        accounts.add(account)
        return public(account)
    }

    // Start times within open hours, on open days, not yet past, with a team free at that time.
    // A booking holds a team from its start for its duration, and for at least its one-hour slot.
    private fun slots(company: JSONObject, date: LocalDate): List<String> {
        if (company.s("closedDates").split(",").any { it.trim() == date.toString() }) return emptyList()
        return (company.n("openHour") until company.n("closeHour")).map { "${date}T%02d:00".format(it) }.filter { slot ->
            val start = LocalDateTime.parse(slot)
            start.isAfter(LocalDateTime.now()) && bookings.count {
                it.s("companyId") == company.s("id") && it.s("status") != "cancelled" && LocalDateTime.parse(it.s("scheduledAt")).let { at ->
                    at.isBefore(start.plusHours(1)) && at.plusMinutes(maxOf(60L, it.n("durationMinutes"))).isAfter(start)
                }
            } < company.n("capacity")
        }
    }

    private fun summary(c: JSONObject): JSONObject {
        val reviews = bookings.filter { it.s("companyId") == c.s("id") }.mapNotNull { it.optJSONObject("review") }
        val rating = if (reviews.isEmpty()) "0.0" else "%.1f".format(reviews.map { it.n("stars") }.average())
        return c.copy().put("rating", rating).put("reviewCount", reviews.size).put("reviews", JSONArray(reviews))
    }

    private fun visible(c: JSONObject) = c.s("status") == "approved" && c.b("published")

    private fun booking(id: String, account: JSONObject): JSONObject {
        val b = bookings.firstOrNull { it.s("id") == id } ?: refuse(404, "예약을 찾을 수 없습니다.")
        if (b.s("customerId") != account.s("id") && b.s("companyId") != account.s("companyId")) refuse(403, "이 예약을 볼 수 없습니다.")
        return b
    }

    private fun view(b: JSONObject): JSONObject {
        val c = company(b.s("companyId"))
        val paid = table(c.s("id"), "payments").values.filter { b.s("jobId").isNotEmpty() && it.s("jobId") == b.s("jobId") }.sumOf { it.n("amount") }
        return b.copy().put("companyName", c.s("name")).put("companyPhone", c.s("phone")).put("cancellationNotice", c.s("cancellationNotice")).put("paidAmount", paid)
    }

    // The business job that an accepted booking became follows the booking's state.
    private fun followJob(b: JSONObject) {
        val jobs = table(b.s("companyId"), "jobs")
        val job = jobs[b.s("jobId")] ?: return
        val status = mapOf("on_the_way" to "confirmed", "cancel_requested" to "confirmed")[b.s("status")] ?: b.s("status")
        jobs[job.s("id")] = job.put("status", status).put("scheduledAt", b.s("scheduledAt")).put("amount", b.n("amount"))
            .put("version", job.n("version") + 1).put("updatedAt", now())
    }

    private fun act(b: JSONObject, account: JSONObject, body: JSONObject): JSONObject {
        if (body.n("version") != b.n("version")) refuse(409, "예약 정보가 바뀌었습니다. 새로 불러온 뒤 다시 확인해 주세요.")
        val owner = b.s("companyId") == account.s("companyId")
        val status = b.s("status")
        fun need(vararg states: String) { if (status !in states) refuse(409, "지금 상태에서는 할 수 없는 요청입니다.") }
        fun reason() = body.s("reason").trim().ifEmpty { refuse(400, "사유를 입력해 주세요.") }
        val customerNotice: String
        when (if (owner) "owner:" + body.s("action") else "customer:" + body.s("action")) {
            "owner:quote" -> {
                need("requested", "quoted")
                if (body.n("amount") !in 0..999_999_999) refuse(400, "금액을 확인해 주세요.")
                if (body.n("durationMinutes") !in 15..1440) refuse(400, "소요 시간은 15~1,440분입니다.")
                if (body.s("quoteNote").isBlank()) refuse(400, "작업 범위를 적어 주세요.")
                val at = runCatching { LocalDateTime.parse(body.s("scheduledAt")) }.getOrNull() ?: refuse(400, "방문 일시를 확인해 주세요.")
                b.put("status", "quoted").put("amount", body.n("amount")).put("quoteNote", body.s("quoteNote")).put("durationMinutes", body.n("durationMinutes")).put("scheduledAt", at.toString())
                customerNotice = "견적이 도착했어요"
            }
            "owner:depart" -> { need("confirmed"); b.put("status", "on_the_way"); customerNotice = "업체가 출발했어요" }
            "owner:start" -> { need("confirmed", "on_the_way"); b.put("status", "in_progress"); customerNotice = "청소를 시작했어요" }
            "owner:complete" -> {
                need("in_progress")
                if (!body.b("completionChecked")) refuse(400, "마무리 점검을 확인해 주세요.")
                b.put("status", "completed"); customerNotice = "청소를 마쳤어요. 후기를 남겨 주세요"
            }
            "owner:cancel" -> { need("requested", "quoted", "confirmed", "on_the_way"); b.put("status", "cancelled").put("cancellationReason", reason()); customerNotice = "업체가 예약을 취소했어요" }
            "owner:approve_cancel" -> { need("cancel_requested"); b.put("status", "cancelled"); customerNotice = "취소 요청이 승인됐어요" }
            "owner:keep_booking" -> { need("cancel_requested"); b.put("cancellationResponse", reason()).put("status", b.s("previousStatus")); customerNotice = "업체가 협의 내용을 보냈어요" }
            "owner:checklist" -> { need("confirmed", "on_the_way", "in_progress"); b.put("checklist", body.optJSONArray("checklist") ?: JSONArray()); customerNotice = "현장 점검표가 갱신됐어요" }
            "customer:accept" -> {
                need("quoted")
                if (!body.b("quoteAccepted")) refuse(400, "견적 내용을 확인하고 동의해 주세요.")
                val job = JSONObject().put("id", id()).put("marketBookingId", b.s("id")).put("title", b.s("serviceName")).put("customerName", b.s("name"))
                    .put("address", b.s("address")).put("durationMinutes", b.n("durationMinutes")).put("notes", b.s("notes")).put("assignedTo", "").put("version", 0).put("createdAt", now())
                table(b.s("companyId"), "jobs")[job.s("id")] = job
                b.put("status", "confirmed").put("jobId", job.s("id"))
                notifyCompany(b.s("companyId"), "예약 확정", "${b.s("name")} 고객이 견적에 동의했습니다.", b.s("id")); customerNotice = ""
            }
            "customer:cancel" -> {
                need("requested", "quoted", "confirmed", "on_the_way")
                // Before a confirmed visit the customer cancels at once; after it the company decides.
                b.put("cancellationReason", reason()).put("previousStatus", status).put("status", if (status in setOf("requested", "quoted")) "cancelled" else "cancel_requested")
                notifyCompany(b.s("companyId"), "고객 취소 요청", b.s("cancellationReason"), b.s("id")); customerNotice = ""
            }
            else -> refuse(403, "할 수 없는 요청입니다.")
        }
        if (customerNotice.isNotEmpty()) notify(b.s("customerId"), customerNotice, b.s("serviceName"), b.s("id"))
        b.put("version", b.n("version") + 1).put("updatedAt", now())
        followJob(b)
        return view(b)
    }

    private fun saveRecord(company: String, account: JSONObject, kind: String, id: String, body: JSONObject): JSONObject {
        if (kind !in KINDS) refuse(400, "알 수 없는 기록입니다.")
        if (kind in setOf("services", "templates") && account.s("role") != "admin") refuse(403, "관리자만 변경할 수 있습니다.")
        val rows = table(company, kind)
        val old = rows[id]
        if ((old?.n("version") ?: 0L) != body.n("version")) refuse(409, if (old == null) "서버에서 삭제된 기록입니다." else "다른 기기에서 먼저 변경했습니다. 서버 값을 확인하세요.")
        if (kind == "customers") {
            val number = phone(body.s("phone"))
            if (!validPhone(number)) refuse(400, "전화번호를 확인하세요.")
            if (rows.values.any { it.s("id") != id && it.s("phone") == number }) refuse(409, "이미 등록된 전화번호입니다.")
            body.put("phone", number)
        }
        val row = body.copy().put("id", id).put("version", body.n("version") + 1).put("createdAt", old?.s("createdAt") ?: now()).put("updatedAt", now())
        row.remove("operationId")
        if (kind == "jobs" && old != null && old.s("marketBookingId").isNotEmpty()) {
            // Status and amount of a customer app booking change on the booking only.
            listOf("marketBookingId", "status", "amount", "scheduledAt", "title", "customerName").forEach { row.put(it, old.opt(it)) }
        }
        rows[id] = row
        if (kind == "jobs" && row.s("status") != old?.s("status") && row.s("status") in setOf("confirmed", "completed")) automate(company, row, row.s("status"))
        return row
    }

    private fun queue(company: String, c: JSONObject, text: String, due: String) = JSONObject().put("id", id()).put("customerId", c.s("id")).put("phone", c.s("phone"))
        .put("body", text).put("due", due).put("status", "pending").put("error", if (c.b("smsConsent")) "" else "수신 미확인 고객").put("provider_id", "").put("createdAt", now())
        .also { messages.getOrPut(company) { mutableListOf() }.add(it) }

    // With 자동 안내 on, one message per job and event, from the company's active template for that event.
    private fun automate(company: String, job: JSONObject, event: String) {
        if (sms[company]?.b("automation") != true || messages[company].orEmpty().any { it.s("jobId") == job.s("id") && it.s("event") == event }) return
        val template = table(company, "templates").values.firstOrNull { it.s("event") == event && it.b("active") } ?: return
        val customer = table(company, "customers")[job.s("customerId")] ?: return
        val c = company(company)
        val text = mapOf("{업체명}" to c.s("name"), "{업체전화}" to c.s("phone"), "{고객명}" to customer.s("name"), "{예약일시}" to job.s("scheduledAt").replace('T', ' '),
            "{작업명}" to job.s("title"), "{금액}" to "%,d원".format(job.n("amount"))).entries.fold(template.s("body")) { body, (key, value) -> body.replace(key, value) }
        queue(company, customer, text, "").put("jobId", job.s("id")).put("event", event)
    }

    // Reads of the messages or the snapshot queue tomorrow's visit notices, then, while sending is
    // enabled, process the pending messages that are due: simulated, or sent through the provider.
    private fun deliver(company: String) {
        val tomorrow = LocalDate.now().plusDays(1).toString()
        table(company, "jobs").values.filter { it.s("status") == "confirmed" && it.s("scheduledAt").startsWith(tomorrow) }.forEach { automate(company, it, "reminder") }
        val s = sms[company]?.takeIf { it.b("enabled") } ?: return
        messages[company].orEmpty().filter { it.s("status") == "pending" && runCatching { !LocalDateTime.parse(it.s("due")).isAfter(LocalDateTime.now()) }.getOrDefault(true) }.forEach { m ->
            when {
                table(company, "customers")[m.s("customerId")]?.b("smsConsent") != true -> m.put("status", "failed").put("error", "수신 미확인 고객")
                s.s("mode") == "live" -> m.put("status", "sent").put("error", "").put("provider_id", SmsProvider.send(s.s("sender"), m.s("phone"), m.s("body")))
                else -> m.put("status", "simulated").put("error", "")
            }
        }
    }

    private fun snapshot(company: String): JSONObject {
        val result = JSONObject().put("serverTime", now()).put("serverEpoch", EPOCH)
        KINDS.forEach { result.put(it, JSONArray(table(company, it).values.toList())) }
        result.put("users", JSONArray(accounts.filter { company.isNotEmpty() && it.s("companyId") == company }.map { public(it) }))
        result.put("photos", JSONArray(photos.entries.filter { it.value.first.startsWith("$company/") }.map { JSONObject().put("id", it.key).put("job_id", it.value.first.substringAfter("/")) }))
        return result.put("business", businessInfo(company))
    }

    private fun businessInfo(company: String): JSONObject {
        val c = companies.firstOrNull { it.s("id") == company }
        return JSONObject().put("name", c?.s("name").orEmpty()).put("phone", c?.s("phone").orEmpty()).put("address", c?.s("address").orEmpty())
    }

    private fun password(account: JSONObject, body: JSONObject, token: String): JSONObject {
        if (account.s("password").isNotEmpty() && body.s("currentPassword") != account.s("password")) refuse(400, "현재 비밀번호가 맞지 않습니다.")
        if (body.s("password").length < 10) refuse(400, "비밀번호는 10자 이상입니다.")
        account.put("password", body.s("password"))
        expire(account.s("id"))
        return JSONObject().put("ok", true)
    }

    @Synchronized
    fun handle(method: String, path: String, query: Map<String, String>, raw: ByteArray, type: String, token: String): Any {
        val body = if (raw.isNotEmpty() && type.startsWith("application/json")) JSONObject(String(raw, Charsets.UTF_8)) else JSONObject()
        val p = path.removePrefix("/api/").split("/")
        val route = "$method ${p.joinToString("/")}"
        fun user() = session(token)
        fun mine(b: JSONObject) = if (b.s("customerId") == user().s("id")) b else refuse(403, "본인 예약만 변경할 수 있습니다.")
        return when {
            route == "POST platform/auth/login" -> {
                val a = accounts.firstOrNull { it.s("username").equals(body.s("username"), true) && it.s("password").isNotEmpty() && it.s("password") == body.s("password") }
                    ?: refuse(401, "아이디 또는 비밀번호가 맞지 않습니다.")
                if (a.n("active") != 1L) refuse(403, "사용이 중지된 계정입니다.")
                if ((body.s("audience") == "customer") != (a.s("type") == "customer")) refuse(403, if (a.s("type") == "customer") "고객 계정은 고객 앱에서 로그인해 주세요." else "업체 계정은 사장님 앱에서 로그인해 주세요.")
                issue(a)
            }
            route == "POST platform/auth/register" -> register(body)
            route in setOf("POST platform/auth/logout", "POST business/auth/logout") -> { user(); sessions.remove(token); JSONObject() }
            route in setOf("POST platform/auth/password", "POST business/auth/password") -> password(user(), body, token)
            route == "GET platform/me" -> public(user())
            route == "PUT platform/me" -> {
                if (body.s("name").isBlank()) refuse(400, "이름을 입력해 주세요.")
                public(user().put("name", body.s("name").trim()).put("phone", phone(body.s("phone"))))
            }
            route == "GET platform/auth/social/config" -> JSONObject().put("kakao", true).put("google", true).put("googleClientId", "stub-google-client")
            route == "POST platform/auth/social/challenge" -> {
                val link = body.s("intent") == "link"
                val challenge = JSONObject().put("challenge", id()).put("nonce", id()).put("provider", body.s("provider")).put("account", if (link) user().s("id") else "")
                challenges[challenge.s("challenge")] = challenge
                JSONObject().put("challenge", challenge.s("challenge")).put("nonce", challenge.s("nonce"))
            }
            route == "POST platform/auth/social/complete" -> {
                val challenge = challenges.remove(body.s("challenge")) ?: refuse(400, "간편 로그인을 다시 시작해 주세요.")
                val proof = runCatching { JSONObject(body.s("credential")) }.getOrNull()
                if (proof == null || proof.s("nonce") != challenge.s("nonce") || proof.s("provider") != challenge.s("provider") || proof.s("subject").isEmpty()) refuse(401, "간편 로그인 확인에 실패했습니다.")
                val key = "social_" + proof.s("provider")
                val owner = accounts.firstOrNull { it.s(key) == proof.s("subject") }
                when {
                    challenge.s("account").isNotEmpty() -> {
                        if (owner != null && owner.s("id") != challenge.s("account")) refuse(409, "다른 계정에 연결된 간편 로그인입니다.")
                        accounts.first { it.s("id") == challenge.s("account") }.put(key, proof.s("subject"))
                        JSONObject().put("linked", true)
                    }
                    owner != null -> issue(owner)
                    else -> {
                        val ticket = id()
                        signups[ticket] = proof
                        JSONObject().put("registrationRequired", true).put("ticket", ticket).put("provider", proof.s("provider")).put("name", proof.s("subject").substringBefore("@"))
                    }
                }
            }
            route == "POST platform/auth/social/register" -> {
                val proof = signups[body.s("ticket")] ?: refuse(400, "간편 로그인을 다시 시작해 주세요.")
                if (body.s("name").isBlank()) refuse(400, "이름을 입력해 주세요.")
                if (!body.b("termsAccepted") || !body.b("privacyAccepted")) refuse(400, "필수 안내에 동의해 주세요.")
                signups.remove(body.s("ticket"))
                val account = JSONObject().put("id", id()).put("username", "").put("password", "").put("name", body.s("name").trim()).put("phone", phone(body.s("phone")))
                    .put("type", "customer").put("active", 1).put("social_" + proof.s("provider"), proof.s("subject"))
                accounts.add(account)
                issue(account)
            }
            route == "GET platform/auth/social/connections" -> user().let { a ->
                JSONObject().put("hasPassword", a.s("password").isNotEmpty()).put("providers", JSONArray(listOf("kakao", "google").filter { a.s("social_$it").isNotEmpty() }))
            }
            method == "DELETE" && p.take(4) == listOf("platform", "auth", "social", "connections") -> user().let { a ->
                val linked = listOf("kakao", "google").filter { a.s("social_$it").isNotEmpty() }
                if (p[4] !in linked) refuse(404, "연결되지 않은 로그인 방법입니다.")
                if (a.s("password").isEmpty() && linked.size == 1) refuse(409, "마지막 로그인 방법은 해제할 수 없습니다.")
                a.remove("social_" + p[4]); JSONObject()
            }
            route == "GET platform/catalog" -> JSONArray(catalog)
            route == "GET platform/policies" -> JSONObject().put("terms", TERMS).put("privacy", PRIVACY)
            route == "GET platform/companies" -> {
                val region = query["region"].orEmpty(); val category = query["category"].orEmpty()
                JSONArray(companies.filter { c ->
                    visible(c) && (region.isEmpty() || c.s("region").contains(region) || c.s("name").contains(region) || region.contains(c.s("region"))) &&
                        (category.isEmpty() || c.getJSONArray("services").objects().any { it.s("category") == category })
                }.map { summary(it) })
            }
            method == "GET" && p[0] == "platform" && p[1] == "companies" -> {
                val c = company(p[2]).takeIf { visible(it) } ?: refuse(404, "공개되지 않은 업체입니다.")
                if (p.size > 3) {
                    val date = runCatching { LocalDate.parse(query["date"]) }.getOrNull() ?: refuse(400, "날짜를 확인해 주세요.")
                    JSONObject().put("date", date.toString()).put("slots", JSONArray(slots(c, date)))
                } else summary(c)
            }
            route == "GET platform/favorites" -> JSONArray(favorites[user().s("id")].orEmpty().mapNotNull { f -> companies.firstOrNull { it.s("id") == f } }.map { summary(it) })
            method == "PUT" && p[1] == "favorites" -> {
                val saved = favorites.getOrPut(user().s("id")) { linkedSetOf() }
                if (body.b("saved")) saved.add(company(p[2]).s("id")) else saved.remove(p[2])
                JSONObject().put("saved", body.b("saved"))
            }
            route == "GET platform/addresses" -> JSONArray(addresses[user().s("id")].orEmpty().values.toList())
            method == "PUT" && p[1] == "addresses" -> {
                if (body.s("label").isBlank()) refuse(400, "주소 별칭을 입력해 주세요.")
                if (body.s("address").length < 5) refuse(400, "주소를 검색하거나 입력해 주세요.")
                body.put("id", p[2]).also { addresses.getOrPut(user().s("id")) { linkedMapOf() }[p[2]] = it }
            }
            method == "DELETE" && p[1] == "addresses" -> { addresses[user().s("id")]?.remove(p[2]) ?: refuse(404, "주소를 찾을 수 없습니다."); JSONObject() }
            route == "POST platform/bookings" -> user().let { a ->
                if (a.s("type") != "customer") refuse(403, "고객 계정으로 예약해 주세요.")
                once(a.s("id"), body.s("operationId")) {
                    val c = company(body.s("companyId")).takeIf { visible(it) } ?: refuse(404, "예약할 수 없는 업체입니다.")
                    val service = c.getJSONArray("services").objects().firstOrNull { it.s("category") == body.s("category") } ?: refuse(400, "이 업체가 제공하지 않는 청소입니다.")
                    val category = catalog.first { it.s("id") == service.s("category") }
                    if (!body.b("shareConsent")) refuse(400, "예약 정보 전달에 동의해 주세요.")
                    if (body.n("quantity") !in 1..999) refuse(400, "수량을 확인해 주세요.")
                    if (body.s("name").isBlank()) refuse(400, "예약자 이름을 입력해 주세요.")
                    if (!validPhone(phone(body.s("phone")))) refuse(400, "연락처를 확인해 주세요.")
                    if (body.s("address").length < 5) refuse(400, "방문 주소를 입력해 주세요.")
                    val at = body.s("scheduledAt")
                    if (at !in runCatching { slots(c, LocalDate.parse(at.take(10))) }.getOrDefault(emptyList())) refuse(409, "선택한 시간은 예약할 수 없어요. 다른 시간을 골라 주세요.")
                    val b = JSONObject().put("id", id()).put("companyId", c.s("id")).put("customerId", a.s("id")).put("category", category.s("id"))
                        .put("serviceName", category.s("name")).put("unit", category.s("unit")).put("quantity", body.n("quantity")).put("detail", body.s("detail"))
                        .put("name", body.s("name").trim()).put("phone", phone(body.s("phone"))).put("address", body.s("address")).put("region", body.s("region"))
                        .put("notes", body.s("notes")).put("scheduledAt", at).put("status", "requested").put("version", 1).put("estimate", service.n("price") * body.n("quantity"))
                        .put("amount", 0).put("quoteNote", "").put("durationMinutes", 0).put("jobId", "").put("messages", JSONArray()).put("createdAt", now())
                    bookings.add(b)
                    notifyCompany(c.s("id"), "새 예약 요청", "${b.s("name")} · ${b.s("serviceName")} · ${at.replace('T', ' ')}", b.s("id"))
                    view(b)
                }
            }
            route == "GET platform/bookings" -> user().let { a ->
                JSONArray(bookings.filter { it.s("customerId") == a.s("id") || (a.s("companyId").isNotEmpty() && it.s("companyId") == a.s("companyId")) }
                    .sortedByDescending { it.s("createdAt") }.map { view(it) })
            }
            method == "GET" && p[1] == "bookings" -> view(booking(p[2], user()))
            method == "POST" && p[1] == "bookings" && p.getOrNull(3) == "action" -> act(booking(p[2], user()), user(), body)
            method == "POST" && p[1] == "bookings" && p.getOrNull(3) == "messages" -> user().let { a ->
                val b = booking(p[2], a)
                if (body.s("body").isBlank()) refuse(400, "내용을 입력해 주세요.")
                once(a.s("id"), body.s("operationId")) {
                    val fromOwner = b.s("companyId") == a.s("companyId")
                    b.getJSONArray("messages").put(JSONObject().put("name", if (fromOwner) company(b.s("companyId")).s("name") else b.s("name")).put("body", body.s("body").trim()).put("at", now()))
                    if (fromOwner) notify(b.s("customerId"), "업체 답변", body.s("body"), b.s("id")) else notifyCompany(b.s("companyId"), "고객 문의", body.s("body"), b.s("id"))
                    view(b)
                }
            }
            method == "POST" && p[1] == "bookings" && p.getOrNull(3) == "review" -> {
                val b = mine(booking(p[2], user()))
                if (b.s("status") != "completed") refuse(409, "청소가 끝난 뒤 후기를 남길 수 있어요.")
                if (b.has("review")) refuse(409, "이미 후기를 남겼어요.")
                if (body.n("stars") !in 1..5) refuse(400, "별점을 선택해 주세요.")
                if (body.s("body").trim().length < 5) refuse(400, "후기는 5자 이상 적어 주세요.")
                b.put("review", JSONObject().put("id", b.s("id")).put("stars", body.n("stars")).put("body", body.s("body").trim()).put("reply", "").put("createdAt", now()))
                notifyCompany(b.s("companyId"), "새 후기", body.s("body"), b.s("id"))
                view(b)
            }
            route == "GET platform/notices" -> JSONArray(notices.filter { it.s("account") == user().s("id") }.reversed())
            route == "POST platform/notices/read" -> { notices.filter { it.s("account") == user().s("id") }.forEach { it.put("read", true) }; JSONObject() }
            route == "GET platform/support" -> JSONArray(tickets.filter { it.s("account") == user().s("id") }.reversed())
            route == "POST platform/support" -> {
                if (body.s("body").trim().length < 5) refuse(400, "문의 내용을 5자 이상 적어 주세요.")
                JSONObject().put("id", id()).put("account", user().s("id")).put("body", body.s("body").trim()).put("bookingId", body.s("bookingId"))
                    .put("status", "open").put("response", "").put("createdAt", now()).also { tickets.add(it) }
            }
            route == "GET platform/owner/company" -> company(business(token).s("companyId"))
            route == "PUT platform/owner/company" -> {
                val c = company(admin(token).s("companyId"))
                if (body.s("name").isBlank()) refuse(400, "업체명을 입력하세요.")
                if (!body.s("businessNumber").matches(Regex("[0-9]{10}"))) refuse(400, "사업자등록번호 10자리를 입력하세요.")
                if (body.n("openHour") !in 0..23 || body.n("closeHour") !in 1..24 || body.n("openHour") >= body.n("closeHour")) refuse(400, "영업 시작은 종료보다 빨라야 합니다.")
                if (body.n("capacity") !in 1..50) refuse(400, "동시에 방문할 수 있는 팀 수는 1~50입니다.")
                if (body.s("closedDates").split(",").map { it.trim() }.filter { it.isNotEmpty() }.any { runCatching { LocalDate.parse(it) }.isFailure }) refuse(400, "휴무일은 2026-11-01 형식으로 적어 주세요.")
                val services = body.optJSONArray("services")?.objects().orEmpty()
                if (services.any { s -> s.n("price") < 0 || catalog.none { it.s("id") == s.s("category") } }) refuse(400, "서비스 금액을 확인하세요.")
                listOf("name", "phone", "businessNumber", "region", "address", "intro", "openHour", "closeHour", "capacity", "closedDates", "cancellationNotice", "published", "services")
                    .forEach { c.put(it, body.opt(it)) }
                // Every saved change goes back to the platform for review; the note is the admin's only.
                c.put("status", "pending").put("reviewNote", JSONObject.NULL)
            }
            route == "GET platform/owner/reviews" -> {
                val company = business(token).s("companyId")
                JSONArray(bookings.filter { it.s("companyId") == company }.mapNotNull { it.optJSONObject("review") })
            }
            method == "PUT" && p.take(3) == listOf("platform", "owner", "reviews") -> {
                val company = admin(token).s("companyId")
                val b = bookings.firstOrNull { it.s("companyId") == company && it.optJSONObject("review")?.s("id") == p[3] } ?: refuse(404, "후기를 찾을 수 없습니다.")
                if (body.s("reply").isBlank()) refuse(400, "답글 내용을 입력해 주세요.")
                b.getJSONObject("review").put("reply", body.s("reply").trim())
                notify(b.s("customerId"), "사장님 답글", body.s("reply"), b.s("id"))
                b.getJSONObject("review")
            }
            p[0] == "platform" && p[1] == "admin" -> {
                if (!user().b("platformAdmin")) refuse(403, "플랫폼 운영자만 할 수 있습니다.")
                when {
                    route == "GET platform/admin/overview" -> JSONObject().put("accounts", accounts.size).put("bookings", bookings.size)
                        .put("companies", JSONArray(companies.sortedBy { it.s("status") != "pending" }))
                        .put("tickets", JSONArray(tickets.sortedBy { it.s("status") == "resolved" }))
                    method == "POST" && p[2] == "companies" -> {
                        val c = company(p[3])
                        if (body.s("status") !in setOf("approved", "rejected", "suspended")) refuse(400, "검토 결과를 선택하세요.")
                        if (body.s("status") != "approved" && body.s("reason").isBlank()) refuse(400, "사유를 적어 주세요.")
                        if (body.s("status") == "approved" && !body.b("businessChecked")) refuse(400, "사업자 정보와 연락처를 확인한 뒤 승인해 주세요.")
                        c.put("status", body.s("status")).put("reviewNote", body.s("reason").ifBlank { JSONObject.NULL })
                        notifyCompany(c.s("id"), "입점 검토 결과", body.s("reason").ifEmpty { "입점이 승인되었습니다." })
                        c
                    }
                    method == "POST" && p[2] == "support" -> {
                        val t = tickets.firstOrNull { it.s("id") == p[3] } ?: refuse(404, "문의를 찾을 수 없습니다.")
                        if (body.s("response").isBlank()) refuse(400, "답변을 적어 주세요.")
                        t.put("response", body.s("response").trim()).put("status", "resolved")
                        notify(t.s("account"), "운영자 답변", t.s("response"), t.s("bookingId"))
                        t
                    }
                    else -> refuse(404, "없는 경로입니다.")
                }
            }
            p[0] == "business" -> business(method, p.drop(1), query, raw, type, body, business(token))
            else -> refuse(404, "없는 경로입니다.")
        }
    }

    private fun business(method: String, p: List<String>, query: Map<String, String>, raw: ByteArray, type: String, body: JSONObject, a: JSONObject): Any {
        val company = a.s("companyId")
        fun needAdmin() { if (a.s("role") != "admin") refuse(403, "관리자만 할 수 있습니다.") }
        return when ("$method ${p[0]}") {
            "GET snapshot" -> { deliver(company); snapshot(company) }
            "PUT records" -> once(a.s("id"), body.s("operationId")) { saveRecord(company, a, p[1], p[2], body) }
            "DELETE records" -> once(a.s("id"), query["operationId"].orEmpty()) {
                val rows = table(company, p[1])
                val old = rows[p[2]] ?: refuse(404, "이미 삭제된 기록입니다.")
                if (old.n("version") != query["version"]?.toLongOrNull()) refuse(409, "다른 기기에서 먼저 변경했습니다. 동기화 후 다시 시도하세요.")
                if (p[1] == "customers" && table(company, "jobs").values.any { it.s("customerId") == p[2] }) refuse(409, "작업 이력이 있는 고객은 삭제 대신 보관 상태로 변경하세요.")
                rows.remove(p[2])!!
            }
            "POST calls" -> once(a.s("id"), body.s("eventId")) {
                val number = phone(body.s("phone"))
                if (!validPhone(number)) refuse(400, "전화번호를 확인할 수 없습니다.")
                // A customer's number is no new inquiry; the call is still accepted.
                table(company, "customers").values.firstOrNull { it.s("phone") == number }?.let { return@once JSONObject().put("customerId", it.s("id")) }
                val rows = table(company, "inquiries")
                val open = rows.values.firstOrNull { it.s("phone") == number && it.s("status") == "new" }
                val row = (open ?: JSONObject().put("id", id()).put("name", "").put("phone", number).put("status", "new").put("version", 0).put("createdAt", now()))
                row.put("notes", "전화 수신 " + body.s("occurredAt").replace('T', ' ').take(16)).put("version", row.n("version") + 1).put("updatedAt", now())
                rows[row.s("id")] = row
                row
            }
            "GET messages" -> { deliver(company); JSONArray(messages[company].orEmpty().reversed()) }
            "POST messages" -> if (p.size > 1) {
                val m = messages[company].orEmpty().firstOrNull { it.s("id") == p[1] } ?: refuse(404, "문자를 찾을 수 없습니다.")
                if (m.s("status") != "pending") refuse(409, "발송 대기 중인 문자만 취소할 수 있습니다.")
                m.put("status", "cancelled")
            } else once(a.s("id"), body.s("operationId")) {
                val c = table(company, "customers")[body.s("customerId")] ?: refuse(400, "고객을 선택하세요.")
                if (body.s("body").length !in 1..1000) refuse(400, "문자 내용을 확인하세요.")
                queue(company, c, body.s("body"), body.s("due"))
            }
            "GET users" -> { needAdmin(); JSONArray(accounts.filter { it.s("companyId") == company }.map { public(it) }) }
            "POST users" -> {
                needAdmin()
                if (body.s("name").isBlank()) refuse(400, "이름을 입력하세요.")
                if (!body.s("username").matches(Regex("[a-z0-9]{3,40}"))) refuse(400, "아이디는 영문 소문자·숫자 3~40자입니다.")
                if (accounts.any { it.s("username").equals(body.s("username"), true) }) refuse(409, "이미 사용 중인 아이디입니다.")
                if (body.s("password").length < 10) refuse(400, "비밀번호는 10자 이상입니다.")
                val staff = JSONObject().put("id", id()).put("username", body.s("username")).put("password", body.s("password")).put("name", body.s("name").trim())
                    .put("type", "business").put("role", "staff").put("companyId", company).put("active", 1)
                accounts.add(staff)
                public(staff)
            }
            "PUT users" -> {
                needAdmin()
                val staff = accounts.firstOrNull { it.s("id") == p[1] && it.s("companyId") == company } ?: refuse(404, "직원을 찾을 수 없습니다.")
                if (body.s("name").isBlank()) refuse(400, "이름을 입력하세요.")
                if (body.s("password").isNotEmpty() && body.s("password").length < 10) refuse(400, "비밀번호는 10자 이상입니다.")
                // The owner's admin account stays admin and active.
                staff.put("name", body.s("name").trim())
                if (staff.s("role") != "admin") staff.put("active", if (body.optBoolean("active", true)) 1 else 0)
                if (body.s("password").isNotEmpty()) staff.put("password", body.s("password"))
                expire(staff.s("id"))
                public(staff)
            }
            "GET settings" -> {
                val s = sms.getOrPut(company) { JSONObject().put("enabled", false).put("mode", "simulation").put("sender", "").put("automation", false).put("apiKey", "").put("apiSecret", "") }
                JSONObject().put("business", businessInfo(company)).put("server", JSONObject().put("epoch", EPOCH))
                    .put("sms", s.copy().put("apiKey", "").put("apiSecret", "").put("keySaved", s.s("apiKey").isNotEmpty()))
            }
            "PUT settings" -> {
                needAdmin()
                if (p[1] == "business") {
                    if (body.s("name").isBlank()) refuse(400, "업체명을 입력하세요.")
                    company(company).put("name", body.s("name").trim()).put("phone", phone(body.s("phone"))).put("address", body.s("address").trim())
                } else {
                    val s = (sms[company] ?: JSONObject()).copy()
                    if (body.s("mode") !in setOf("simulation", "live")) refuse(400, "발송 모드를 선택하세요.")
                    listOf("enabled", "mode", "sender", "automation").forEach { s.put(it, body.opt(it)) }
                    // Empty key fields keep what was saved.
                    listOf("apiKey", "apiSecret").filter { body.s(it).isNotEmpty() }.forEach { s.put(it, body.s(it)) }
                    if (s.s("mode") == "live" && s.b("enabled") && (s.s("apiKey").isEmpty() || s.s("apiSecret").isEmpty() || s.s("sender").isEmpty())) refuse(400, "실제 발송에는 발신번호와 API Key, Secret이 필요합니다.")
                    sms[company] = s
                    s.copy().put("apiKey", "").put("apiSecret", "")
                }
            }
            "POST admin" -> {
                needAdmin()
                val file = File(System.getProperty("java.io.tmpdir"), "dalsavel-backup/${company}-${System.currentTimeMillis()}.json")
                file.parentFile.mkdirs()
                file.writeText(snapshot(company).put("messages", JSONArray(messages[company].orEmpty())).toString(2))
                JSONObject().put("path", file.absolutePath)
            }
            "POST jobs" -> {
                if (!table(company, "jobs").containsKey(p[1])) refuse(404, "작업을 찾을 수 없습니다.")
                if (type !in setOf("image/jpeg", "image/png", "image/webp")) refuse(415, "JPG·PNG·WebP 사진만 올릴 수 있습니다.")
                if (raw.isEmpty() || raw.size > 10 * 1024 * 1024) refuse(413, "사진은 10MB 이하로 선택하세요.")
                if (photos.values.count { it.first == "$company/${p[1]}" } >= 30) refuse(409, "작업당 사진은 30장까지입니다.")
                val photo = id()
                photos[photo] = "$company/${p[1]}" to raw
                JSONObject().put("id", photo).put("job_id", p[1])
            }
            "GET photos" -> photos[p[1]]?.takeIf { it.first.startsWith("$company/") }?.second ?: refuse(404, "사진을 찾을 수 없습니다.")
            else -> refuse(404, "없는 경로입니다.")
        }
    }

    private fun serve(exchange: HttpExchange) {
        val (code, answer) = try {
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
            200 to handle(exchange.requestMethod, exchange.requestURI.path, query, exchange.requestBody.readBytes(),
                exchange.requestHeaders.getFirst("Content-Type").orEmpty(), token)
        } catch (refusal: Refusal) {
            refusal.code to JSONObject().put("error", refusal.message)
        } catch (e: Exception) {
            400 to JSONObject().put("error", "요청을 처리할 수 없습니다. (${e.message})")
        }
        // Api.upload shows a refusal's body as it is, so the photo upload answers one in plain text.
        val plain = code != 200 && exchange.requestMethod == "POST" && exchange.requestURI.path.endsWith("/photos")
        val bytes = if (plain) (answer as JSONObject).s("error").toByteArray() else if (answer is ByteArray) answer else answer.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", if (plain) "text/plain; charset=utf-8" else if (answer is ByteArray) "application/octet-stream" else "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val ADMIN_USERNAME = "platform"
        const val ADMIN_PASSWORD = "platform-admin-2026"
        val KINDS = listOf("customers", "jobs", "payments", "expenses", "inquiries", "services", "templates")
        val EPOCH = Instant.now().toString()
        const val TERMS = "깔끔하루는 고객과 청소업체를 연결합니다. 금액과 작업 범위는 업체의 견적에 고객이 동의하면 확정되고, 결제는 업체에 직접 합니다."
        const val PRIVACY = "예약에 필요한 이름·연락처·주소를 받아 고객이 동의한 업체에만 전달합니다. 탈퇴는 문의·도움 요청으로 접수합니다."

        var running: StubServer? = null

        /** Starts the server once per JVM, on 127.0.0.1:443 with the build's key pair. */
        @Synchronized
        fun start() {
            if (running != null) return
            val keys = KeyStore.getInstance("PKCS12")
            val password = "changeit".toCharArray()
            FileInputStream(System.getProperty("stub.keystore", "target/stub-server.p12")).use { keys.load(it, password) }
            val factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, password) }
            val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(factory.keyManagers, null, null) }
            // The JDK's TLS sets up its named curves once per JVM and fails with Conscrypt, which
            // Robolectric puts first, as the EC parameter provider: set them up without it.
            val conscrypt = Security.getProviders().filter { it.name == "Conscrypt" }
            conscrypt.forEach { Security.removeProvider(it.name) }
            try { tls.createSSLEngine() } finally { conscrypt.forEach { Security.insertProviderAt(it, 1) } }
            val state = StubServer().also { running = it }
            HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
                httpsConfigurator = HttpsConfigurator(tls)
                executor = Executors.newCachedThreadPool()
                createContext("/") { exchange -> state.serve(exchange) }
                start()
            }
        }
    }
}
