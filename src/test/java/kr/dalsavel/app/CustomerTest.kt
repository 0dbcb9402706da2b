/*
 * Drives the customer activity from the home search through booking, quotes, reviews, the account
 * and saved addresses, with a new approved owner behind each test. customerApp creates that owner,
 * may store a customer session in the "customer-vault" preferences, builds the activity and waits
 * for the home categories. The owner's side of a booking is played through ownerAction against the
 * server. Tests check what the screen shows and, where it matters, what the server holds
 * afterwards.
 */
package kr.dalsavel.app

import android.net.Uri
import android.webkit.WebView
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class CustomerTest : AppTest() {
    lateinit var company: JSONObject
    val app get() = screen as CustomerActivity
    /**
     * Computed once per test instance, so every step uses the same day.
     */
    val tomorrow: LocalDate = LocalDate.now().plusDays(1)

    fun customerApp(signed: Boolean = true): CustomerActivity {
        // owner() with its default open=true, so the company is approved, published and bookable
        // at every hour.
        company = owner()
        if (signed) signIn("customer-vault", customerAccount())
        screen = Robolectric.buildActivity(CustomerActivity::class.java).setup().get()
        see("에어컨 청소")
        return app
    }

    fun openCompany() {
        type("어느 지역에서", "마포구")
        tap("우리 동네 업체 보기")
        // The company card is found by the registered company name, "반짝" plus the owner's
        // username.
        tap(company.getJSONObject("user").s("name").let { "반짝" + company.s("username") })
        see("분해 세척")
    }

    fun requestBooking() {
        openCompany()
        tap("이 청소 예약 요청")
        fillBooking()
    }

    fun fillBooking() {
        type("지역", "서울 마포구"); type("주소", "서울 마포구 월드컵로 1"); type("상세 주소", "101호")
        // Until a date is picked, the date field shows today's date, so it is tapped by that text.
        tap(LocalDate.now().toString()); pickDate(tomorrow)
        // 24 entries match the owner's 0–24 hours at one slot per hour. Index 9 is the 09:00 slot
        // that later checks expect.
        until { spinner(0).adapter.count == 24 }
        spinner(0).setSelection(9)
        // Gives consent to share the booking details with the company. Without it, sending is
        // refused, as bookingIsRequestedQuotedAcceptedAndDiscussed shows.
        tap("선택한 업체에 이름")
        tap("예약 요청 보내기")
        see("견적 요청")
    }

    /**
     * Each test has a new owner, so the first booking in its list is the one this test made.
     */
    fun ownerAction(action: String, extra: JSONObject = JSONObject()) =
        act(company.s("token"), list("/api/platform/bookings", company.s("token")).first().s("id"), action, extra)

    @Test
    fun homeFindsCompaniesByRegionCategoryAndAddress() {
        customerApp(false)
        tap("주소로 우리 동네 찾기")
        // The address search page is a WebView inside a dialog. Its JavaScript interface is
        // invoked by reflection, acting as the page posting a chosen address.
        val page = views(app.addressDialog!!.window!!.decorView).filterIsInstance<WebView>().single()
        val bridge = shadowOf(page).getJavascriptInterface("AddressBridge")
        val post = bridge.javaClass.getMethod("post", String::class.java).apply { isAccessible = true }
        // A four-digit postcode is refused and the dialog stays open, so a second, complete
        // address can be posted.
        post.invoke(bridge, address(postcode = "0390"))
        see("주소를 다시 선택해 주세요."); tap("확인")
        post.invoke(bridge, address())
        settle()
        // A complete address closes the dialog and sets the region from it.
        assertNull(app.addressDialog)
        assertEquals("마포구", app.region)
        tap("❄  에어컨 청소")
        see("반짝" + company.s("username"))
        // handleBack returns from the company list to home so the next category can be tapped.
        app.handleBack()
        tap("⌂  입주 청소")
        see("반짝" + company.s("username"))
        app.home(); tap("▦  사무실 청소")
        // Office cleaning is not among the owner's services, which are aircon and home, so no
        // company is listed.
        see("아직 예약 가능한 업체가 없어요")
    }

    fun address(type: String = "selected", region: String = "마포구", address: String = "서울 마포구 월드컵로 1", postcode: String = "03900") =
        JSONObject().put("type", type).put("region", region).put("address", address).put("postcode", postcode).toString()

    @Test
    fun selectedAddressAcceptsOnlyACompleteChoice() {
        // Whitespace around the region is trimmed away.
        assertEquals(SelectedAddress("마포구", "서울 마포구 월드컵로 1", "03900"), SelectedAddress.parse(address(region = " 마포구 ")))
        // Rejected inputs: wrong type, blank region, too short an address, postcode not exactly
        // five digits, a leading space, a control character, broken JSON and a 4100-character
        // address. Each input is also the assertion message, so a wrong acceptance names its case.
        listOf(address(type = "closed"), address(region = " "), address(address = "짧은곳"), address(postcode = "3900"), address(postcode = " 03900"),
            address(address = "서울 마포구\u0007 1"), "{", address(address = "가".repeat(4100)))
            .forEach { assertNull(it, SelectedAddress.parse(it)) }
    }

    @Test
    fun bookingFormRefusesWhatCannotBeBooked() {
        customerApp()
        openCompany()
        tap("이 청소 예약 요청")
        tap("선택한 업체에 이름")
        // Yesterday has no slots, and sending stays refused until another date is chosen.
        tap(LocalDate.now().toString()); pickDate(LocalDate.now().minusDays(1))
        see("예약 가능한 시간이 없어요")
        tap("예약 요청 보내기")
        see("다른 날짜를 선택해 주세요."); tap("확인")
        tap(LocalDate.now().minusDays(1).toString()); pickDate(tomorrow)
        until { spinner(0).adapter.count == 24 }
        // A non-numeric quantity is refused before the address is checked.
        type("수량", "많이"); tap("예약 요청 보내기")
        see("수량을 숫자로 입력해 주세요."); tap("확인")
        type("수량", "1"); spinner(0).setSelection(9); tap("예약 요청 보내기")
        see("방문 주소를 입력해 주세요."); tap("확인")
        type("주소", "서울 마포구 월드컵로 1")
        // While the server has not answered for a newly picked date, no slot of the old date is sent.
        synchronized(server) { tap(tomorrow.toString()); pickDate(tomorrow.plusDays(1)); tap("예약 요청 보내기"); see("다른 날짜를 선택해 주세요.") }
        tap("확인"); tap(tomorrow.plusDays(1).toString()); pickDate(tomorrow)
        until { spinner(0).adapter.count == 24 }
        spinner(0).setSelection(9); tap("예약 요청 보내기")
        see("견적 요청")
        // Asked straight from the server with the customer's token. The booked 09:00 slot is gone,
        // which leaves 23 of the 24.
        val slots = server.handle("GET", "/api/platform/companies/${company.s("companyId")}/availability", mapOf("date" to tomorrow.toString()), ByteArray(0), "", app.vault.token) as JSONObject
        assertTrue(slots.getJSONArray("slots").length() == 23 && "${tomorrow}T09:00" !in slots.getJSONArray("slots").toString())
    }

    @Test
    fun companyDetailAndFavorites() {
        customerApp(false)
        openCompany()
        // 50,000 won is the aircon price from owner(), and the company has no reviews yet.
        see("50,000원부터 · 대"); see("상담 후 금액 안내"); see("아직 후기가 없어요")
        // Saving a favorite while signed out asks for login first. After login the parked favorite
        // is saved, as the toast confirms.
        tap("이 업체 찜하기")
        type("아이디", customerAccount().getJSONObject("user").s("username")); type("비밀번호", PASSWORD); tap("로그인")
        until { ShadowToast.getTextOfLatestToast() == "찜한 업체에 저장했어요." }
        see("분해 세척"); see("청소 찾기")
        tap("찜")
        see("반짝" + company.s("username"))
        tap("찜 해제")
        see("아직 찜한 업체가 없어요")
    }

    @Test
    fun bookingIsRequestedQuotedAcceptedAndDiscussed() {
        customerApp()
        openCompany()
        tap("이 청소 예약 요청")
        tap("예약 요청 보내기")
        // Sending without the consent box ticked is refused first; fillBooking ticks it
        // afterwards.
        see("예약 정보 전달에 동의해 주세요."); tap("확인")
        fillBooking()
        see("${tomorrow} 09:00")
        // The owner quotes 80,000 won for the requested 09:00 slot, lasting 120 minutes.
        ownerAction("quote", JSONObject().put("amount", 80000).put("quoteNote", "실외기 포함").put("scheduledAt", "${tomorrow}T09:00").put("durationMinutes", 120))
        tap("내 예약"); tap("견적 도착 · 에어컨 청소")
        see("안내받은 견적  80,000원")
        tap("이 견적으로 예약 확정")
        // Accepting needs the quote-consent box ticked first.
        see("견적 내용을 확인하고 동의해 주세요."); tap("확인")
        tap("견적 금액·작업 범위"); tap("이 견적으로 예약 확정")
        see("예약 확정")
        type("업체에 남길 문의", "주차는 지하 2층입니다")
        tap("문의 보내기")
        see("주차는 지하 2층입니다")
        tap("업체에 전화하기")
        // The call goes to the company phone that owner() registered.
        assertEquals(Uri.parse("tel:0212345678"), shadowOf(screen).nextStartedActivity.data)
        tap("운영자에게 도움 요청")
        type("문의 내용", "일정 변경이 필요해요"); tap("운영자에게 문의 남기기")
        see("확인 중")
    }

    @Test
    fun confirmedBookingCancelIsAskedAndCompletedOneIsReviewed() {
        customerApp()
        requestBooking()
        ownerAction("quote", JSONObject().put("amount", 80000).put("quoteNote", "실외기 포함").put("scheduledAt", "${tomorrow}T09:00").put("durationMinutes", 120))
        tap("내 예약"); tap("견적 도착"); tap("견적 금액·작업 범위"); tap("이 견적으로 예약 확정")
        see("예약 확정")
        // Cancelling a confirmed booking only sends a request. The booking stays in that state
        // until the owner answers.
        tap("예약 취소 요청"); type("사유를", "일정이 바뀌었어요"); tap("요청")
        see("취소 요청"); see("일정이 바뀌었어요")
        // The owner keeps the booking, then starts and completes it, so the customer can review
        // it.
        ownerAction("keep_booking", JSONObject().put("reason", "다음 주로 옮겨 드릴게요"))
        ownerAction("start"); ownerAction("complete", JSONObject().put("completionChecked", true))
        tap("‹ 뒤로"); tap("청소 완료")
        tap("청소 후기 남기기")
        type("후기", "좋아요"); tap("후기 등록")
        // A three-character review is refused; the message asks for at least five.
        see("후기는 5자 이상 적어 주세요."); tap("확인")
        // Spinner index 1 gives four stars, as the shown result confirms.
        spinner(0).setSelection(1)
        type("후기", "꼼꼼하게 해 주셨어요"); tap("후기 등록")
        see("내 후기 · ★ 4")
    }

    @Test
    fun accountRegisterLoginRunsTheParkedActionOnce() {
        customerApp(false)
        tap("내 예약")
        see("다시 만나 반가워요")
        // Opening my bookings while signed out parks that action until login.
        assertTrue(app.afterLogin != null)
        tap("처음이라면 회원가입")
        val name = "u" + id().take(8)
        type("이름", "이고객"); type("연락처", "01011112222"); type("아이디", name)
        type("비밀번호 (10자", PASSWORD); type("비밀번호 확인", "different-1")
        tap("회원가입 완료")
        see("비밀번호 확인이 다릅니다."); tap("확인")
        type("비밀번호 확인", PASSWORD); tap("회원가입 완료")
        see("필수 안내에 동의해 주세요."); tap("확인")
        tap("이용 안내에 동의합니다."); tap("개인정보 수집·이용에 동의합니다."); tap("회원가입 완료")
        see("고객 계정으로 로그인해 주세요.")
        type("비밀번호", PASSWORD); tap("로그인")
        see("첫 청소를 예약해 보세요")
        // After login the parked action has run and been cleared, so it cannot run twice.
        assertNull(app.afterLogin)
        tap("내 정보"); tap("내 정보 수정")
        type("이름", "이고객님"); tap("변경 내용 저장")
        // The greeting adds 님 after the name, hence the doubled suffix.
        see("이고객님님, 반갑습니다.")
        tap("이용·개인정보 안내"); see("개인정보 안내"); app.handleBack()
        tap("로그인 방법"); tap("비밀번호 변경")
        type("현재 비밀번호", PASSWORD); type("새 비밀번호 (10자", "new-password-1"); type("새 비밀번호 확인", "new-password-1"); tap("비밀번호 변경")
        // Changing the password signs the customer out.
        see("다시 만나 반가워요")
        type("비밀번호", "new-password-1"); tap("로그인")
        see("어떤 청소가 필요하세요?")
        tap("내 정보")
        tap("로그아웃")
        see("회원가입하고 청소 예약을 시작해 보세요.")
        // Logout empties the stored token.
        assertEquals("", app.vault.token)
    }

    @Test
    fun savedAddressesAreAddedEditedAndDeleted() {
        customerApp()
        tap("내 정보"); tap("자주 쓰는 주소"); tap("새 주소 추가")
        type("주소 별칭", "우리 집"); type("지역", "마포구"); type("주소", "서울 마포구 월드컵로 1"); type("상세 주소", "101호")
        tap("주소 저장")
        see("서울 마포구 월드컵로 1 101호")
        tap("우리 집"); type("상세 주소", "202호"); tap("주소 저장")
        see("서울 마포구 월드컵로 1 202호")
        tap("이 주소 삭제"); tap("확인")
        // The deletion is confirmed when the alias disappears.
        until { !texts().contains("우리 집") }
    }

    @Test
    fun noticesAreReadAndTicketsAnswered() {
        customerApp()
        requestBooking()
        ownerAction("quote", JSONObject().put("amount", 80000).put("quoteNote", "실외기 포함").put("scheduledAt", "${tomorrow}T09:00").put("durationMinutes", 120))
        tap("내 정보"); tap("예약 알림")
        see("견적이 도착했어요")
        // Opening the notices list marks every notice read on the server.
        until { list("/api/platform/notices", app.vault.token).all { it.b("read") } }
        tap("견적이 도착했어요")
        see("안내받은 견적  80,000원")
        tap("내 정보"); tap("문의·도움 요청")
        type("문의 내용", "계정 탈퇴를 요청합니다"); tap("운영자에게 문의 남기기")
        see("확인 중")
        // The admin overview lists tickets. This one is found by its body and resolved with a
        // response.
        val ticket = call("GET", "/api/platform/admin/overview", token = platformToken()).getJSONArray("tickets").objects().first { it.s("body") == "계정 탈퇴를 요청합니다" }
        call("POST", "/api/platform/admin/support/${ticket.s("id")}", JSONObject().put("response", "처리했습니다").put("status", "resolved"), platformToken())
        // Reloads the support page so the answer is fetched.
        app.support()
        see("답변 완료"); see("처리했습니다")
    }

    @Test
    fun socialSignInRegistersLinksAndKeepsTheLastWayIn() {
        customerApp(false)
        tap("내 정보"); tap("로그인")
        // Kakao sign-in with an unknown account leads to a short registration that asks for the
        // two consents.
        tap("카카오로 계속하기")
        type("계정", "kim@example.kr"); tap("계속")
        see("마지막으로 두 가지만 알려주세요")
        tap("가입하고 시작하기")
        see("필수 안내를 확인하고 동의해 주세요."); tap("확인")
        tap("이용 안내에 동의합니다."); tap("개인정보 수집·이용에 동의합니다."); tap("가입하고 시작하기")
        see("어떤 청소가 필요하세요?")
        tap("내 정보"); tap("로그인 방법")
        // While only one method is linked, unlinking it is refused.
        see("카카오 연결됨"); see("마지막 로그인 방법은 해제할 수 없습니다.")
        tap("Google 계정 연결")
        type("계정", "kim@example.kr"); tap("계속")
        see("Google 연결됨")
        // Once Google is linked, Kakao can be unlinked.
        tap("연결 해제"); tap("확인")
        until { !texts().contains("카카오 연결됨") }
        tap("‹ 뒤로"); tap("로그아웃"); see("회원가입하고"); tap("로그인")
        // Cancelling the social sign-in returns to the login page.
        tap("Google로 계속하기"); tap("취소")
        see("다시 만나 반가워요")
        // The Google link made earlier now signs in to the same account without registering again.
        tap("Google로 계속하기"); type("계정", "kim@example.kr"); tap("계속")
        see("어떤 청소가 필요하세요?")
    }

    @Test
    fun backReturnsHomeThenAsksBeforeLeaving() {
        customerApp()
        openCompany()
        // Back goes from the company page to the list and then home. From another tab it goes
        // home.
        app.onBackPressed()
        see("우리 동네 청소업체")
        app.onBackPressed()
        see("어떤 청소가 필요하세요?")
        tap("찜"); app.onBackPressed()
        assertEquals("home", app.currentTab)
        app.onBackPressed()
        see("앱을 종료할까요?")
        // A second back while the exit prompt is showing must not open another prompt.
        val prompt = app.exitDialog
        app.onBackPressed()
        assertTrue(prompt === app.exitDialog)
        tap("종료")
        assertTrue(app.isFinishing)
    }
}
