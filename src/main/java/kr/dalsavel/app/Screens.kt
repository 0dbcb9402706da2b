/*
 * Builds each page and editor of the app as extension functions on MainActivity. Pages add cards,
 * buttons and text into `content`, and navigation cards set `page` and call render() to redraw.
 * Editors fill an AppForm whose save callback either stores locally through save(...) or sends a
 * request through network(...). Server-backed pages declare a variable, assign it in network's
 * first lambda and read it in the second, so they rely on the second running after the first
 * finishes. `vault.user`'s role gates admin-only controls, and `db` supplies device-held changes
 * and calls.
 */
package kr.dalsavel.app

import android.Manifest
import android.app.AlertDialog
import android.app.role.RoleManager
import android.content.Context
import android.os.Build
import org.json.JSONObject

/**
 * Shows the inquiry list, preceded by a notice card that appears only when the device still holds
 * stored calls.
 */
fun MainActivity.inquiries() {
    header(
        "INBOX",
        "신규 문의",
        "전화로 들어온 번호를 상담과 예약으로 연결하세요.",
        "+ 문의 등록" to { editInquiry() },
    )
    val calls = db.calls()
    if (calls.isNotEmpty()) {
        content.addView(
            card(
                "휴대폰에 보관 중인 전화 ${calls.size}건",
                "PC 서버 연결 시 문의함으로 전송됩니다. 더보기 → 동기화에서 확인하세요.",
            ),
        )
    }
    // An empty search keeps every record; otherwise only the phone is matched, as a substring, so
    // searching "1234" keeps "010-1234-5678" while names are never searched.
    val matches = records("inquiries").filter {
        search.isEmpty() || it.s("phone").contains(search)
    }
    // The early return keeps the empty-state view from being followed by an empty card list.
    if (matches.isEmpty()) {
        empty("아직 등록된 문의가 없습니다", "더보기에서 전화 감지를 설정하면 신규 번호가 저장됩니다.")
        return
    }
    content.addView(
        cards(matches) { record ->
            card(
                record.s("name").ifEmpty { "미확인 고객" },
                "${record.s("phone")} · ${label(record.s("status"))}\n" +
                    record.s("notes") + pending(record),
                { editInquiry(record) },
            )
        },
    )
}

/**
 * Shows total received money, total outstanding, the payment history, and the jobs that still have
 * a balance.
 */
fun MainActivity.payments() {
    header(
        "PAYMENTS",
        "수납 · 매출",
        "작업 금액과 실제 수납액을 구분해 관리합니다.",
        "+ 수납 등록" to { editPayment() },
    )
    // Sums every payment amount regardless of job, so payments of 30000 and 20000 give 50000.
    val cash = records("payments").sumOf { it.n("amount") }
    // Outstanding is the sum of due(...) over all jobs, computed separately from the payment total
    // above.
    val unpaid = records("jobs").sumOf { due(it) }
    content.addView(card("전체 수납 ${money(cash)}", "미수금 ${money(unpaid)}"))
    content.addView(text("수납 내역", 19, ink, true))
    content.addView(gap())
    // Sorting compares the paidAt text lexicographically, so the order is chronological only while
    // every value uses the same sortable format.
    val history = records("payments").sortedByDescending { it.s("paidAt") }
    if (history.isEmpty()) {
        empty("아직 수납 기록이 없습니다", "작업 상세 화면에서도 수납을 등록할 수 있습니다.")
    } else {
        content.addView(
            cards(history) { payment ->
                val job = job(payment.s("jobId"))
                card(
                    "${job?.let { customerName(it) }.orEmpty()} · ${money(payment.n("amount"))}",
                    payment.s("paidAt") + " · " + label(payment.s("method")) + "\n" +
                        job?.s("title").orEmpty() + pending(payment),
                    { editPayment(payment) },
                )
            },
        )
    }
    content.addView(gap())
    content.addView(text("미수금이 있는 작업", 19, ink, true))
    content.addView(gap())
    // Only jobs with a positive balance are listed, and due(job) is evaluated again for each card
    // and tap.
    records("jobs").filter { due(it) > 0 }.forEach { job ->
        content.addView(
            card(
                "${customerName(job)} · ${money(due(job))}",
                job.s("title"),
                {
                    // Tapping prefills a new payment with the job id and the current balance, for
                    // example {"jobId": id, "amount": 70000} when 70000 is due.
                    editPayment(JSONObject().put("jobId", job.s("id")).put("amount", due(job)))
                },
            ),
        )
    }
}

