/*
 * Drives the business workspace, whose edits are kept locally and synced to the server. It covers
 * customers, jobs, payments, expenses, inquiries, messages, services, conflicts, call detection,
 * photos, staff and settings. workspace signs in a new owner, builds the activity through a kept
 * controller and waits for a finished sync. serverHas then polls the snapshot endpoint until a
 * matching record is there and the local queue is empty, so assertions see settled server state.
 * Some tests skip the screen and call the business API directly.
 */
package kr.dalsavel.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.telecom.Call
import java.io.ByteArrayInputStream
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

class WorkspaceTest : AppTest() {
    lateinit var session: JSONObject
    /**
     * Kept so a test can deliver a new intent to the same activity.
     */
    lateinit var controller: ActivityController<MainActivity>
    val main get() = screen as MainActivity
    val token get() = session.s("token")

    fun workspace(open: Boolean = false): MainActivity {
        session = owner(open)
        signIn("vault", session)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        screen = controller.get()
        see("CUSTOMERS")
        // Waits until a sync has finished before any step relies on server data.
        until { main.syncStatus.startsWith("마지막 동기화") }
        return main
    }

    fun snapshot(kind: String) = call("GET", "/api/business/snapshot", token = token).getJSONArray(kind).objects()
    fun serverHas(kind: String, match: (JSONObject) -> Boolean): JSONObject {
        // Requires the match on the server, no local changes waiting and no sync running. settle
        // then lets the screen redraw from the result.
        until { snapshot(kind).any(match) && main.db.pendingCount() == 0 && main.syncStatus != "동기화 중…" }
        settle()
        return snapshot(kind).first(match)
    }

    fun addCustomer(name: String, number: String, address: String = "서울 마포구 1") {
        tap("+ 고객 등록")
        type("고객 이름", name); type("전화번호", number); type("주소", address)
        tap("저장")
    }

    fun addJob(title: String) {
        // Switches to the jobs page directly rather than through navigation.
        main.page = "jobs"; main.render()
        tap("+ 예약 등록")
        type("작업명", title)
        tap("저장")
        serverHas("jobs") { it.s("title") == title }
    }

    @Test
    fun signInAndOut() {
        session = owner(false)
        screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A wrong password shows an error and keeps the login form.
        type("아이디", session.s("username")); type("비밀번호", "wrong-password")
        tap("로그인")
        see("아이디 또는 비밀번호가 맞지 않습니다.")
        tap("확인")
        type("비밀번호", PASSWORD)
        tap("로그인")
        see("CUSTOMERS")
        // The owner who registered the company has the admin role in the workspace.
        assertEquals("admin", main.vault.user.s("role"))
        tap("더보기"); tap("로그아웃"); tap("확인")
        see("업체 계정으로 로그인하세요.")
        assertEquals("", main.vault.token)
    }

    @Test
    fun logoutIsRefusedWhileChangesWait() {
        workspace()
        // Saving straight into the local store queues a change that has not been sent.
        main.db.save("customers", JSONObject().put("name", "대기").put("phone", "01000000000"))
        tap("더보기"); tap("로그아웃")
        see("미전송 데이터가 있습니다.")
        // Logout is refused, so the token stays.
        assertTrue(main.vault.token.isNotEmpty())
    }

    @Test
    fun customersAreSavedSearchedAndShown() {
        workspace()
        addCustomer("홍길동", "+82 10-1234-5678")
        // The phone +82 10-1234-5678 is normalised to 01012345678 before it is sent.
        assertEquals("01012345678", serverHas("customers") { it.s("name") == "홍길동" }.s("phone"))
        see("홍길동")
        // Searching by the last four digits still finds the customer.
        main.search = "5678"; main.render()
        tap("홍길동")
        see("작업 이력 0건")
        tap("전화 걸기")
        assertEquals(Uri.parse("tel:01012345678"), shadowOf(screen).nextStartedActivity.data)
        tap("+ 예약 등록")
        see("예약 · 작업 등록")
    }

