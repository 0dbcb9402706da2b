/*
 * Drives the owner's market console through booking handling, cancel requests, the company
 * profile, reviews, notices, sign-up and platform administration. requested and confirmed prepare
 * a booking through the server, as the customer and owner would. console then stores a session in
 * the "vault" preferences and builds the console with string extras that pick a section or a
 * booking. Assertions read the server back with the customer's or owner's token to check what the
 * screens sent.
 */
package kr.dalsavel.app

import android.content.Intent
import android.net.Uri
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class OwnerTest : AppTest() {
    lateinit var company: JSONObject
    lateinit var customer: JSONObject
    lateinit var booking: JSONObject
    val tomorrow: LocalDate = LocalDate.now().plusDays(1)

    /**
     * Each call builds a new activity and replaces screen, so later helpers read the new console.
     */
    fun console(session: JSONObject, vararg extras: Pair<String, String>): OwnerMarketActivity {
        signIn("vault", session)
        val intent = Intent(context, OwnerMarketActivity::class.java)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        screen = Robolectric.buildActivity(OwnerMarketActivity::class.java, intent).setup().get()
        return screen as OwnerMarketActivity
    }

    fun requested() {
        company = owner()
        customer = customerAccount()
        // Two aircon units at the owner's base price of 50,000 won, for tomorrow at 09:00.
        booking = call("POST", "/api/platform/bookings", JSONObject().put("companyId", company.s("companyId")).put("category", "aircon").put("quantity", 2)
            .put("name", "김고객").put("phone", "01055550000").put("address", "서울 마포구 월드컵로 1").put("region", "마포구")
            .put("scheduledAt", "${tomorrow}T09:00").put("shareConsent", true).put("operationId", id()), customer.s("token"))
    }

    fun customerDoes(action: String, extra: JSONObject = JSONObject()) = act(customer.s("token"), booking.s("id"), action, extra)

    fun confirmed() {
        requested()
        // The quote moves the time to 10:00 for 90 minutes, and the customer then accepts it.
        act(company.s("token"), booking.s("id"), "quote", JSONObject().put("amount", 90000).put("quoteNote", "기본").put("scheduledAt", "${tomorrow}T10:00").put("durationMinutes", 90))
        customerDoes("accept", JSONObject().put("quoteAccepted", true))
    }

    @Test
    fun bookingIsQuotedCarriedOutAndHandedToTheWorkspace() {
        requested()
        console(company)
        tap("김고객 · 에어컨 청소")
        see("견적 요청")
        tap("견적 · 일정 안내")
        type("포함 작업", "실외기 포함")
        tap("고객에게 견적 안내")
        // No amount was typed, so the suggested amount is the quantity times the base price: 2 ×
        // 50,000 = 100,000.
        see("안내 금액 100,000원")
        // Sending the quote without changing the time keeps the requested 09:00.
        assertEquals("${tomorrow}T09:00", call("GET", "/api/platform/bookings/${booking.s("id")}", token = customer.s("token")).s("scheduledAt"))
        tap("고객에게 전화")
        assertEquals(Uri.parse("tel:01055550000"), shadowOf(screen).nextStartedActivity.data)
        tap("지도에서 주소 보기")
        // The map button starts an intent with a geo URI for the address.
        assertEquals("geo", shadowOf(screen).nextStartedActivity.data!!.scheme)
        // The customer accepts between screens, and going back and reopening loads the confirmed
        // booking.
        customerDoes("accept", JSONObject().put("quoteAccepted", true))
        tap("‹ 뒤로"); tap("김고객 · 에어컨 청소")
        tap("현장 점검표"); tap("주변 바닥·가구 보양"); tap("점검 결과 저장")
        see("현장으로 출발"); tap("현장으로 출발")
        see("현장으로 이동 중"); tap("청소 시작")
        tap("마무리 확인 후 청소 완료"); tap("확인")
        see("청소 완료")
        type("문의 답변", "감사합니다"); tap("답변 보내기")
        see("감사합니다")
        val reviewed = call("GET", "/api/platform/bookings/${booking.s("id")}", token = customer.s("token"))
        // The ticked checklist item is saved on the booking the customer sees.
        assertTrue(reviewed.getJSONArray("checklist").objects().single { it.s("label") == "주변 바닥·가구 보양" }.b("done"))
        tap("작업 사진 · 담당자 · 수납")
        val handed = shadowOf(screen).nextStartedActivity
        assertEquals("jobs", handed.getStringExtra("openPage"))
        // The started intent is given to the workspace activity itself, which must sync the
        // booking in as a job before the job can be shown.
        val main = Robolectric.buildActivity(MainActivity::class.java, handed).setup().get()
        screen = main
        until { main.records("jobs").isNotEmpty() }
        main.render()
        tap("김고객 · 에어컨 청소")
        see("예약 상태와 금액은 고객 예약 화면에서 변경합니다.")
        tap("고객 예약 상세")
        assertEquals(booking.s("id"), shadowOf(screen).nextStartedActivity.getStringExtra("bookingId"))
    }

    @Test
    fun cancelRequestIsKeptOrApprovedAndStaleVersionsAreRefused() {
        confirmed()
        console(company, "bookingId" to booking.s("id"))
        see("현장으로 출발")
        // The customer cancels after the console drew the booking, so the depart action carries an
        // old version.
        customerDoes("cancel", JSONObject().put("reason", "이사 일정 변경"))
        tap("현장으로 출발")
        see("예약 정보가 바뀌었습니다."); tap("확인")
        (screen as OwnerMarketActivity).booking(booking.s("id"))
        // Reloading the booking shows the cancel request with its reason.
        see("이사 일정 변경")
        tap("협의 내용 전달 · 예약 유지")
        type("사유", "다음 주로 옮겨 드릴게요"); tap("내용 전달")
        see("예약 확정")
        // After the booking was kept, a second cancel request can be approved.
        customerDoes("cancel", JSONObject().put("reason", "다시 취소"))
        (screen as OwnerMarketActivity).booking(booking.s("id"))
        tap("취소 승인"); tap("확인")
        see("예약 취소")
        val cancelled = call("GET", "/api/platform/bookings/${booking.s("id")}", token = customer.s("token"))
        assertEquals("cancelled", cancelled.s("status"))
        // Any action on a cancelled booking is refused with 409, even at the booking's current
        // version.
        val refused = runCatching { call("POST", "/api/platform/bookings/${booking.s("id")}/action", JSONObject().put("action", "depart").put("version", cancelled.n("version")), company.s("token")) }
        assertEquals(409, (refused.exceptionOrNull() as StubServer.Refusal).code)
    }

    @Test
    fun companyProfileIsEditedByTheAdminAndGoesBackToReview() {
        company = owner()
        console(company, "section" to "company")
        see("입점 승인")
        type("업체 소개", "10년 경력의 청소 전문")
        // Ticking the washer service adds its price field.
        tap("세탁기 청소"); type("세탁기 청소 · 대당 기본 금액", "60000")
        tap("업체 정보 저장 · 검토 요청")
        // Saving the profile of an approved company puts it back under review.
        see("입점 검토 중"); see("업체명과 사업자 정보는 운영자가 확인합니다.")
        val saved = call("GET", "/api/platform/owner/company", token = company.s("token"))
        assertEquals("10년 경력의 청소 전문", saved.s("intro"))
        assertEquals(60000L, saved.getJSONArray("services").objects().single { it.s("category") == "washer" }.n("price"))
        val staffName = "s" + id().take(8)
        // A staff user of the same business can view the company section but cannot edit or save
        // it.
        call("POST", "/api/business/users", JSONObject().put("username", staffName).put("name", "이직원").put("password", PASSWORD), company.s("token"))
        val staff = login(staffName)
        console(staff, "section" to "company")
        see("10년 경력의 청소 전문")
        assertTrue(all().none { it is android.widget.EditText })
        // A successful save throws an AssertionError, which the Refusal catch does not swallow.
        try { call("PUT", "/api/platform/owner/company", saved, staff.s("token")); throw AssertionError("staff saved") } catch (e: StubServer.Refusal) { assertEquals(403, e.code) }
    }

    @Test
    fun reviewsGetRepliesFromTheAdmin() {
        confirmed()
        // Starts and completes the booking, then reviews it as the customer.
        listOf("start", "complete").forEach { act(company.s("token"), booking.s("id"), it, JSONObject().put("completionChecked", true)) }
        call("POST", "/api/platform/bookings/${booking.s("id")}/review", JSONObject().put("stars", 5).put("body", "아주 깨끗해졌어요"), customer.s("token"))
        console(company)
        tap("업체 소개 · 후기 · 운영 설정"); tap("고객 후기 · 답글")
        see("아주 깨끗해졌어요")
        // An empty reply is refused.
        tap("답글 저장"); see("답글 내용을 입력해 주세요."); tap("확인")
        type("답글", "감사합니다, 또 찾아주세요"); tap("답글 저장")
        see("감사합니다, 또 찾아주세요")
        assertEquals("감사합니다, 또 찾아주세요", list("/api/platform/owner/reviews", company.s("token")).single().s("reply"))
    }

    @Test
    fun aQuotedBookingHoldsItsTeamForItsDuration() {
        requested()
        act(company.s("token"), booking.s("id"), "quote", JSONObject().put("amount", 90000).put("quoteNote", "기본").put("scheduledAt", "${tomorrow}T09:00").put("durationMinutes", 240))
        val slots = server.handle("GET", "/api/platform/companies/${company.s("companyId")}/availability", mapOf("date" to tomorrow.toString()), ByteArray(0), "", customer.s("token")) as JSONObject
        // The quote holds 09:00 for 240 minutes, so hours 9 to 12 drop out and 24 − 4 = 20 slots
        // remain.
        assertEquals((0..23).filter { it !in 9..12 }.map { "${tomorrow}T%02d:00".format(it) }, slots.getJSONArray("slots").let { list -> (0 until list.length()).map { list.getString(it) } })
    }

    @Test
    fun aLateAnswerIsDroppedOnceAnotherScreenIsDrawn() {
        val console = console(owner())
        // Starts two background tasks: one whose answer arrives late and one that fails. Drawing
        // another screen before they finish must drop the late answer while the error is still
        // shown.
        console.work({ "늦은 답" }) { console.body.addView(console.label(it, 15, false)) }
        console.work({ throw ApiError(500, "서버 오류") }) {}
        console.screen("알림")
        see("서버 오류")
        assertTrue("늦은 답" !in texts())
    }

    @Test
    fun noticesOpenBookingsAndTicketsAreSent() {
        requested()
        console(company)
        tap("업체 소개 · 후기 · 운영 설정"); tap("알림 · 운영자 문의")
        see("새 예약 요청")
        type("운영자에게 문의", "정산 문의드립니다"); tap("문의 접수")
        see("답변 대기")
        // Tapping the notice opens its booking with the customer's name and phone.
        tap("새 예약 요청")
        see("김고객 · 01055550000")
    }

    @Test
    fun ownerSignsUpWithACompanyPendingReview() {
        // An empty session opens the register section with no signed-in user.
        console(JSONObject().put("token", "").put("user", JSONObject()), "section" to "register")
        val name = "n" + id().take(8)
        type("사장님 이름", "최사장"); type("아이디", name); type("비밀번호 (10자", PASSWORD); type("비밀번호 확인", "other-password")
        tap("가입하기")
        see("비밀번호 확인이 다릅니다."); tap("확인")
        type("비밀번호 확인", PASSWORD); type("연락처", "0311234567"); type("업체명", "새집청소"); type("사업자등록번호", "12345")
        tap("이용 안내에 동의합니다"); tap("개인정보 수집·이용에 동의합니다")
        tap("가입하기")
        // A five-digit business number is refused; ten digits are needed.
        see("사업자등록번호 10자리를 입력해 주세요."); tap("확인")
        type("사업자등록번호", "1234567890"); tap("가입하기")
        // On success the console finishes itself, and the new owner's company waits for review.
        until { screen.isFinishing }
        val session = login(name)
        assertEquals("pending", call("GET", "/api/platform/owner/company", token = session.s("token")).s("status"))
    }

    @Test
    fun platformAdminReviewsCompaniesAndAnswersTickets() {
        // owner(false) leaves the company unpublished and unreviewed, so it is waiting for
        // approval.
        company = owner(false)
        call("POST", "/api/platform/support", JSONObject().put("body", "입점 서류 문의"), company.s("token"))
        console(login(StubServer.ADMIN_USERNAME, StubServer.ADMIN_PASSWORD), "section" to "admin")
        see("회원 ")
        tap("반짝" + company.s("username"))
        tap("입점 승인"); tap("확인")
        // Approval is refused until the admin ticks that the business details were checked.
        see("사업자 정보와 연락처를 확인한 뒤 승인해 주세요."); tap("확인")
        tap("사업자 정보와 연락처를 직접 확인했습니다"); tap("입점 승인"); tap("확인")
        see("플랫폼 운영 관리")
        assertEquals("approved", call("GET", "/api/platform/owner/company", token = company.s("token")).s("status"))
        tap("입점 서류 문의")
        type("답변", "서류를 확인했습니다"); tap("답변 등록 · 처리 완료")
        see("플랫폼 운영 관리")
        assertEquals("resolved", list("/api/platform/support", company.s("token")).single().s("status"))
        // An owner who opens the admin section is told that only the platform operator may use it.
        console(company, "section" to "admin")
        see("플랫폼 운영자만 할 수 있습니다.")
    }
}