/**
 * Shows the workspace menu with the user's name and a role label, where any role other than
 * "admin" displays as staff.
 */
fun MainActivity.more() {
    header("WORKSPACE", "우리 업체의 업무 공간", "${vault.user.s("name")} · " + if (vault.user.s("role") == "admin") "관리자" else "직원")
    content.addView(
        card(
            "고객 앱 예약 · 업체 소개",
            "예약 요청, 견적, 후기, 입점 정보를 관리해요.",
            { openMarket("bookings") },
        ),
    )
    // Each tap stores the target as `page` and redraws. The sync subtitle's pending count is read
    // only when this menu is built.
    listOf(
        Triple("calendar", "예약 달력", "전화 예약과 고객 앱 예약을 한눈에 확인"),
        Triple("inquiries", "신규 문의", "전화로 들어온 고객과 상담 메모"),
        Triple("payments", "수납 · 매출", "결제 기록과 미수금 확인"),
        Triple("expenses", "지출 · 월간 현황", "인건비, 약품, 교통비와 월간 수납 비교"),
        Triple("messages", "문자 안내", "예약·방문·완료 안내와 발송 내역"),
        Triple("services", "서비스 항목", "우리 업체의 청소 항목과 기본 금액"),
        Triple("sync", "동기화 상태", "기기 보관 ${db.pendingCount()}건 · 충돌과 전송 상태"),
    ).forEach { (target, title, subtitle) ->
        content.addView(card(title, subtitle, { page = target; render() }))
    }
    content.addView(
        card("업무 전화 감지 설정", "수신 번호를 확인하고 신규 문의로 보관합니다.", { callSettings() }),
    )
    // The staff-management and server-settings entries are added only for the "admin" role.
    if (vault.user.s("role") == "admin") {
        content.addView(
            card(
                "직원 관리",
                "직원 계정과 접근 권한",
                { page = "users"; render() },
            ),
        )
        content.addView(
            card(
                "설정 · 서버",
                "업체 정보, 문자 연동, PC 백업",
                { page = "settings"; render() },
            ),
        )
    }
    content.addView(button("다시 로그인", true, { login() }))
    content.addView(gap(12))
    content.addView(
        button("로그아웃", true, {
            // Logout is refused while any device-held change is unsent, so queued edits are not
            // wiped by db.clear() below.
            if (db.pendingCount() > 0) {
                error("미전송 데이터가 있습니다. 동기화 또는 충돌 해결 후 로그아웃하세요.")
            } else {
                confirm("로그아웃", "이 휴대폰의 고객 캐시를 지우고 로그아웃합니다. PC 데이터는 유지됩니다.") {
                    // The logout request runs first and the local cleanup sits in network's
                    // completion block. The token, user, local database and call-detection flag
                    // are reset before login() is shown.
                    network({
                        api.request("POST", "/api/auth/logout")
                    }) {
                        vault.token = ""
                        vault.user = JSONObject()
                        db.clear()
                        // Turning the flag off here means callSettings will show detection as
                        // disabled for the next account.
                        getSharedPreferences("connection", Context.MODE_PRIVATE)
                            .edit().putBoolean("callEnabled", false).apply()
                        login()
                    }
                }
            }
        }),
    )
    content.addView(gap())
    content.addView(text("애쓰지 사장님 0.3.0 · Android 전용", 12, muted))
}

/**
 * Edits the call-detection flag stored in the "connection" preferences and offers three permission
 * or role requests. The role status in the note is read once, when the form is built.
 */
