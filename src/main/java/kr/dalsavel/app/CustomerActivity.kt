/*
 * Builds the customer side of a cleaning-booking marketplace: a tab shell (home, bookings,
 * favorites, profile) plus the detail, form and account screens reached from it. Each screen
 * method calls screen(...) to start a fresh page, adds views to body, and passes a request lambda
 * and a result lambda to work; the result lambda fills the page once the /api/platform JSON
 * arrives. Moving between pages is done by calling another screen method, and each page hands
 * screen a back lambda naming the page to return to. Choices carry over between pages through
 * shared fields: region, selectedCategory, categories and selectedAddress. Actions that need a
 * login wait in afterLogin while the login page is shown.
 */
package kr.dalsavel.app

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import java.time.LocalDate
import org.json.JSONObject

/** Customer surface: home, my bookings, favorites and profile. */
class CustomerActivity : MarketActivity() {
    /**
     * On API 33 and later, a back callback that routes to handleBack is registered, and systemBack
     * keeps it so onDestroy can unregister the same instance. On older versions this method
     * registers nothing. The home tab is then built as the first page.
     */
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val callback = OnBackInvokedCallback { handleBack() }
            systemBack = callback
            onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback)
        }
        openTab("home")
    }

    override fun onDestroy() {
        // Both dialogs are dismissed before super.onDestroy so that no dialog window outlives the
        // activity.
        addressDialog?.dismiss(); exitDialog?.dismiss()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            systemBack?.let { onBackInvokedDispatcher.unregisterOnBackInvokedCallback(it) }
        }
        super.onDestroy()
    }

    // ----- tab shell ---------------------------------------------------

    override fun handleBack() {
        // Back presses are handled in a fixed order, and the first step that applies ends the
        // handling: a showing address dialog is closed, then the current page's backAction runs,
        // then a non-home tab returns to home, and only on home is the exit prompt shown.
        addressDialog?.let { if (it.isShowing) { addressDialog?.dismiss(); return } }
        // The property is copied to a local first so that the null check and the call both use one
        // value. A var property could change between the check and the call, and Kotlin will not
        // smart-cast it.
        val bookingBack = backAction
        if (bookingBack != null) { bookingBack(); return }
        if (currentTab != "home") { openTab("home"); return }
        // Repeated back presses while the prompt is open do nothing, so a second exit dialog is
        // never stacked on the first.
        if (exitDialog?.isShowing == true) return
        // Ask before closing the app.
        val dialog = AlertDialog.Builder(this)
            .setTitle("앱을 종료할까요?")
            .setMessage("다시 열면 로그인 상태와 저장한 예약을 그대로 확인할 수 있어요.")
            .setNegativeButton("계속 이용", null)
            .setPositiveButton("종료") { _, _ -> finishAndRemoveTask() }
            .create()
        exitDialog = dialog
        // The identity check means that when an older dialog is dismissed late, it does not clear
        // a newer dialog stored in exitDialog.
        dialog.setOnDismissListener {
            if (exitDialog === dialog) exitDialog = null
        }
        dialog.show()
    }

    /**
     * currentTab is set before the page is built, so handleBack sees the new tab even while the
     * login page stands in for favorites or bookings. Any unknown key falls through to home.
     */
    override fun openTab(key: String) {
        currentTab = key
        when (key) {
            "favorites" -> authenticated { favorites() }
            "bookings" -> authenticated { bookings() }
            "profile" -> profile()
            else -> home()
        }
    }

    fun authenticated(action: () -> Unit) {
        // With no token, the action is kept in afterLogin instead of being run, and the login page
        // is shown. Only the most recent deferred action is kept, because each call overwrites the
        // field.
        if (vault.token.isEmpty()) { afterLogin = action; login(); return }
        action()
    }

    // ----- home --------------------------------------------------------

    var region = ""

    fun home() {
        currentTab = "home"
        // The home page passes no back lambda, so the back order in handleBack ends at the exit
        // prompt.
        screen("")
        val promise = card(
            "청소는 맡기고,\n일상은 가볍게.",
            "우리 동네 청소업체를 비교하고\n필요한 청소만 간편하게 예약하세요.",
        ).apply {
            background = surface(mint, 24)
            addView(gap(18))
            addView(label("✦  힘들이지 말고, 깔끔하루", 18, true, blue))
        }
        body.addView(promise)

        // The field is prefilled from region, so a region typed or found earlier reappears when
        // the user comes back to home.
        val regionInput = field(body, "어느 지역에서 청소하나요?", region)
        body.addView(button("주소로 우리 동네 찾기", true) {
            // The found address sets selectedAddress and region together. bookingForm later reuses
            // the street address and postcode only while region still equals this address's
            // region.
            searchAddress { address -> selectedAddress = address; region = address.region; regionInput.setText(address.region) }
        })
        body.addView(gap(12))
        body.addView(button("우리 동네 업체 보기") {
            // An empty category asks providers for companies of all categories in the region.
            region = regionInput.text.toString().trim(); providers(category = "")
        })
        body.addView(gap(26))
        body.addView(label("어떤 청소가 필요하세요?", 23, true))
        body.addView(gap(16))
        val categoryList = column()
        body.addView(categoryList)
        val categoryLoading = loading()
        // The catalog is saved in categories, because providers, provider and bookingForm look up
        // category names and units there by id.
        work({ api.list("/api/platform/catalog") }) { catalog ->
            categories = catalog
            categoryLoading.visibility = View.GONE
            // chunked(2) lays out two cards per row. With 5 categories the rows hold 2, 2 and 1
            // cards. A lone card has width 0 and weight 1, so it fills the whole last row.
            catalog.chunked(2).forEach { pair ->
                val rowWrap = row()
                pair.forEach { serviceCategory ->
                    val item = card("${categorySymbol(serviceCategory.s("id"))}  ${serviceCategory.s("name")}")
                    // The region is read from the input at tap time, so text typed without
                    // pressing search is still used.
                    item.setOnClickListener { region = regionInput.text.toString().trim(); providers(serviceCategory.s("id")) }
                    item.isFocusable = true; item.contentDescription = "${serviceCategory.s("name")} 업체 찾기"
                    rowWrap.addView(item, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { setMargins(dp(4), 0, dp(4), dp(8)) })
                }
                categoryList.addView(rowWrap)
            }
        }
        body.addView(gap(22))
        body.addView(card(
            "예약은 이렇게 진행해요",
            "1. 청소 종류와 업체를 골라요\n2. 희망 날짜와 주소를 입력해요\n3. 견적을 확인하고 예약을 확정해요\n4. 청소 후 후기를 남겨요",
        ))
    }

    fun providers(category: String) {
        // selectedCategory is remembered so that provider's back lambda returns to this same
        // filtered list.
        selectedCategory = category
        // The title uses the category's catalog name. An empty id gives the neighbourhood title,
        // and an id not found in categories gives the generic "청소업체".
        screen(
            if (category.isEmpty()) "우리 동네 청소업체"
            else categories.firstOrNull { it.s("id") == category }?.s("name") ?: "청소업체",
            region.ifEmpty { "지역을 입력하면 더 쉽게 찾을 수 있어요." },
            back = { home() },
        )
        val regionInput = field(body, "지역 또는 업체 이름", region)
        body.addView(button("다시 찾기", true) { region = regionInput.text.toString().trim(); providers(category) })
        body.addView(gap())
        val providerLoading = loading()
        // Both query values go through Uri.encode, so spaces or symbols in a region name cannot
        // break the query string. Empty values are still sent as empty parameters.
        work({ api.list("/api/platform/companies?region=${Uri.encode(region)}&category=${Uri.encode(category)}") }) { companies ->
            providerLoading.visibility = View.GONE
            if (companies.isEmpty()) body.addView(card(
                "아직 예약 가능한 업체가 없어요",
                "지역을 넓혀 다시 찾아보세요. 입점이 승인되고 공개된 업체만 표시됩니다."))
            else companies.forEach { company -> body.addView(providerCard(company)) }
        }
    }

    fun providerCard(c: JSONObject): LinearLayout {
        // A review count of 0 shows a waiting message instead of a rating. Otherwise the rating
        // string and the count are shown together.
        val rating = if (c.n("reviewCount") == 0L) "첫 후기를 기다려요"
                     else "${c.s("rating")} · 후기 ${c.n("reviewCount")}개"
        return card(
            c.s("name"),
            "★ $rating\n${c.s("region")}\n${c.s("intro").take(100)}",
        ) { provider(c.s("id")) }
    }

    fun provider(id: String) {
        // Back returns to the list for selectedCategory, not necessarily the list the user came
        // from if that field has changed since.
        screen("업체 자세히 보기", back = { providers(selectedCategory) })
        val detailLoading = loading()
        work({ api.get("/api/platform/companies/$id") }) { company ->
            detailLoading.visibility = View.GONE
            body.addView(card(
                company.s("name"),
                "${company.s("intro")}\n\n방문 지역  ${company.s("region")}\n" +
                    "영업시간  ${company.n("openHour")}시~${company.n("closeHour")}시\n" +
                    "★ ${company.s("rating")} · 후기 ${company.n("reviewCount")}개"))
            body.addView(button("이 업체 찜하기", true) {
                // Saving a favorite is login-gated. On success the whole detail page is rebuilt by
                // calling provider(id) again.
                authenticated { work({ api.request("PUT", "/api/platform/favorites/$id", JSONObject().put("saved", true)) }) {
                    toast("찜한 업체에 저장했어요."); provider(id) } }
            })
            body.addView(gap(24))
            body.addView(label("서비스를 선택해 주세요", 22, true))
            body.addView(gap())
            (company.optJSONArray("services")?.objects() ?: emptyList()).forEach { service ->
                val category = categories.firstOrNull { it.s("id") == service.s("category") }
                val serviceName = category?.s("name") ?: service.s("category")
                // A price of 0 means the company quotes after consultation. Otherwise the price is
                // shown as a starting amount with the category's unit, or with "단위" if the
                // category is unknown.
                val price = if (service.n("price") == 0L) "상담 후 금액 안내"
                            else "${won(service.n("price"))}부터 · ${category?.s("unit") ?: "단위"}"
                val serviceView = card(
                    serviceName,
                    "$price\n${service.s("description")}")
                serviceView.addView(gap())
                serviceView.addView(button("이 청소 예약 요청") {
                    authenticated { bookingForm(company, service, category ?: JSONObject().put("id", service.s("category")).put("name", "청소").put("unit", "개")) }
                })
                body.addView(serviceView)
            }
            body.addView(card("취소·변경 안내", company.s("cancellationNotice")))
            body.addView(label("이용 고객 후기", 22, true)); body.addView(gap())
            val reviews = company.optJSONArray("reviews")?.objects() ?: emptyList()
            // The empty-reviews card and the forEach below both run, but an empty list simply adds
            // no review cards.
            if (reviews.isEmpty()) body.addView(card("아직 후기가 없어요", "완료된 예약의 고객만 후기를 작성할 수 있어요."))
            reviews.forEach { review ->
                body.addView(card(
                    "★ ${review.n("stars")}",
                    review.s("body") + if (review.s("reply").isEmpty()) "" else "\n\n사장님 답글\n${review.s("reply")}"))
            }
        }
    }

    fun bookingForm(company: JSONObject, service: JSONObject, category: JSONObject) {
        screen(
            "청소 예약 요청",
            "희망 일정을 보내면 업체가 견적을 안내해 드려요.",
            back = { provider(company.s("id")) },
        )
        body.addView(card(company.s("name"), category.s("name")))
        val name = field(body, "예약자 이름", vault.user.s("name"))
        val phone = field(body, "연락처", vault.user.s("phone"))
        // The visit address starts from the current region. The street address and postcode from
        // selectedAddress are added only when its region matches, so an address found for another
        // area is never prefilled.
        val address = JSONObject().put("region", region)
        selectedAddress?.takeIf { it.region == region }?.let { address.put("baseAddress", it.address).put("postcode", it.postcode) }
        val addressInputs = AddressFields(this, body, address)
        body.addView(button("저장한 주소 불러오기", true) {
            // Saved addresses are fetched each time the button is tapped. Picking an entry loads
            // it into the address inputs by list index.
            work({ api.list("/api/platform/addresses") }) { choices ->
                if (choices.isEmpty()) toast("내 정보에서 주소를 먼저 저장해 주세요.")
                else AlertDialog.Builder(this).setTitle("방문 주소 선택")
                    .setItems(choices.map { "${it.s("label")} · ${it.s("address")}" }
                        .toTypedArray()) { _, selected -> addressInputs.load(choices[selected]) }.show()
            }
        })
        body.addView(gap())
        // The quantity field starts at "1" and takes numbers. Its label shows the category unit.
        val quantity = field(body, "수량 · 면적 (${category.s("unit")})", "1", number = true)
        val note = field(body, category.s("guide", "제품 종류와 상태"))
        body.addView(label("희망 날짜", 17, true))
        body.addView(gap())
        val timePicker = choice(body, "희망 방문 시간", listOf("시간을 확인하고 있습니다…"))
        // available and slotDate are local to this form. fetchSlots and the send button both
        // capture them, and they stay in sync with the spinner's contents.
        var available = listOf<String>()
        var slotDate: LocalDate? = null
        fun fetchSlots(date: LocalDate) {
            // A new date empties the slot list at once, and only the reply for the date picked last
            // fills it again.
            slotDate = date; available = listOf()
            timePicker.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listOf("시간을 확인하고 있습니다…"))
            work({ api.get("/api/platform/companies/${company.s("id")}/availability?date=$date") }) { schedule ->
                if (date != slotDate) return@work
                val slots = schedule.optJSONArray("slots")
                // A missing "slots" array yields an empty list rather than failing.
                available = (0 until (slots?.length() ?: 0)).map { slots!!.getString(it) }
                // The spinner shows only the last five characters of each slot, so a value ending
                // in "09:30" reads "09:30". The full value stays in available and is what gets
                // sent as scheduledAt.
                timePicker.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
                    if (available.isEmpty()) listOf("예약 가능한 시간이 없어요") else available.map { it.takeLast(5) })
            }
        }
        val pickedDate = date(body) { fetchSlots(it) }
        // fetchSlots is called once here so that slots load for the date shown when the form
        // opens, before the user changes it.
        fetchSlots(pickedDate())
        val requestNotes = field(body, "요청 사항 · 주차 안내", multiline = true)
        body.addView(card(
            "금액은 견적 확인 후 확정돼요",
            if (service.n("price") == 0L) "업체가 요청 내용을 확인하고 금액을 안내합니다."
            else "기본 단가 ${won(service.n("price"))} · 실제 금액은 범위와 상태에 따라 달라집니다."))
        val consent = check(body, "선택한 업체에 이름·연락처·주소·예약 내용을 전달하는 데 동의합니다.")
        // The id is created once per form, so every send from this form carries the same
        // operationId.
        val operationId = id()
        // The button is built with an empty action and the listener is attached afterwards. This
        // lets the listener refer to send itself to disable and re-enable it.
        val send = button("예약 요청 보내기") { }
        send.setOnClickListener {
            try {
            // Each check throws, and the catch below shows the message. The checks run in order:
            // consent first, then slots, then quantity.
            if (!consent.isChecked) throw IllegalArgumentException("예약 정보 전달에 동의해 주세요.")
            // available is also empty while slots are loading, because fetchSlots clears it, so
            // sending is blocked until a reply with slots has arrived.
            if (available.isEmpty()) throw IllegalArgumentException("다른 날짜를 선택해 주세요.")
            val units = quantity.text.toString().toLongOrNull() ?: throw Exception("수량을 숫자로 입력해 주세요.")
            val visitAddress = addressInputs.data()
            val payload = JSONObject()
                .put("companyId", company.s("id")).put("category", category.s("id"))
                .put("quantity", units).put("detail", note.text.toString())
                .put("name", name.text.toString()).put("phone", phone.text.toString())
                .put("address", visitAddress.s("address")).put("region", visitAddress.s("region"))
                .put("notes", requestNotes.text.toString()).put("scheduledAt", available[timePicker.selectedItemPosition])
                .put("shareConsent", consent.isChecked).put("operationId", operationId)
            // Disabling the button stops double taps while the request runs. The finally
            // re-enables it on the UI thread whether the post succeeds or throws.
            send.isEnabled = false
            work({ try { postJson(api, "/api/platform/bookings", payload) } finally { runOnUiThread { send.isEnabled = true } } }) { booking ->
                toast("예약 요청을 보냈어요.")
                booking(booking.s("id"))
            }
            } catch (exception: Exception) {
                // Validation failures are reported through error. The fallback text is used when
                // an exception has no message.
                error(exception.message ?: "입력을 확인해 주세요.")
            }
        }
        body.addView(send)
    }

    // ----- bookings ----------------------------------------------------

    fun bookings() {
        currentTab = "bookings"
        // currentTab is set here as well, because this page is also reached through back lambdas,
        // not only through openTab.
        screen("내 청소 예약", "진행 상태와 견적을 여기서 확인하세요.")
        val listLoading = loading()
        work({ api.list("/api/platform/bookings") }) { bookings ->
            listLoading.visibility = View.GONE
            if (bookings.isEmpty()) {
                body.addView(card(
                    "첫 청소를 예약해 보세요",
                    "청소 찾기에서 필요한 서비스를 골라보세요."))
                body.addView(button("청소 찾으러 가기") { openTab("home") })
            }
            // Each card shows the status through marketStatus and prints scheduledAt with its 'T'
            // replaced by a space for display.
            bookings.forEach { booking ->
                body.addView(card(
                    "${marketStatus(booking.s("status"))} · ${booking.s("serviceName")}",
                    "${booking.s("companyName")}\n${booking.s("scheduledAt").replace('T', ' ')}\n" +
                        booking.s("address")) { booking(booking.s("id")) })
            }
        }
    }

    fun booking(id: String) {
        screen("예약 자세히 보기", back = { bookings() })
        val detailLoading = loading()
        work({ api.get("/api/platform/bookings/$id") }) { booking ->
            detailLoading.visibility = View.GONE
            // The summary shows quantity and unit together, for example 3 and "개" print as "3개".
            body.addView(card(
                marketStatus(booking.s("status")),
                "${booking.s("serviceName")} · ${booking.n("quantity")}${booking.s("unit")}\n" +
                    "${booking.s("companyName")}\n${booking.s("scheduledAt").replace('T', ' ')}\n" +
                    booking.s("address")))
            // The quote card appears only once the company has written a quote note.
            if (booking.s("quoteNote").isNotEmpty()) body.addView(card(
                "안내받은 견적  ${won(booking.n("amount"))}",
                booking.s("quoteNote") + "\n예상 작업 시간 ${booking.n("durationMinutes")}분"))
            if (booking.s("status") == "quoted") {
                val quoteConsent = check(body, "견적 금액·작업 범위·일정과 취소 안내를 확인했고 동의합니다.")
                // If the consent box is unchecked, the button throws before change is called, so
                // no accept request is sent.
                body.addView(button("이 견적으로 예약 확정") { if (!quoteConsent.isChecked) throw IllegalArgumentException("견적 내용을 확인하고 동의해 주세요."); change(booking, "accept", JSONObject().put("quoteAccepted", true)) })
                body.addView(gap())
            }
            body.addView(card("취소·변경 안내", booking.s("cancellationNotice")))
            val checklist = booking.optJSONArray("checklist")?.objects() ?: emptyList()
            if (checklist.isNotEmpty()) body.addView(card(
                "현장 점검",
                checklist.joinToString("\n") {
                    (if (it.b("done")) "✓ " else "○ ") + it.s("label")
                }))
            body.addView(card("현장 결제 안내", "업체에 직접 결제합니다. 앱은 카드 결제나 환불을 실행하지 않습니다.\n업체가 기록한 수납액: ${won(booking.n("paidAmount"))}"))
            // A cancel request is offered only in these four statuses. It asks for a reason first
            // and then sends the cancel action.
            if (booking.s("status") in setOf("requested", "quoted", "confirmed", "on_the_way")) {
                body.addView(button("예약 취소 요청", true) {
                    reason("취소 사유를 알려주세요") { change(booking, "cancel", JSONObject().put("reason", it)) }
                })
                body.addView(gap())
            }
            if (booking.s("cancellationReason").isNotEmpty()) body.addView(card(
                "취소 협의", booking.s("cancellationReason") + "\n" + booking.s("cancellationResponse")))
            // The review button appears only for completed bookings that have no review yet. An
            // existing review is shown by the block below instead.
            if (booking.s("status") == "completed" && booking.optJSONObject("review") == null) {
                body.addView(button("청소 후기 남기기") { review(booking) })
                body.addView(gap())
            }
            booking.optJSONObject("review")?.let { review ->
                body.addView(card("내 후기 · ★ ${review.n("stars")}", review.s("body") + "\n" + review.s("reply")))
            }
            body.addView(button("업체에 전화하기", true) {
                // ACTION_DIAL opens the dialer with the company number filled in; the call is not
                // placed until the user starts it.
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${booking.s("companyPhone")}")))
            })
            body.addView(gap(24))
            body.addView(label("업체와 예약 문의", 22, true)); body.addView(gap())
            (booking.optJSONArray("messages")?.objects() ?: emptyList()).forEach { message ->
                body.addView(card(message.s("name"), message.s("body")))
            }
            val messageInput = field(body, "업체에 남길 문의", multiline = true)
            body.addView(button("문의 보내기") {
                val message = messageInput.text.toString().trim()
                if (message.isEmpty()) throw IllegalArgumentException("문의 내용을 입력해 주세요.")
                // Each message gets a fresh id(). The booking page is then rebuilt so the new
                // message appears in the list.
                work({ api.request("POST", "/api/platform/bookings/$id/messages", JSONObject().put("body", message).put("operationId", id())) }) { booking(id) }
            })
            body.addView(gap())
            body.addView(button("운영자에게 도움 요청", true) { support(booking.s("id")) })
        }
    }

    fun change(b: JSONObject, action: String, extra: JSONObject = JSONObject()) {
        // action and version are written into the caller's extra object. version is taken from the
        // booking as it was when this page was built. After the request, the detail page is
        // reloaded.
        extra.put("action", action).put("version", b.n("version"))
        work({ api.request("POST", "/api/platform/bookings/${b.s("id")}/action", extra) }) { booking(b.s("id")) }
    }

    fun reason(title: String, done: (String) -> Unit) {
        // The dialog passes the typed text to done as it is, even when it is empty.
        val input = EditText(this).apply { hint = "사유를 입력해 주세요"; textSize = 18f; minLines = 2 }
        AlertDialog.Builder(this).setTitle(title).setView(input)
            .setNegativeButton("돌아가기", null)
            .setPositiveButton("요청") { _, _ -> done(input.text.toString()) }.show()
    }

    fun review(b: JSONObject) {
        screen("청소는 어떠셨나요?", b.s("companyName"), back = { booking(b.s("id")) })
        val rating = choice(body, "별점", listOf("★★★★★  아주 좋아요", "★★★★☆  좋아요", "★★★☆☆  보통이에요", "★★☆☆☆  아쉬워요", "★☆☆☆☆  불만족해요"))
        val reviewBody = field(body, "후기 (5자 이상)", multiline = true)
        body.addView(label("후기는 공개됩니다. 주소·전화번호는 적지 마세요.", 15, false, muted))
        body.addView(gap())
        body.addView(button("후기 등록") {
            work({ api.request("POST", "/api/platform/bookings/${b.s("id")}/review",
                JSONObject().put("stars", 5 - rating.selectedItemPosition).put("body", reviewBody.text.toString())) }) { booking(b.s("id")) }
        })
    }

    // ----- favorites ---------------------------------------------------

    fun favorites() {
        currentTab = "favorites"
        screen("찜한 업체", "다음 청소도 믿고 맡길 곳을 모아두세요.")
        val favoriteLoading = loading()
        work({ api.list("/api/platform/favorites") }) { favorites ->
            favoriteLoading.visibility = View.GONE
            // The favorites page reuses providerCard, so tapping a card opens that company's
            // detail page.
            if (favorites.isEmpty()) body.addView(card("아직 찜한 업체가 없어요", "업체 상세에서 '이 업체 찜하기'를 눌러 주세요."))
            favorites.forEach { company ->
                body.addView(providerCard(company))
                body.addView(button("찜 해제", true) {
                    // Removing a favorite sends saved=false and then rebuilds the whole favorites
                    // page.
                    work({ api.request("PUT", "/api/platform/favorites/${company.s("id")}", JSONObject().put("saved", false)) }) { favorites() }
                })
                body.addView(gap())
            }
        }
    }

    // ----- profile -----------------------------------------------------

    fun profile() {
        currentTab = "profile"
        // The header depends on whether a token exists. Without one, only login and register are
        // offered, and the method returns early.
        screen("내 정보", if (vault.token.isEmpty()) "회원가입하고 청소 예약을 시작해 보세요." else "${vault.user.s("name")}님, 반갑습니다.")
        if (vault.token.isEmpty()) {
            body.addView(button("로그인") { login() })
            body.addView(gap())
            body.addView(button("고객 회원가입", true) { register() })
            return
        }
        body.addView(card("예약 알림", "견적 도착과 방문 상태를 확인해요.") { notices() })
        body.addView(card("자주 쓰는 주소", "집·사무실 주소를 저장해 간편하게 예약해요.") { addresses() })
        body.addView(card("내 정보 수정", "이름과 연락처를 변경해요.") { editProfile() })
        body.addView(card("로그인 방법", "카카오·Google 계정을 연결하고 관리해요.") { socialConnections() })
        body.addView(card("문의·도움 요청", "예약 문제, 계정 및 탈퇴 요청을 접수해요.") { support() })
        body.addView(card("이용·개인정보 안내", "예약과 개인정보 처리 내용을 확인해요.") { policies() })
        body.addView(button("로그아웃", true) {
            // A 401 on logout is treated as already logged out, so local sign-out still runs. Any
            // other ApiError is rethrown. On success, social sign-out runs, then the token and
            // cached user are cleared.
            work({ try { api.request("POST", "/api/platform/auth/logout") } catch (error: ApiError) { if (error.code != 401) throw error; "" } }) {
                CustomerSocial(this).signOut(); vault.token = ""; vault.user = JSONObject(); profile()
            }
        })
    }

    /**
     * Holds the category filter of the last providers list, read by provider's back lambda.
     */
    var selectedCategory = ""
    /** Address picker dialog; closed on back and with the activity. */
    var addressDialog: Dialog? = null
    /**
     * Holds the exit prompt while it is showing. handleBack uses it to avoid opening a second
     * prompt.
     */
    var exitDialog: AlertDialog? = null
    var socialSigning = false
    /**
     * Holds an action that needs login and was started while logged out. authenticated sets it.
     */
    var afterLogin: (() -> Unit)? = null
    /**
     * Catalog entries loaded on home. Used to map category ids to names, units and guides.
     */
    var categories: List<JSONObject> = emptyList()
    /**
     * The last address found through address search on home. bookingForm reuses it when the region
     * matches.
     */
    var selectedAddress: SelectedAddress? = null
    /**
     * The API 33+ back callback kept so onDestroy can unregister it.
     */
    private var systemBack: OnBackInvokedCallback? = null

    fun login() {
        // The back lambda returns to profile, including when login was reached through
        // authenticated.
        screen("다시 만나 반가워요", "고객 계정으로 로그인해 주세요.", back = { profile() }, signed = false)
        val socialButtons = column()
        body.addView(socialButtons)
        socialButtons(socialButtons)
        body.addView(label("또는 아이디로 로그인", 16, false, muted))
        body.addView(gap(18))
        val username = field(body, "아이디", vault.username)
        val password = field(body, "비밀번호", password = true)
        body.addView(button("로그인") {
            // The login request sends audience "customer" along with the trimmed username.
            work({ postJson(api, "/api/platform/auth/login", JSONObject().put("username", username.text.toString().trim()).put("password", password.text.toString()).put("audience", "customer")) }) {
                // The trimmed username is saved so the login field is prefilled next time, as at
                // the vault.username default above.
                vault.username = username.text.toString().trim()
                finishCustomerLogin(it)
            }
        })
        body.addView(gap())
        body.addView(button("처음이라면 회원가입", true) { register() })
    }

    fun register() {
        screen("깔끔하루 고객 회원가입", "청소를 맡길 때 필요한 정보만 입력해요.", back = { login() }, signed = false)
        val name = field(body, "이름")
        val phone = field(body, "연락처")
        val username = field(body, "아이디 (영문·숫자 3자 이상)")
        val password = field(body, "비밀번호 (10자 이상)", password = true)
        val confirm = field(body, "비밀번호 확인", password = true)
        body.addView(button("이용·개인정보 안내 읽기", true) { policyDialog() })
        body.addView(gap())
        val terms = check(body, "이용 안내에 동의합니다. (필수)")
        val privacy = check(body, "개인정보 수집·이용에 동의합니다. (필수)")
        body.addView(button("회원가입 완료") {
            // Only the password match is checked here. The agreement boxes are sent as booleans
            // rather than being checked first.
            if (password.text.toString() != confirm.text.toString()) throw IllegalArgumentException("비밀번호 확인이 다릅니다.")
            work({ api.request("POST", "/api/platform/auth/register", JSONObject()
                .put("type", "customer").put("name", name.text.toString()).put("phone", phone.text.toString())
                .put("username", username.text.toString()).put("password", password.text.toString())
                .put("termsAccepted", terms.isChecked).put("privacyAccepted", privacy.isChecked)
            ) }) { vault.username = username.text.toString(); toast("가입했어요. 로그인해 주세요."); login() }
        })
    }

    fun policyDialog() {
        // Uses the same policies endpoint as policies(), but shows it in a dialog so the
        // registration form stays in place.
        work({ api.get("/api/platform/policies") }) {
            AlertDialog.Builder(this).setTitle("이용·개인정보 안내")
                .setMessage(it.s("terms") + "\n\n" + it.s("privacy")).setPositiveButton("확인", null).show()
        }
    }

    fun policies() {
        screen("이용·개인정보 안내", back = { profile() })
        work({ api.get("/api/platform/policies") }) {
            body.addView(card("이용 안내", it.s("terms")))
            body.addView(card("개인정보 안내", it.s("privacy")))
        }
    }

    fun addresses() {
        screen("자주 쓰는 주소", back = { profile() })
        body.addView(button("새 주소 추가") { addressForm() })
        body.addView(gap())
        // Each saved address gets an edit card and a delete button. Deleting asks for confirmation
        // and then rebuilds this page.
        work({ api.list("/api/platform/addresses") }) { addresses ->
            addresses.forEach { address ->
                body.addView(card(address.s("label"), address.s("address")) { addressForm(address) })
                body.addView(button("이 주소 삭제", true) {
                    confirm("주소 삭제", "저장한 주소를 삭제할까요? 기존 예약 주소는 유지됩니다.") {
                        work({ api.request("DELETE", "/api/platform/addresses/${address.s("id")}") }) { addresses() }
                    }
                }); body.addView(gap())
            }
        }
    }

    fun addressForm(a: JSONObject = JSONObject()) {
        screen("주소 저장", back = { addresses() })
        val label = field(body, "주소 별칭 (예: 우리 집)", a.s("label"))
        val inputs = AddressFields(this, body, a)
        body.addView(button("주소 저장") {
            val data = inputs.data().put("label", label.text.toString().trim())
            // A new address starts as an empty object and uses a fresh id() for the path, so one
            // PUT call serves both new and existing entries.
            work({ api.request("PUT", "/api/platform/addresses/${a.s("id", id())}", data) }) { addresses() }
        })
    }

    fun editProfile() {
        screen("내 정보 수정", back = { profile() })
        work({ api.get("/api/platform/me") }) { user ->
            val name = field(body, "이름", user.s("name"))
            val phone = field(body, "연락처", user.s("phone"))
            body.addView(button("변경 내용 저장") {
                // The update and a fresh read of /me run in the same request lambda, so vault.user
                // is replaced with the data the server returns.
                work({ api.request("PUT", "/api/platform/me", JSONObject().put("name", name.text.toString()).put("phone", phone.text.toString())); api.get("/api/platform/me") }) {
                    vault.user = it; profile()
                }
            })
        }
    }

    fun password() {
        screen("비밀번호 변경", back = { profile() })
        val current = field(body, "현재 비밀번호", password = true)
        val next = field(body, "새 비밀번호 (10자 이상)", password = true)
        val confirm = field(body, "새 비밀번호 확인", password = true)
        body.addView(button("비밀번호 변경") {
            // If the two new-password fields differ, the method throws before any request is sent.
            if (next.text.toString() != confirm.text.toString()) throw IllegalArgumentException("비밀번호 확인이 다릅니다.")
            work({ api.request("POST", "/api/platform/auth/password", JSONObject().put("currentPassword", current.text.toString()).put("password", next.text.toString())) }) {
                // After the change, the token is cleared and the login page is shown. vault.user
                // is left as it was.
                vault.token = ""
                toast("변경한 비밀번호로 다시 로그인해 주세요."); login()
            }
        })
    }

    fun notices() {
        screen("예약 알림", back = { profile() })
        work({ api.list("/api/platform/notices") }) { notices ->
            if (notices.isEmpty()) body.addView(card("새 알림이 없어요"))
            notices.forEach { notice ->
                body.addView(card(notice.s("title"), notice.s("body")) {
                    // Tapping a notice opens its booking only when the notice names one. Other
                    // notices do nothing when tapped.
                    if (notice.s("booking").isNotEmpty()) booking(notice.s("booking"))
                })
            }
            // The read request is sent only after the list has loaded. Its empty result lambda
            // means nothing changes on screen.
            work({ api.request("POST", "/api/platform/notices/read", JSONObject()) }) { }
        }
    }

    fun support(bookingId: String = "") {
        // Back always returns to profile, even when this page was opened from a booking.
        screen("문의·도움 요청", "예약이나 계정 관련 문의를 남겨 주세요.", back = { profile() })
        val inquiry = field(body, "문의 내용 (5자 이상)", multiline = true)
        body.addView(button("운영자에게 문의 남기기") {
            work({ api.request("POST", "/api/platform/support", JSONObject().put("body", inquiry.text.toString()).put("bookingId", bookingId)) }) {
                // The page is rebuilt with support() and no argument, so later inquiries sent from
                // it carry an empty bookingId.
                toast("문의를 접수했어요."); support()
            }
        })
        body.addView(gap(24))
        body.addView(label("내 문의 내역", 22, true)); body.addView(gap())
        // Tickets marked "resolved" get the answered title. Every other status shows as still
        // being checked.
        work({ api.list("/api/platform/support") }) { tickets ->
            tickets.forEach { ticket ->
                body.addView(card(
                    if (ticket.s("status") == "resolved") "답변 완료" else "확인 중",
                    ticket.s("body") + if (ticket.s("response").isEmpty()) "" else "\n\n답변\n${ticket.s("response")}"))
            }
        }
    }
}