    @Test
    fun customerFormRules() {
        workspace()
        addCustomer("홍길동", "010-2222-3333")
        serverHas("customers") { it.s("name") == "홍길동" }
        // The empty name is the first check, and the form stays open with the other values.
        addCustomer("", "01033334444")
        see("고객 이름을 입력하세요."); tap("확인")
        type("고객 이름", "김철수"); type("전화번호", "12345"); tap("저장")
        see("전화번호를 확인하세요."); tap("확인")
        type("전화번호", "01022223333"); tap("저장")
        // Once normalised, 01022223333 is the same number as 010-2222-3333, so it counts as a
        // duplicate.
        see("이미 등록된 전화번호입니다."); tap("확인")
        type("전화번호", "01044445555"); type("재방문 주기", "121"); tap("저장")
        // 121 months is one over the 0–120 range.
        see("재방문 주기는 0~120개월입니다.")
    }

    @Test
    fun jobsTakeTheCustomerAddressAndTheChosenDay() {
        workspace()
        addCustomer("홍길동", "01012345678", "서울 마포구 합정동 1")
        serverHas("customers") { it.s("name") == "홍길동" }
        tap("달력")
        // Tapping the 15th of the current month on the calendar makes it the chosen day.
        val day = LocalDate.now().withDayOfMonth(15)
        tap("15")
        assertEquals(day, main.chosenDay)
        tap("+ 예약 등록")
        type("작업명", "에어컨 분해 세척")
        tap("저장")
        val job = serverHas("jobs") { it.s("title") == "에어컨 분해 세척" }
        // A job for the customer takes the customer's address and 09:00 on the chosen day.
        assertEquals("서울 마포구 합정동 1", job.s("address"))
        assertEquals("${day}T09:00", job.s("scheduledAt"))
        tap("홍길동 · 에어컨 분해 세척")
        tap("견적 · 작업 내용 공유")
        // Sharing goes through a chooser whose wrapped intent carries the job text.
        assertTrue(shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("작업: 에어컨 분해 세척"))
        type("예상 소요 시간", "10"); tap("저장")
        // 10 minutes is below the 15-minute floor.
        see("소요 시간은 15~1,440분입니다.")
    }

    @Test
    fun paymentsAreTotalledAndDeleted() {
        workspace()
        addCustomer("홍길동", "01012345678")
        addJob("입주 청소")
        val job = serverHas("jobs") { it.s("title") == "입주 청소" }
        // Sets the job amount on the server, then syncs until the workspace shows the full amount
        // as due.
        call("PUT", "/api/business/records/jobs/${job.s("id")}", job.put("amount", 100000).put("operationId", id()), token)
        main.sync(); until { main.due(main.job(job.s("id"))!!) == 100000L }
        tap("수납"); tap("+ 수납 등록")
        type("수납액", "40000"); tap("저장")
        serverHas("payments") { it.n("amount") == 40000L }
        // 100,000 due minus 40,000 paid leaves 60,000 outstanding.
        see("전체 수납 40,000원"); see("미수금 60,000원")
        tap("홍길동 · 40,000원"); tap("이 기록 삭제"); tap("확인")
        see("아직 수납 기록이 없습니다")
        // Deleting the payment removes it from the server as well.
        assertTrue(snapshot("payments").isEmpty())
    }

    @Test
    fun expensesAreComparedWithPayments() {
        workspace()
        tap("더보기"); tap("지출 · 월간 현황"); tap("+ 지출 등록")
        type("지출액", "30000"); type("지출 메모", "약품")
        tap("저장")
        serverHas("expenses") { it.n("amount") == 30000L }
        see("수납 0원 · 지출 30,000원")
        // No payments minus 30,000 in expenses gives a net of −30,000.
        see("순수익 -30,000원")
    }

    @Test
    fun inquiryBecomesACustomer() {
        workspace()
        tap("더보기"); tap("신규 문의"); tap("+ 문의 등록")
        // The inquiry's phone is stored normalised, so 010-7777-8888 becomes 01077778888.
        type("이름", "문의자"); type("전화번호", "010-7777-8888"); tap("저장")
        serverHas("inquiries") { it.s("phone") == "01077778888" }
        see("01077778888 · 신규")
        tap("문의자"); tap("고객으로 등록")
        see("고객 등록"); tap("저장")
        val customer = serverHas("customers") { it.s("phone") == "01077778888" }
        // Converting marks the inquiry as converted and links it to the new customer's id.
        assertEquals(customer.s("id"), serverHas("inquiries") { it.s("status") == "converted" }.s("customerId"))
    }