fun MainActivity.callSettings() {
    val roles = getSystemService(RoleManager::class.java)
    val preferences = getSharedPreferences("connection", Context.MODE_PRIVATE)
    // A missing preference defaults to false, so detection starts off until the user enables it.
    val record = JSONObject().put(
        "callEnabled",
        preferences.getBoolean("callEnabled", false),
    )
    val form = AppForm(this, "업무 전화 감지", record)
    form.note(
        "전화번호를 고객 목록과 비교합니다. 새로운 번호는 신규 문의로 저장하며 " +
            "이름·주소는 상담 후 입력합니다. 통화 녹음이나 문자함 읽기는 사용하지 않습니다.\n\n" +
            "현재 발신자 확인 역할: " + if (roles.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
                "애쓰지 사장님 지정됨"
            } else "지정 필요",
    )
    form.check("callEnabled", "업무 전화의 번호 감지 및 문의 저장 사용")
    form.fields.addView(
        button("1. 발신자 확인 앱으로 지정", true, {
            if (roles.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)) {
                // Request codes 901, 902 and 903 keep the three request results apart.
                startActivityForResult(roles.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), 901)
            } else {
                error("이 기기에서는 통화 스크리닝 역할을 사용할 수 없습니다.")
            }
        }),
    )
    form.fields.addView(gap(10))
    form.fields.addView(
        button("2. 고객 전화 알림 허용", true, {
            // POST_NOTIFICATIONS is a runtime permission only from Android 13 (Tiramisu). Older
            // versions get a hint instead of a request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 902)
            } else {
                toast("알림은 앱 설정에서 확인할 수 있습니다.")
            }
        }),
    )
    form.fields.addView(gap(10))
    form.fields.addView(
        button("3. 주소록의 번호도 확인 (선택)", true, {
            requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), 903)
        }),
    )
    form.note(
        "주소록 권한이 없으면 시스템 주소록에 없는 번호를 중심으로 감지합니다. " +
            "주소록 전체를 서버로 전송하지 않습니다. 다른 발신자 확인 앱을 사용 중이면 " +
            "역할이 바뀔 수 있습니다. 번호 표시 제한 전화는 등록할 수 없습니다. " +
            "기기와 OS에 따라 백그라운드 동기화가 지연될 수 있습니다.",
    )
    // Saving writes the checkbox back under the same key it was read from, then calls scheduleSync
    // with this activity.
    form.save {
        preferences.edit().putBoolean("callEnabled", it.b("callEnabled")).apply()
        scheduleSync(this)
        toast("전화 감지 설정을 저장했습니다.")
    }
    form.showForm()
}

/**
 * Lists device-held changes and stored calls. When the pending count is zero it shows only the
 * all-synced message and returns before either list is built.
 */
fun MainActivity.syncPage() {
    header("SYNC", "동기화 상태", syncStatus, "지금 동기화" to { sync() })
    if (db.pendingCount() == 0) {
        empty(
            "모든 변경이 동기화되었습니다",
            "PC 서버와 연결되어 있으면 양쪽의 고객·예약·작업 정보를 함께 사용합니다.",
        )
        return
    }
    db.mutations().forEach { item ->
        val value = item.getJSONObject("data")
        // Picks the first non-empty of name, title and phone, then falls back to the label of the
        // kind. A change carrying only a phone is titled by that phone.
        val title = value.s("name").ifEmpty { value.s("title").ifEmpty { value.s("phone").ifEmpty { label(item.s("kind")) } } }
        content.addView(
            card(
                title,
                if (item.s("status") == "pending") "PC 연결을 기다리고 있습니다." else item.s("error"),
                {
                    // The server copy may be null; it then appears as "없음" and a retry uses
                    // version 0.
                    val server = db.serverRecord(item.s("kind"), item.s("id"))
                    // toString(2) pretty-prints with two-space indentation so both versions can be
                    // compared line by line in the dialog.
                    val mine = value.toString(2)
                    val theirs = server?.toString(2) ?: "없음"
                    AlertDialog.Builder(this)
                        .setTitle("변경 확인")
                        .setMessage("내 입력:\n$mine\n\n서버 현재 값:\n$theirs")
                        .setNegativeButton("닫기", null)
                        .setNeutralButton("내 변경 취소") { _, _ ->
                            confirm(
                                "내 변경 취소",
                                "기기에 보관한 이 변경을 삭제하고 서버의 값을 사용합니다.",
                            ) {
                                // Discarding removes the change by its op and redraws, so the
                                // server's value is what remains.
                                db.discard(item.s("op"))
                                render()
                            }
                        }
                        .setPositiveButton("내 값 다시 적용") { _, _ ->
                            confirm(
                                "서버 값 확인 후 다시 적용",
                                "서버의 최신 버전을 기준으로 내 입력값을 다시 제출합니다. " +
                                    "서버 검증에 실패하면 계속 확인이 필요할 수 있습니다.",
                            ) {
                                // Resubmits the same local data against the server's current
                                // version, then syncs at once instead of waiting for the next
                                // sync.
                                db.retry(
                                    item.s("op"),
                                    value,
                                    server?.n("version") ?: 0L,
                                )
                                sync()
                            }
                        }
                        .show()
                },
            ),
        )
    }
    // Only calls that are no longer pending can be removed. Tapping a pending call does nothing.
    db.calls().forEach { call ->
        content.addView(
            card(
                "전화 문의 · ${call.s("phone")}",
                call.s("occurredAt") + "\n" +
                    if (call.s("status") == "pending") "전송 대기" else call.s("error"),
                {
                    if (call.s("status") != "pending") {
                        confirm("보관 문의 삭제", "이 전화 이벤트의 전송 대기를 취소할까요?") {
                            db.callDone(call.s("eventId"))
                            render()
                        }
                    }
                },
            ),
        )
    }
}

