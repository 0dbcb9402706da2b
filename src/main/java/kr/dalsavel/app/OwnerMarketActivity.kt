/*
 * Builds the owner side of a booking marketplace as a set of screen-building functions, each
 * starting with ownerScreen and then adding cards, fields and buttons to body. onCreate picks the
 * first screen from intent extras, and after that moving between screens just means calling
 * another builder from a button, card or back callback. Data comes from JSON endpoints under
 * /api/platform through work, whose second lambda receives the result and draws it. Every change
 * to a booking goes through action, which posts the action name with the booking's version and
 * then rebuilds the detail screen.
 */
package kr.dalsavel.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Activity for business owners, with extra screens for platform operators. It has no state of its
 * own beyond what each screen captures in its closures.
 */
class OwnerMarketActivity : MarketActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A bookingId extra wins over section. A missing or unrecognised section falls through to
        // the booking list.
        if (intent.hasExtra("bookingId")) booking(intent.getStringExtra("bookingId")!!) else when (intent.getStringExtra("section")) {
            "company" -> company()
            "register" -> register()
            "admin" -> admin()
            else -> bookings()
        }
    }

    /**
     * Tab requests do not switch screens here; they close this activity.
     */
    override fun openTab(key: String) = finish()
    /**
     * The back action defaults to finish, so top-level screens close the activity, while nested
     * screens pass a lambda that rebuilds their parent screen. The fixed false is passed to screen
     * for every owner screen.
     */
    fun ownerScreen(title: String, subtitle: String = "", back: () -> Unit = { finish() }) = screen(title, subtitle, back, false)

    fun menu() {
        ownerScreen("고객 예약 관리", "우리 업체를 선택한 고객의 요청을 확인하세요.")
        body.addView(button("예약 요청 · 진행 현황") { bookings() }); body.addView(gap())
        body.addView(button("우리 업체 소개 · 영업시간", true) { company() }); body.addView(gap())
        body.addView(button("고객 후기 · 답글", true) { reviews() }); body.addView(gap())
        body.addView(button("알림 · 운영자 문의", true) { support() })
        // The operator entry appears only when the signed-in user's platformAdmin flag is true.
        if (vault.user.b("platformAdmin")) { body.addView(gap()); body.addView(button("플랫폼 운영 관리", true) { admin() }) }
    }

    fun bookings() {
        // Back from the list goes to the menu instead of closing, because the list is the default
        // start screen.
        ownerScreen("고객 앱 예약", "요청 확인 → 견적 안내 → 고객 동의 → 청소 진행") {
            menu()
        }
        body.addView(button("업체 소개 · 후기 · 운영 설정", true) { menu() })
        body.addView(gap())
        body.addView(button("새로고침", true) { bookings() }); body.addView(gap())
        // The placeholder stays until the rows arrive and is then removed inside the result
        // lambda.
        val loading = loading()
        work({ api.list("/api/platform/bookings") }) { rows ->
            body.removeView(loading)
            // With no rows, only this hint card is shown, because the forEach below has nothing to
            // draw.
            if (rows.isEmpty()) body.addView(card("아직 고객 예약이 없습니다", "업체 소개와 서비스를 등록하고 입점 승인을 받으면 고객이 예약할 수 있어요."))
            // Bookings still waiting for the owner come first
            rows.sortedBy { it.s("status") !in listOf("requested", "cancel_requested") }.forEach { booking ->
                body.addView(card("${booking.s("name")} · ${booking.s("serviceName")}", marketStatus(booking.s("status")) + "\n" + booking.s("scheduledAt").replace('T', ' ') + "\n" + booking.s("address")) { booking(booking.s("id")) })
            }
        }
    }

    /**
     * Loads one booking and offers only the steps that its current status allows. Each step
     * reloads this same screen through action once the request finishes.
     */
    fun booking(bookingId: String) {
        ownerScreen("예약 상세", back = { bookings() })
        val loading = loading()
        work({ api.get("/api/platform/bookings/$bookingId") }) { b ->
            body.removeView(loading)
            // The 'T' separator in scheduledAt is swapped for a space so the date and time read as
            // plain text.
            body.addView(card(marketStatus(b.s("status")), "${b.s("name")} · ${b.s("phone")}\n${b.s("serviceName")} ${b.n("quantity")}${b.s("unit")} · ${b.s("detail")}\n${b.s("scheduledAt").replace('T', ' ')}\n${b.s("address")}\n요청: ${b.s("notes")}"))
            body.addView(button("고객에게 전화", true) { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${b.s("phone")}"))) }); body.addView(gap())
            // Opens a geo URI with a zero coordinate and the encoded address as the search query,
            // which lets a maps app search for the address text.
            body.addView(button("지도에서 주소 보기", true) { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(b.s("address"))))) }); body.addView(gap())
            // A booking in requested has no quote yet, so the amount card starts from quoted
            // onwards.
            if (b.s("status") != "requested") body.addView(card("안내 금액 ${won(b.n("amount"))}", "${b.s("quoteNote")}\n수납 기록 ${won(b.n("paidAmount"))}"))
            // confirmed can skip straight to start without departing, on_the_way can only start,
            // and statuses not listed here get no step button.
            when (b.s("status")) {
                "requested", "quoted" -> {
                    body.addView(button(if (b.s("status") == "quoted") "견적 다시 안내" else "견적 · 일정 안내") { quote(b) }); body.addView(gap())
                }
                "confirmed" -> { body.addView(button("현장으로 출발") { action(b, "depart") }); body.addView(gap()); body.addView(button("청소 시작", true) { action(b, "start") }); body.addView(gap()) }
                "on_the_way" -> { body.addView(button("청소 시작") { action(b, "start") }); body.addView(gap()) }
                "in_progress" -> { body.addView(button("마무리 확인 후 청소 완료") { confirm("청소 완료", "작업 범위, 주변 정리, 고객 안내를 모두 확인했나요?") { action(b, "complete", JSONObject().put("completionChecked", true)) } }); body.addView(gap()) }
                "cancel_requested" -> { body.addView(card("고객 취소 요청", b.s("cancellationReason"))); body.addView(button("취소 승인") { confirm("취소 승인", "고객과 비용 및 반환 내용을 협의한 뒤 승인하세요.") { action(b, "approve_cancel") } }); body.addView(gap()); body.addView(button("협의 내용 전달 · 예약 유지", true) { reason(b, "keep_booking") }); body.addView(gap()) }
            }
            // The checklist is offered only while work is confirmed or under way.
            if (b.s("status") in listOf("confirmed", "on_the_way", "in_progress")) { body.addView(button("현장 점검표", true) { checklist(b) }); body.addView(gap()) }
            // Hands off to MainActivity's jobs page with the booking's name in the phone extra,
            // then finishes this activity.
            if (b.s("jobId").isNotEmpty()) { body.addView(button("작업 사진 · 담당자 · 수납", true) { startActivity(Intent(this, MainActivity::class.java).putExtra("openPage", "jobs").putExtra("phone", b.s("name"))); finish() }); body.addView(gap()) }
            // Cancelling is offered only before cleaning is in progress; cancel_requested has its
            // own approve or keep buttons above.
            if (b.s("status") in listOf("requested", "quoted", "confirmed", "on_the_way")) { body.addView(button("예약 취소", true) { reason(b, "cancel") }); body.addView(gap()) }
            body.addView(label("고객과 예약 문의", 22, true))
            body.addView(gap())
            (b.optJSONArray("messages")?.objects() ?: emptyList()).forEach { body.addView(card(it.s("name"), it.s("body"))) }
            // Earlier messages are drawn above this field; an empty messages array shows none.
            val message = field(body, "문의 답변", multiline = true)
            // One operation id per screen, so repeated taps send the same id
            val operationId = id()
            // On success the screen is rebuilt, which also creates a fresh operationId for the
            // next message.
            body.addView(button("답변 보내기") { work({ api.request("POST", "/api/platform/bookings/$bookingId/messages", JSONObject().put("body", message.text.toString()).put("operationId", operationId)) }) { booking(bookingId) } })
        }
    }

    /**
     * Puts action and version into extra, which is a new object on every call when omitted. The
     * version comes from the JSON loaded when the screen was built, so the request states which
     * copy of the booking the owner acted on.
     */
    fun action(b: JSONObject, action: String, extra: JSONObject = JSONObject()) {
        extra.put("action", action).put("version", b.n("version"))
        work({ api.request("POST", "/api/platform/bookings/${b.s("id")}/action", extra) }) { booking(b.s("id")) }
    }

    fun quote(b: JSONObject) {
        ownerScreen("견적과 작업 범위 안내", "고객이 이 금액과 일정에 동의하면 예약이 확정됩니다.") { booking(b.s("id")) }
        // A first quote starts from the customer's estimate, and a repeated quote starts from the
        // amount already sent.
        val amount = field(body, "최종 안내 금액 (원)", b.n(if (b.s("status") == "requested") "estimate" else "amount").toString(), number = true)
        val note = field(body, "포함 작업 · 제외 작업 · 추가비 조건", b.s("quoteNote"), multiline = true)
        // The first 10 characters of scheduledAt are taken as the date part.
        val scheduledDate = date(body, LocalDate.parse(b.s("scheduledAt").take(10)))
        // Visit times in 30-minute steps over the whole day
        val times = (0..47).map { String.format("%02d:%02d", it / 2, it % 2 * 30) }
        val scheduledTime = choice(body, "방문 시각", times)
        // The last five characters of scheduledAt are matched against the slots, so "...T14:30"
        // selects index 29. A time that is not on a half hour gives -1, which maxOf turns into
        // 00:00.
        scheduledTime.setSelection(maxOf(0, times.indexOf(b.s("scheduledAt").takeLast(5))))
        // A missing or zero duration is shown as 120 minutes.
        val duration = field(body, "예상 소요 시간 (분)", b.n("durationMinutes").takeIf { it > 0 }?.toString() ?: "120", number = true)
        // An unparsable amount is sent as -1 and an unparsable duration as 0. scheduledAt is
        // rebuilt as the chosen date, 'T', and the chosen slot.
        body.addView(button("고객에게 견적 안내") { action(b, "quote", JSONObject().put("amount", amount.text.toString().toLongOrNull() ?: -1L).put("quoteNote", note.text.toString()).put("scheduledAt", "${scheduledDate()}T${times[scheduledTime.selectedItemPosition]}").put("durationMinutes", duration.text.toString().toLongOrNull() ?: 0L)) })
    }

    /**
     * kind is both the title switch and the action name, so it is "cancel" or "keep_booking" as
     * passed from the detail screen.
     */
    fun reason(b: JSONObject, kind: String) {
        ownerScreen(if (kind == "cancel") "예약 취소 사유" else "고객과 협의한 내용", back = { booking(b.s("id")) })
        val text = field(body, "사유 · 협의 내용", multiline = true)
        body.addView(button("내용 전달") { action(b, kind, JSONObject().put("reason", text.text.toString())) })
    }

    fun checklist(b: JSONObject) {
        ownerScreen("현장 마무리 점검", "고객도 예약 상세에서 점검 결과를 볼 수 있어요.") { booking(b.s("id")) }
        // When the booking has no checklist or an empty one, six default items start unticked.
        val items = (b.optJSONArray("checklist")?.objects() ?: emptyList()).ifEmpty { listOf("작업 전 제품·시설 상태 확인", "주변 바닥·가구 보양", "약품·세척 도구 안전 확인", "세척·건조·조립 확인", "작동 확인 및 주변 정리", "고객에게 결과와 관리 방법 안내").map { JSONObject().put("label", it).put("done", false) } }
        // Each label is paired with its checkbox, so saving sends every item, ticked or not, in
        // the same order.
        val rows = items.map { item ->
            item.s("label") to check(body, item.s("label")).also { it.isChecked = item.b("done") }
        }
        body.addView(button("점검 결과 저장") {
            action(b, "checklist", JSONObject().put("checklist", JSONArray(rows.map { (label, box) -> JSONObject().put("label", label).put("done", box.isChecked) })))
        })
    }

    /**
     * Fetches the owner's company and the service catalog together. Only users whose role is admin
     * get the edit form.
     */
    fun company() {
        ownerScreen("우리 업체 소개", "승인된 업체만 고객 앱에 공개됩니다.") { menu() }
        val loading = loading()
        // Both requests run inside one work call, and the result is the pair unpacked below.
        work({ api.get("/api/platform/owner/company") to api.list("/api/platform/catalog") }) { (business, catalog) ->
            body.removeView(loading)
            body.addView(card(marketStatus(business.s("status")), business.s("reviewNote", "업체명과 사업자 정보는 운영자가 확인합니다.")))
            // Any other role sees a read-only name and intro; return@work ends drawing before the
            // form.
            if (vault.user.s("role") != "admin") {
                body.addView(card(business.s("name"), business.s("intro")))
                return@work
            }
            val name = field(body, "업체명", business.s("name"))
            val phone = field(body, "대표 연락처", business.s("phone"))
            val businessNumber = field(body, "사업자등록번호 10자리", business.s("businessNumber"), number = true)
            val region = field(body, "방문 가능한 지역", business.s("region"))
            val address = field(body, "사업장 주소", business.s("address"))
            val intro = field(body, "업체 소개 · 경력 · 작업 방식", business.s("intro"), multiline = true)
            val openHours = (0..23).map { "${it}시" }
            // The spinner position equals the hour, 0 to 23.
            val openHour = choice(body, "영업 시작 시각", openHours).also { it.setSelection(business.n("openHour").toInt()) }
            val closeHours = (1..24).map { "${it}시" }
            // Close hours start at 1, so closeHour 18 sits at position 17. A stored 0 is held at
            // position 0, which shows 1시.
            val closeHour = choice(body, "영업 종료 시각", closeHours).also { it.setSelection((business.n("closeHour").toInt() - 1).coerceAtLeast(0)) }
            val capacity = field(body, "동시에 방문할 수 있는 팀 수", business.n("capacity").toString(), number = true)
            val closed = field(body, "휴무일 (예: 2026-11-01,2026-11-02)", business.s("closedDates"))
            val cancellation = field(body, "취소 · 변경 안내", business.s("cancellationNotice"), multiline = true)
            body.addView(label("제공하는 청소 서비스", 23, true)); body.addView(gap())

            // Keeps each catalog category together with the widgets that edit it.
            data class ServiceInput(val category: String, val enabled: CheckBox, val price: EditText, val description: EditText)

            val rows = business.optJSONArray("services")?.objects() ?: emptyList()
            // One row is built per catalog entry and matched to a saved service whose category
            // equals the catalog id. Unmatched entries start unticked with their inputs hidden.
            val serviceInputs = catalog.map { service ->
                val saved = rows.firstOrNull { it.s("category") == service.s("id") }
                val on = check(body, service.s("name")).apply { isChecked = saved != null }
                val box = column(); body.addView(box); box.visibility = if (saved != null) View.VISIBLE else View.GONE
                // Unticking hides the price and description but keeps their text, so ticking again
                // shows the same values.
                on.setOnCheckedChangeListener { _, checked -> box.visibility = if (checked) View.VISIBLE else View.GONE }
                // A price of 0 is the consultation case named in the label.
                val price = field(box, "${service.s("name")} · ${service.s("unit")}당 기본 금액 (0은 상담)", (saved?.n("price") ?: 0L).toString(), number = true)
                val description = field(box, "작업 안내", saved?.s("description") ?: "")
                ServiceInput(service.s("id"), on, price, description)
            }
            val published = check(body, "승인 후 고객에게 업체 공개").apply { isChecked = business.b("published") }
            body.addView(button("업체 정보 저장 · 검토 요청") {
                // Only ticked services are sent, and an unparsable price is sent as -1.
                val services = serviceInputs.filter { it.enabled.isChecked }.map { service ->
                    JSONObject().put("category", service.category).put("price", service.price.text.toString().toLongOrNull() ?: -1L).put("description", service.description.text.toString())
                }
                // closeHour adds 1 back to the spinner position, undoing the shift used when the
                // form was filled.
                val payload = business.copy().put("name", name.text.toString()).put("phone", phone.text.toString()).put("businessNumber", businessNumber.text.toString()).put("region", region.text.toString()).put("address", address.text.toString()).put("intro", intro.text.toString()).put("openHour", openHour.selectedItemPosition).put("closeHour", closeHour.selectedItemPosition + 1).put("capacity", capacity.text.toString().toLongOrNull() ?: 0L).put("closedDates", closed.text.toString()).put("cancellationNotice", cancellation.text.toString()).put("published", published.isChecked).put("services", JSONArray(services))
                // Reloading the screen after saving shows the status and review note the server
                // now holds.
                work({ api.request("PUT", "/api/platform/owner/company", payload) }) { toast("업체 정보를 저장했습니다."); company() }
            })
        }
    }

    fun reviews() {
        ownerScreen("고객 후기") { menu() }
        // This screen adds no loading placeholder. Reply fields appear only for the admin role.
        work({ api.list("/api/platform/owner/reviews") }) { rows ->
            if (rows.isEmpty()) body.addView(card("아직 후기가 없습니다", "완료된 예약의 고객이 후기를 남길 수 있어요."))
            rows.forEach { review ->
                body.addView(card("★ ${review.n("stars")}", review.s("body") + "\n" + review.s("reply")))
                if (vault.user.s("role") == "admin") {
                    val reply = field(body, "답글", review.s("reply"), multiline = true)
                    body.addView(button("답글 저장", true) { work({ api.request("PUT", "/api/platform/owner/reviews/${review.s("id")}/reply", JSONObject().put("reply", reply.text.toString())) }) { reviews() } }); body.addView(gap())
                }
            }
        }
    }

    fun support() {
        ownerScreen("알림 · 운영자 문의") { menu() }
        work({ api.list("/api/platform/notices") to api.list("/api/platform/support") }) { (notices, tickets) ->
            notices.take(30).forEach { notice -> body.addView(card(notice.s("title"), notice.s("body")) { if (notice.s("booking").isNotEmpty()) booking(notice.s("booking")) }) }
            // Any status other than resolved is shown as still waiting for an answer.
            tickets.forEach { ticket -> body.addView(card(if (ticket.s("status") == "resolved") "답변 완료" else "답변 대기", ticket.s("body") + "\n" + ticket.s("response"))) }
            val text = field(body, "운영자에게 문의", multiline = true)
            body.addView(button("문의 접수") { work({ api.request("POST", "/api/platform/support", JSONObject().put("body", text.text.toString())) }) { support() } })
        }
    }

    /**
     * Sign-up form for a new owner account together with its first company.
     */
    fun register() {
        ownerScreen("사장님 회원가입", "업체별로 고객·직원·예약을 따로 관리합니다.")
        val name = field(body, "사장님 이름")
        val username = field(body, "아이디 (영문 소문자·숫자 3~40자)")
        val password = field(body, "비밀번호 (10자 이상)", password = true)
        val confirm = field(body, "비밀번호 확인", password = true)
        val phone = field(body, "연락처")
        val businessName = field(body, "업체명")
        val businessNumber = field(body, "사업자등록번호 10자리", number = true)
        val region = field(body, "방문 가능 지역")
        body.addView(button("이용 안내 · 개인정보 안내 읽기", true) { work({ api.get("/api/platform/policies") }) { error(it.s("terms") + "\n\n" + it.s("privacy")) } })
        val terms = check(body, "이용 안내에 동의합니다 (필수)")
        val privacy = check(body, "개인정보 수집·이용에 동의합니다 (필수)")
        // Created with an empty action that the listener below replaces.
        val submit = button("가입하기") {}
        // The listener is set directly so the button can be disabled while the request runs
        submit.setOnClickListener {
            // Matching passwords is the only check made here; every other rule in the hints is
            // left to the server.
            if (password.text.toString() != confirm.text.toString()) {
                error("비밀번호 확인이 다릅니다.")
                return@setOnClickListener
            }
            submit.isEnabled = false
            // The owner's phone number is also used as the company phone.
            val account = JSONObject().put("type", "owner").put("name", name.text.toString()).put("username", username.text.toString()).put("password", password.text.toString()).put("phone", phone.text.toString()).put("termsAccepted", terms.isChecked).put("privacyAccepted", privacy.isChecked)
                .put("company", JSONObject().put("name", businessName.text.toString()).put("phone", phone.text.toString()).put("businessNumber", businessNumber.text.toString()).put("region", region.text.toString()))
            // The finally block runs whether the request succeeds or throws, and it re-enables the
            // button through runOnUiThread.
            work({ try { api.request("POST", "/api/platform/auth/register", account) } finally { runOnUiThread { submit.isEnabled = true } } }) {
                toast("가입했습니다. 로그인 후 업체 서비스와 영업시간을 등록하세요."); finish()
            }
        }
        body.addView(submit)
    }

    /**
     * Operator dashboard listing companies and support tickets; tapping an entry opens its review
     * or reply screen.
     */
    fun admin() {
        ownerScreen("플랫폼 운영 관리", "입점 업체의 사업자와 연락처를 확인한 뒤 승인하세요.") { menu() }
        work({ api.get("/api/platform/admin/overview") }) { overview ->
            body.addView(card("회원 ${overview.n("accounts")}명 · 예약 ${overview.n("bookings")}건"))
            // getJSONArray throws when companies or tickets is absent, unlike the optJSONArray
            // calls used elsewhere in the file.
            overview.getJSONArray("companies").objects().forEach { business ->
                body.addView(card(business.s("name"), "${marketStatus(business.s("status"))} · ${business.s("region")}\n${business.s("businessNumber")} · ${business.s("phone")}") { reviewCompany(business) })
            }
            overview.getJSONArray("tickets").objects().forEach { ticket ->
                body.addView(card("운영자 문의 · ${ticket.s("status")}", ticket.s("body")) { replyTicket(ticket) })
            }
        }
    }

    fun reviewCompany(c: JSONObject) {
        ownerScreen("입점 검토 · ${c.s("name")}", back = { admin() })
        body.addView(card(c.s("name"), "${c.s("businessNumber")}\n${c.s("phone")}\n${c.s("region")}\n${c.s("address")}\n${c.s("intro")}"))
        val checked = check(body, "사업자 정보와 연락처를 직접 확인했습니다")
        val note = field(body, "검토 결과 · 사유", c.s("reviewNote"), multiline = true)
        // The same confirm-then-post flow is built for each of the three statuses; only approved
        // passes false as the button's second argument.
        for ((status, text) in listOf("approved" to "입점 승인", "rejected" to "보완 요청", "suspended" to "업체 이용 중지")) {
            body.addView(button(text, status != "approved") {
                confirm(text, "이 검토 결과를 업체에 전달합니다.") {
                    // businessChecked is sent as ticked or not; the server refuses an approval when it
                    // is unticked.
                    work({ api.request("POST", "/api/platform/admin/companies/${c.s("id")}/review", JSONObject().put("status", status).put("reason", note.text.toString()).put("businessChecked", checked.isChecked)) }) { admin() }
                }
            }); body.addView(gap())
        }
    }

    fun replyTicket(t: JSONObject) {
        ownerScreen("운영자 문의 답변", back = { admin() })
        body.addView(card("접수 내용", t.s("body")))
        val response = field(body, "답변", t.s("response"), multiline = true)
        // Saving the response also sets the ticket to resolved, so a ticket cannot be answered
        // here and left open.
        body.addView(button("답변 등록 · 처리 완료") { work({ api.request("POST", "/api/platform/admin/support/${t.s("id")}", JSONObject().put("response", response.text.toString()).put("status", "resolved")) }) { admin() } })
    }
}