    @Test
    fun messagesAreQueuedAndCancelled() {
        workspace()
        addCustomer("홍길동", "01012345678")
        serverHas("customers") { it.s("name") == "홍길동" }
        tap("더보기"); tap("문자 안내")
        see("예약 확정")
        tap("+ 문자 작성")
        type("문자 내용", "[클린홈] 내일 방문합니다.")
        tap("발송 대기에 추가")
        see("01012345678 · 발송 대기")
        // Tapping a queued message and confirming cancels it.
        tap("01012345678 · 발송 대기"); tap("확인")
        see("01012345678 · 취소")
        tap("예약 확정")
        // Templates can be edited, and the {고객명} placeholder is kept as typed.
        type("문자 내용", "{고객명}님 예약이 확정되었습니다."); tap("저장")
        serverHas("templates") { it.s("body") == "{고객명}님 예약이 확정되었습니다." }
    }

    @Test
    fun servicesAreAdded() {
        workspace()
        tap("더보기"); tap("서비스 항목"); tap("+ 항목 등록")
        // Saving with no name is refused.
        tap("저장")
        see("서비스명을 입력하세요."); tap("확인")
        // The comma in 70,000 is accepted, and the price is stored as 70000.
        type("서비스명", "벽걸이 에어컨"); type("기본 금액", "70,000"); tap("저장")
        assertEquals(70000L, serverHas("services") { it.s("name") == "벽걸이 에어컨" }.n("price"))
        see("70,000원")
    }

    @Test
    fun staleEditBecomesAConflictAndIsAppliedAgain() {
        workspace()
        addCustomer("홍길동", "01012345678")
        val server = serverHas("customers") { it.s("name") == "홍길동" }
        // The local copy reaches version 1 before another device edits it.
        main.sync(); until { main.records("customers").first().n("version") == 1L }
        // Another device changes the customer first.
        call("PUT", "/api/business/records/customers/${server.s("id")}", server.put("notes", "다른 기기").put("operationId", id()), token)
        tap("홍길동"); tap("고객 수정"); type("고객 요청", "내 메모"); tap("저장")
        // The local edit was made on version 1, which is now stale, so its queued mutation ends up
        // marked conflict.
        until { main.db.mutations().firstOrNull()?.s("status") == "conflict" }
        tap("더보기"); tap("동기화 상태")
        see("다른 기기에서 먼저 변경했습니다.")
        // Reapplying sends the local value again, this time against the newer version.
        tap("홍길동"); tap("내 값 다시 적용"); tap("확인")
        until { main.db.pendingCount() == 0 }
        assertEquals("내 메모", serverHas("customers") { it.s("name") == "홍길동" }.s("notes"))
    }

    @Test
    fun detectedCallBecomesAnInquiryAndOpensThePage() {
        workspace()
        tap("더보기"); tap("업무 전화 감지 설정")
        tap("2. 고객 전화 알림 허용")
        // The notification permission is requested with request code 902.
        assertEquals(902, shadowOf(screen).lastRequestedPermission.requestCode)
        tap("업무 전화의 번호 감지"); tap("저장")
        // Saving the detection settings schedules exactly one background job.
        assertEquals(1, screen.getSystemService(android.app.job.JobScheduler::class.java).allPendingJobs.size)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.setupService(CallerService::class.java)
        // An incoming call from +82-10-9999-0000 is screened, and the next sync sends it as the
        // inquiry 01099990000.
        service.onScreenCall(Call.Details(0, "call", Uri.parse("tel:+82-10-9999-0000"), 1, null, 1, null, 0, 0, null, 0L, null, 0, null, null, null, 0L, null, Call.Details.DIRECTION_INCOMING, 0, null))
        main.sync()
        serverHas("inquiries") { it.s("phone") == "01099990000" }
        val notice = shadowOf(service.getSystemService(android.app.NotificationManager::class.java)).allNotifications.single()
        // The notification's intent, delivered through newIntent, opens the inquiries page on the
        // running activity.
        val open = shadowOf(notice.contentIntent).savedIntent
        controller.newIntent(open)
        assertEquals("inquiries", main.page)
        see("01099990000 · 신규")
    }