/**
 * Both the header's add action and editing on tap exist only for admins. Other roles get a null
 * action and inert cards.
 */
fun MainActivity.services() {
    header(
        "SERVICES",
        "서비스 항목",
        "작업명을 입력할 때 참고할 수 있는 업체 항목입니다.",
        if (vault.user.s("role") == "admin") "+ 항목 등록" to { editService() } else null,
    )
    content.addView(
        cards(records("services")) { service ->
            card(
                service.s("name"),
                money(service.n("price")) + "\n" + service.s("description"),
                {
                    if (vault.user.s("role") == "admin") {
                        editService(service)
                    }
                },
            )
        },
    )
}

/**
 * With the default empty object the form creates a new service. Records flagged _pending are
 * refused so a queued change isn't edited again.
 */
fun MainActivity.editService(value: JSONObject = JSONObject()) {
    if (value.b("_pending")) {
        error("동기화 대기 중입니다.")
        return
    }
    val form = AppForm(this, "서비스 항목", value)
    form.field("name", "서비스명")
    // Price starts at "0" and uses numeric input. The "active" checkbox below starts checked.
    form.field("price", "기본 금액 (원)", defaultValue = "0", numeric = true)
    form.field("description", "설명", multiline = true)
    form.check("active", "사용 중인 서비스", true)
    form.save {
        // require throws with this message when the name is empty, so save(...) is not reached for
        // a nameless service.
        require(it.s("name").isNotEmpty()) { "서비스명을 입력하세요." }
        save("services", it)
    }
    form.showForm()
}

/**
 * The history container is added before the server list arrives, so the loaded messages appear
 * above the templates section that is added afterwards.
 */
fun MainActivity.messages() {
    header(
        "MESSAGES",
        "문자 안내",
        "예약·작업 안내와 발송 상태를 확인합니다.",
        "+ 문자 작성" to { composeMessage() },
    )
    content.addView(
        card(
            "모의 발송과 실제 발송을 구분하세요",
            "설정에서 실제 발송을 켜기 전에는 고객에게 문자가 가지 않습니다. " +
                "업체 접수는 최종 수신 성공을 뜻하지 않습니다.",
        ),
    )
    val holder = column()
    holder.addView(text("서버에서 발송 내역을 불러오는 중…", 13, muted))
    content.addView(holder)
    var serverMessages: List<JSONObject> = emptyList()
    // The list starts empty and is replaced inside network's first lambda. If it stays empty, only
    // the no-history card is shown.
    network({ serverMessages = api.list("/api/messages") }) {
        holder.removeAllViews()
        if (serverMessages.isEmpty()) {
            holder.addView(
                card("발송 내역이 없습니다", "문자를 작성하거나 자동 안내를 설정하세요."),
            )
        }
        serverMessages.forEach { message ->
            holder.addView(
                card(
                    "${message.s("phone")} · ${label(message.s("status"))}",
                    message.s("body") + "\n" + message.s("due").replace('T', ' '),
                    {
                        // Only pending messages can be cancelled, by a POST to the message's
                        // cancel path followed by a redraw. Other statuses open a dialog with the
                        // body, status, error and provider id.
                        if (message.s("status") == "pending") {
                            confirm("발송 대기 취소", message.s("body")) {
                                network({
                                    api.request("POST", "/api/messages/${message.s("id")}/cancel")
                                }) { render() }
                            }
                        } else {
                            error(
                                message.s("body") + "\n\n" + label(message.s("status")) +
                                    "\n" + message.s("error") +
                                    "\n업체 접수 번호: " + message.s("provider_id"),
                            )
                        }
                    },
                ),
            )
        }
    }
    content.addView(gap())
    content.addView(text("자동 안내 문구", 19, ink, true))
    content.addView(gap())
    // Templates are always listed, but tapping opens the editor only for admins.
    records("templates").forEach { template ->
        content.addView(
            card(template.s("name"), template.s("body"), {
                if (vault.user.s("role") == "admin") {
                    editTemplate(template)
                }
            }),
        )
    }
}

/**
 * Edits one message template, refusing records still flagged _pending. The placeholder note lists
 * the tokens that template bodies may use.
 */
fun MainActivity.editTemplate(value: JSONObject) {
    if (value.b("_pending")) {
        error("동기화 대기 중입니다.")
        return
    }
    val form = AppForm(this, "자동 안내 문구", value)
    form.field("name", "문구 이름")
    form.choice(
        "event",
        "안내 시점",
        listOf(
            "manual" to "수동 작성",
            "confirmed" to "예약 확정",
            "reminder" to "방문 전날",
            "completed" to "작업 완료",
        ),
    )
    form.field("body", "문자 내용", multiline = true)
    form.check("active", "이 문구 사용")
    form.note("치환 항목: {업체명} {업체전화} {고객명} {예약일시} {작업명} {금액}")
    form.save { save("templates", it) }
    form.showForm()
}

/**
 * Loads accounts from the server into a container that starts empty. An account shows as active
 * only when its "active" value equals 1.
 */
fun MainActivity.users() {
    header(
        "TEAM",
        "직원 관리",
        "직원은 고객·작업·수납에 접근하고 관리자는 계정과 설정도 관리합니다.",
        "+ 직원 등록" to { editUser() },
    )
    val holder = column()
    content.addView(holder)
    var records: List<JSONObject> = emptyList()
    network({ records = api.list("/api/users") }) {
        records.forEach { record ->
            holder.addView(
                card(
                    record.s("name") + " · " + record.s("username"),
                    (if (record.s("role") == "admin") "관리자" else "직원") + " · " +
                        if (record.n("active") == 1L) "활성" else "중지",
                    { editUser(record) },
                ),
            )
        }
    }
}

fun MainActivity.editUser(value: JSONObject = JSONObject()) {
    // The checkbox works with a boolean, so a numeric flag present in the record is turned into
    // true for 1 and false for anything else.
    val draft = value.copy().apply {
        if (has("active")) {
            put("active", value.n("active") == 1L)
        }
    }
    val form = AppForm(
        this,
        if (draft.s("id").isEmpty()) "직원 등록" else "직원 수정",
        draft,
    )
    // An empty id means a new account. Only then can a username be entered, and saving uses POST
    // to /api/users instead of PUT to the account's path.
    if (draft.s("id").isEmpty()) {
        form.field("username", "아이디 (영문 소문자·숫자 3~40자)")
    }
    form.field("name", "이름")
    // Staff is the only role offered to staff, so this form can never create or promote an admin.
    // An admin account is offered its own role, so saving it keeps the admin's rights.
    form.choice("role", "권한", if (draft.s("role") == "admin") listOf("admin" to "관리자") else listOf("staff" to "직원"), "staff")
    form.field(
        "password",
        if (draft.s("id").isEmpty()) "비밀번호 (10자 이상)" else "새 비밀번호 (비우면 유지)",
        password = true,
    )
    // The active checkbox is offered only for existing accounts.
    if (draft.s("id").isNotEmpty()) {
        form.check("active", "계정 사용 허용")
    }
    form.note("계정을 변경하면 해당 직원의 로그인 세션이 만료됩니다.")
    form.save {
        network({
            api.request(
                if (draft.s("id").isEmpty()) "POST" else "PUT",
                if (draft.s("id")
                        .isEmpty()
                ) "/api/users" else "/api/users/${draft.s("id")}",
                it,
            )
        }) {
            toast("계정을 저장했습니다.")
            // Editing one's own account sends the user back to login, matching the note that
            // changes end that account's sessions. Other edits sync and redraw.
            if (draft.s("id") == vault.user.s("id")) {
                login()
            } else {
                sync()
                render()
            }
        }
    }
    form.showForm()
}