    @Test
    fun callFromAKnownCustomerMakesNoInquiry() {
        workspace()
        addCustomer("홍길동", "01012345678")
        serverHas("customers") { it.s("name") == "홍길동" }
        // 010-1234-5678 matches the saved customer, so only the unknown number becomes an inquiry.
        main.db.addCall("010-1234-5678"); main.db.addCall("01099990000")
        main.sync()
        serverHas("inquiries") { it.s("phone") == "01099990000" }
        assertEquals(listOf("01099990000"), snapshot("inquiries").map { it.s("phone") })
    }

    /**
     * Written straight to the server, and smsConsent decides whether messages may go to this
     * customer.
     */
    fun customerRecord(name: String, number: String, consent: Boolean) =
        call("PUT", "/api/business/records/customers/${id()}", JSONObject().put("name", name).put("phone", number).put("smsConsent", consent), token)

    @Test
    fun dueMessagesAreSentAsTheSettingsAndConsentSay() {
        // This test builds no activity: messages and settings are exercised through the API.
        session = owner(false)
        val agreed = customerRecord("동의", "01011110000", true)
        // An empty due means the message goes once sending is enabled, while a future due keeps it
        // waiting.
        fun queue(customer: JSONObject, due: String = "") =
            call("POST", "/api/business/messages", JSONObject().put("customerId", customer.s("id")).put("body", "안내").put("due", due), token).s("id")
        fun message(id: String) = list("/api/business/messages", token).single { it.s("id") == id }
        fun sms(settings: JSONObject) = runCatching { call("PUT", "/api/business/settings/sms", settings.put("sender", "0212345678"), token) }
        val first = queue(agreed)
        // SMS sending is not enabled yet, so the message waits.
        assertEquals("pending", message(first).s("status"))
        sms(JSONObject().put("enabled", true).put("mode", "simulation"))
        val later = queue(agreed, LocalDate.now().plusDays(1).toString() + "T09:00")
        val refused = queue(customerRecord("미동의", "01022220000", false))
        // Once simulation is enabled, the waiting message is marked simulated, the future one
        // still waits and the one to a customer without consent fails.
        assertEquals("simulated", message(first).s("status"))
        assertEquals("pending", message(later).s("status"))
        assertEquals("failed", message(refused).s("status"))
        // Live mode without API keys is refused, and the previous simulation mode stays.
        assertTrue(sms(JSONObject().put("enabled", true).put("mode", "live")).isFailure)
        assertEquals("simulation", call("GET", "/api/business/settings", token = token).getJSONObject("sms").s("mode"))
        sms(JSONObject().put("enabled", true).put("mode", "live").put("apiKey", "key").put("apiSecret", "secret"))
        val live = message(queue(agreed))
        assertEquals("sent", live.s("status"))
        // A live send records the provider's id.
        assertTrue(live.s("provider_id").isNotEmpty())
    }

    @Test
    fun automationQueuesOneMessagePerJobAndEvent() {
        session = owner(false)
        val customer = customerRecord("홍길동", "01012345678", true)
        // Sending is off but automation is on, so messages are queued from templates, not sent.
        call("PUT", "/api/business/settings/sms", JSONObject().put("enabled", false).put("mode", "simulation").put("automation", true), token)
        // Every template is activated with a body listing all placeholders and its own event name,
        // so each queued message shows what was filled in and which event made it.
        snapshot("templates").forEach { call("PUT", "/api/business/records/templates/${it.s("id")}", it.put("active", true).put("body", "{업체명} {업체전화} {고객명} {예약일시} {작업명} {금액} ${it.s("event")}"), token) }
        val at = LocalDate.now().plusDays(1).toString() + "T10:00"
        var job = call("PUT", "/api/business/records/jobs/${id()}", JSONObject().put("customerId", customer.s("id")).put("title", "에어컨 청소").put("amount", 50000).put("status", "confirmed").put("scheduledAt", at), token)
        // Editing the notes on a confirmed job must not queue a second confirmation.
        job = call("PUT", "/api/business/records/jobs/${job.s("id")}", job.copy().put("notes", "메모"), token)
        list("/api/business/messages", token)
        call("PUT", "/api/business/records/jobs/${job.s("id")}", job.copy().put("status", "completed"), token)
        // Expected filling: company name, phone, customer, the date with T as a space, the title
        // and 50,000원.
        val text = "반짝${session.s("username")} 0212345678 홍길동 ${at.replace('T', ' ')} 에어컨 청소 50,000원"
        // The list comes newest first, so reversed it reads confirmed, reminder, completed: one of
        // each and no duplicates.
        assertEquals(listOf("confirmed", "reminder", "completed").map { "$text $it" }, list("/api/business/messages", token).map { it.s("body") }.reversed())
    }