/**
 * Loads settings from the server and builds cards for business info, message settings and server
 * status, plus backup and password buttons.
 */
fun MainActivity.settings() {
    header(
        "SETTINGS",
        "설정 · 서버",
        "업체 정보와 PC 서버의 문자·백업을 관리합니다.",
    )
    val holder = column()
    content.addView(holder)
    var settings = JSONObject()
    network({ settings = api.get("/api/settings") }) {
        // org.json's getJSONObject throws when the key is missing, so the response must contain
        // these sections.
        val business = settings.getJSONObject("business")
        val sms = settings.getJSONObject("sms")
        settings.getJSONObject("server")
        holder.addView(
            card("업체 정보", business.s("name") + "\n" + business.s("phone"), {
                val form = AppForm(this, "업체 정보", business)
                form.field("name", "업체명")
                form.field("phone", "업체 연락처")
                form.field("address", "업체 주소")
                // Business changes go to the server and are then synced down before redrawing.
                form.save {
                    network({
                        api.request("PUT", "/api/settings/business", it)
                    }) {
                        sync()
                        render()
                    }
                }
                form.showForm()
            }),
        )
        holder.addView(
            card(
                "문자 발송 설정",
                (if (sms.b("enabled")) "활성" else "중지") + " · " +
                    (if (sms.s("mode") == "live") "실제 발송" else "모의 발송") +
                    "\n자동 안내 " + if (sms.b("automation")) "켜짐" else "꺼짐",
                { editSms(sms) },
            ),
        )
        holder.addView(
            card(
                "PC 서버 실행 중",
                vault.url + "\n데이터는 PC에 저장됩니다. PC가 꺼지거나 절전 상태면 서버 작업이 멈춥니다.",
            ),
        )
        holder.addView(
            button("PC에 지금 백업", true, {
                var backup = JSONObject()
                network({
                    // The backup response text is parsed as JSON so its path can be shown in the
                    // completion dialog.
                    backup = JSONObject(api.request("POST", "/api/admin/backup"))
                }) {
                    error("백업 완료\n" + backup.s("path"))
                }
            }),
        )
        holder.addView(gap(12))
        holder.addView(
            button("내 비밀번호 변경", true, {
                val form = AppForm(this, "비밀번호 변경")
                form.field("currentPassword", "현재 비밀번호", password = true)
                form.field("password", "새 비밀번호 (10자 이상)", password = true)
                form.save {
                    network({
                        api.request("POST", "/api/auth/password", it)
                    }) {
                        // After a password change the user must log in again.
                        toast("비밀번호를 변경했습니다. 다시 로그인하세요.")
                        login()
                    }
                }
                form.showForm()
            }),
        )
    }
}

/**
 * Edits message-sending settings and sends them to the server with PUT.
 */
fun MainActivity.editSms(sms: JSONObject) {
    val form = AppForm(this, "문자 발송 설정", sms)
    form.check("enabled", "발송 대기 처리 활성화")
    form.choice(
        "mode",
        "발송 모드",
        listOf(
            "simulation" to "모의 발송 · 실제 문자·비용 없음",
            "live" to "실제 발송 · 이용료 발생",
        ),
    )
    form.field("sender", "SOLAPI에 등록한 발신번호")
    form.field("apiKey", "API Key (비우면 유지)", password = true)
    form.field("apiSecret", "API Secret (비우면 유지)", password = true)
    form.check("automation", "예약 확정 · 방문 전날 · 작업 완료 자동 안내")
    form.note("고객의 문자 수신 설정이 켜진 경우만 발송합니다. 홍보 문자 발송은 지원하지 않습니다.")
    form.save {
        // Wrapping the request in a lambda lets the same save run either directly or as the
        // confirmation's action.
        val commit = {
            network({
                api.request("PUT", "/api/settings/sms", it)
            }) {
                toast("문자 설정을 저장했습니다.")
                render()
            }
        }
        // Confirmation is required only when live mode and enabled are both chosen. Live mode with
        // sending disabled saves without asking.
        if (it.s("mode") == "live" && it.b("enabled")) {
            confirm(
                "실제 문자 발송 활성화",
                "이미 대기 중인 문자도 발송되며 문자 이용료가 발생합니다.",
                commit,
            )
        } else {
            commit()
        }
    }
    form.showForm()
}