    @Test
    fun photosAreUploadedAndShown() {
        workspace()
        addCustomer("홍길동", "01012345678")
        addJob("세탁기 청소")
        tap("홍길동 · 세탁기 청소"); tap("작업 사진 보기 · 추가")
        see("등록된 사진이 없습니다."); tap("+ 사진 선택")
        val picker = shadowOf(screen).nextStartedActivityForResult
        // The photo picker is started for a result with request code 910.
        assertEquals(910, picker.requestCode)
        val uri = Uri.parse("content://photos/1")
        // An 8×8 PNG is served at the content URI that the picker returns.
        val png = java.io.ByteArrayOutputStream().also { android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        shadowOf(screen.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        until { ShadowToast.getTextOfLatestToast() == "사진을 올렸습니다." }
        assertEquals(1, snapshot("photos").size)
        // The uploaded photo is loaded back into an image view.
        until { all().filterIsInstance<android.widget.ImageView>().any { it.drawable != null } }
    }

    @Test
    fun staffAreAdded() {
        workspace()
        tap("더보기"); tap("직원 관리"); tap("+ 직원 등록")
        type("아이디", "staff" + id().take(6)); type("이름", "이직원"); type("비밀번호", "short"); tap("저장")
        see("비밀번호는 10자 이상입니다."); tap("확인")
        // After the refusal, renders again and reopens the form.
        main.render(); tap("+ 직원 등록")
        type("아이디", "staff" + id().take(6)); type("이름", "이직원"); type("비밀번호", PASSWORD); tap("저장")
        see("이직원 · staff"); see("직원 · 활성")
        // The row of the registering owner shows the admin role.
        tap("박사장 · "); assertEquals("관리자", spinner(0).selectedItem)
    }

    @Test
    fun settingsSaveBusinessSmsAndBackup() {
        workspace()
        tap("더보기"); tap("설정 · 서버"); tap("업체 정보")
        type("업체명", "깨끗한집"); tap("저장")
        see("깨끗한집")
        tap("문자 발송 설정")
        tap("발송 대기 처리 활성화"); spinner(0).setSelection(1)
        type("SOLAPI에 등록한 발신번호", "0212345678"); type("API Key", "key"); type("API Secret", "secret")
        tap("저장")
        // Switching to live sending asks for confirmation.
        see("실제 문자 발송 활성화"); tap("확인")
        see("활성 · 실제 발송")
        tap("PC에 지금 백업")
        see("백업 완료")
        // The backup path is the line after the heading in the shown text, and that file must
        // exist.
        assertTrue(java.io.File(texts().substringAfter("백업 완료\n").lines().first()).exists())
        tap("확인"); tap("내 비밀번호 변경")
        type("현재 비밀번호", PASSWORD); type("새 비밀번호", "new-password-1"); tap("저장")
        // Changing the password signs the workspace out.
        see("업체 계정으로 로그인하세요.")
        // The server must accept the new password.
        login(session.s("username"), "new-password-1")
    }

    @Test
    fun moreOpensTheMarketConsole() {
        workspace()
        tap("더보기"); tap("고객 앱 예약 · 업체 소개")
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(OwnerMarketActivity::class.java.name, started.component!!.className)
        assertEquals("bookings", started.getStringExtra("section"))
    }
}
