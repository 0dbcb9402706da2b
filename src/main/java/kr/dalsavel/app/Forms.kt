/*
 * Builds the owner's form dialogs for customers, jobs, payments, inquiries, outgoing messages and
 * job photos as extension functions on MainActivity. Each one fills an AppForm with fields,
 * choices and buttons, then registers a save callback. That callback checks the collected
 * JSONObject and throws an exception carrying a user-facing message before anything is stored.
 * Most editors refuse records flagged _pending before a form opens. Dialogs chain by dismissing
 * the current form before opening the next, so customer detail leads to job and customer editing,
 * a job leads to photos and payments, and an inquiry leads to customer registration. Messages,
 * deletes and photos go through the server api.
 */
package kr.dalsavel.app

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import org.json.JSONObject
import java.time.LocalDate
import java.time.LocalDateTime
import kotlin.math.max

/**
 * When inquiry is given, saving the customer also stores that inquiry as converted and links it to
 * the customer's id. A new id is assigned only if the record has none.
 */
fun MainActivity.editCustomer(value: JSONObject = JSONObject(), inquiry: JSONObject? = null){
 if(value.b("_pending")) return error("동기화 대기 중인 항목입니다. 더보기 → 동기화에서 상태를 확인하세요.")
 // An empty id selects the registration title, and any other id selects the edit title.
 val form=AppForm(this,if(value.s("id").isEmpty()) "고객 등록" else "고객 수정",value)
 form.field("name","고객 이름 *"); form.field("phone","전화번호 *"); form.field("address","주소 · 상세주소"); form.field("notes","고객 요청 · 메모",null,true); form.field("revisitMonths","재방문 주기 (개월 / 0은 미설정)","0",false,true); form.choice("status","고객 상태",listOf("active" to "이용 중","archived" to "보관"),"active"); form.check("smsConsent","예약·작업 안내 문자 수신 확인")
 // The phone is rewritten through phone() before the validity check and the duplicate search, so
 // both use the stored form. The duplicate search skips the record's own id, so re-saving an
 // unchanged customer passes. For revisit months, 0 and 120 pass and 121 is rejected.
 form.save{v-> if(v.s("name").isBlank()) throw IllegalArgumentException("고객 이름을 입력하세요."); v.put("phone",phone(v.s("phone"))); if(!validPhone(v.s("phone"))) throw IllegalArgumentException("전화번호를 확인하세요."); val months=v.n("revisitMonths"); if(months !in 0..120) throw IllegalArgumentException("재방문 주기는 0~120개월입니다."); records("customers").any{it.s("id")!=v.s("id") && it.s("phone")==v.s("phone")}.let{if(it) throw IllegalArgumentException("이미 등록된 전화번호입니다.")}; if(v.s("id").isEmpty()) v.put("id",id()); db.save("customers",v); inquiry?.let{db.save("inquiries",it.copy().put("status","converted").put("customerId",v.s("id")))}; toast("고객을 기기에 저장했습니다."); render(); sync(); scheduleSync(this)}
 form.showForm()
}
fun MainActivity.customerDetail(c: JSONObject){
 val form=AppForm(this,c.s("name"),c)
 form.note("${c.s("phone")}\n${c.s("address")}\n${c.s("notes")}")
 form.fields.addView(button("전화 걸기",true){startActivity(Intent(Intent.ACTION_DIAL,Uri.parse("tel:${c.s("phone")}")))}); form.fields.addView(gap(9))
 form.fields.addView(button("휴대폰 문자 작성",true){startActivity(Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:${c.s("phone")}")))}); form.fields.addView(gap(9))
 form.fields.addView(button("서버 안내 문자",true){form.dismiss();composeMessage(c)})
 // scheduledAt is ISO local date-time text, so a plain string sort orders by time:
 // 2026-10-20T09:30 comes before 2026-09-01T14:00 when sorted descending.
 val jobs=records("jobs").filter{it.s("customerId")==c.s("id")}.sortedByDescending{it.s("scheduledAt")}
 val paid=jobs.sumOf{paid(it.s("id"))}
 form.note("\n작업 이력 ${jobs.size}건 · 총 수납 ${money(paid)}")
 jobs.forEach{j->form.fields.addView(card(j.s("title"),"${j.s("scheduledAt").replace('T',' ')} · ${label(j.s("status"))}\n${money(j.n("amount"))}"){form.dismiss();editJob(j)})}
 form.actions.addView(button("+ 예약 등록"){form.dismiss();editJob(JSONObject().put("customerId",c.s("id")))}); form.actions.addView(gap(9)); form.actions.addView(button("고객 수정",true){form.dismiss();editCustomer(c)}); form.actions.addView(gap(9)); form.actions.addView(button("닫기",true){form.dismiss()})
 form.showForm()
}
/**
 * Jobs that come from a customer-app booking get a reduced form. Only the assignee and notes can
 * be changed, and they are saved without the checks used below.
 */
fun MainActivity.editJob(value: JSONObject = JSONObject()){
 if(value.s("marketBookingId").isNotEmpty()){val form=AppForm(this,"고객 앱 예약",value)
   form.note("예약 상태와 금액은 고객 예약 화면에서 변경합니다.")
   form.fields.addView(button("고객 예약 상세"){form.dismiss();startActivity(Intent(this@editJob,OwnerMarketActivity::class.java).putExtra("bookingId",value.s("marketBookingId")))}); form.fields.addView(gap())
   form.fields.addView(button("작업 사진"){form.dismiss();photos(value)}); form.fields.addView(gap()); form.fields.addView(button("수납 등록"){form.dismiss();editPayment(JSONObject().put("jobId",value.s("id")).put("amount",due(value)))})
   form.choice("assignedTo","담당자",listOf("" to "미배정")+records("users").map{it.s("id") to it.s("name")}); form.field("notes","현장 메모",null,true)
   form.save{v-> save("jobs",v)}
   form.showForm(); return}
 // The customer check runs before the pending check, so with no customers the user is told to
 // register one, whatever the job's state.
 if(records("customers").isEmpty()) return error("먼저 고객을 등록하세요.")
 if(value.b("_pending")) return error("이 작업은 동기화 대기 중입니다. 동기화 후 수정하세요.")
 val form=AppForm(this,if(value.s("id").isEmpty()) "예약 · 작업 등록" else "작업 상세 · 수정",value)
 form.choice("customerId","고객 *",records("customers").map{it.s("id") to "${it.s("name")} · ${it.s("phone")}"})
 val workField=form.field("title","작업명 *","에어컨 청소")
 (records("services").filter{it.b("active")}).takeIf{it.isNotEmpty()}?.let{services->form.fields.addView(button("서비스 항목에서 선택",true){AlertDialog.Builder(this@editJob).setTitle("서비스 선택").setItems(services.map{it.s("name")}.toTypedArray()){_,i->workField.setText(services[i].s("name"))}.show()})}
 // The default time is 09:00 on the day selected in the calendar, or on today if none is selected.
 form.date("scheduledAt","예약 날짜 · 시간 *",true,false,(chosenDay?.atTime(9,0) ?: LocalDate.now().atTime(9,0)))
 form.field("durationMinutes","예상 소요 시간 (분)","120",false,true)
 form.field("address","작업 주소 (비우면 고객 주소)")
 form.choice("assignedTo","담당자",listOf("" to "미배정")+records("users").map{it.s("id") to it.s("name")}); form.choice("status","진행 상태",listOf("inquiry","confirmed","in_progress","completed","cancelled").map{it to label(it)},"confirmed")
 form.field("amount","최종 작업 금액 (원) *","0",false,true); form.field("notes","작업 범위 · 현장 메모",null,true)
 // The payment summary, the photo, share and payment buttons are added only for jobs that already
 // have an id.
 if(value.s("id").isNotEmpty()){form.note("수납 ${money(paid(value.s("id")))} · 미수 ${money(due(value))}")
   form.fields.addView(button("작업 사진 보기 · 추가",true){form.dismiss();photos(value)})
   // Empty business metadata is replaced with "{}" so the JSONObject parse succeeds. The shared
   // text is built from the stored job, not from unsaved edits in this form.
   form.fields.addView(gap(9));form.fields.addView(button("견적 · 작업 내용 공유",true){val b=JSONObject(db.meta("business").ifEmpty{"{}"});startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,"${b.s("name","CLEANHOME")} 작업 안내\n고객: ${customerName(value)}\n작업: ${value.s("title")}\n예약: ${value.s("scheduledAt").replace('T',' ')}\n주소: ${value.s("address")}\n금액: ${money(value.n("amount"))}\n${value.s("notes")}\n문의: ${b.s("phone")}"),"작업 안내 공유"))})
   form.fields.addView(gap(9))
   form.fields.addView(button("수납 등록",true){form.dismiss();editPayment(JSONObject().put("jobId",value.s("id")).put("amount",due(value)))})}
 form.save{v->
  if(v.s("title").isBlank()) throw IllegalArgumentException("작업명을 입력하세요.")
  // The parse only checks the format; its result is discarded, and any failure is replaced with a
  // message showing the expected pattern.
  try{LocalDateTime.parse(v.s("scheduledAt"))}catch(e:Exception){throw Exception("예약 일시를 2026-10-20T09:30 형식으로 입력하세요.")}
  // An amount of 0 passes, but a negative amount or one above 999,999,999 is rejected. A duration
  // of 10 minutes fails, while the default of 120 passes.
  if(v.n("amount") !in 0..999_999_999) throw IllegalArgumentException("금액을 확인하세요."); val duration=v.n("durationMinutes"); if(duration !in 15..1440) throw IllegalArgumentException("소요 시간은 15~1,440분입니다.")
  // An empty work address is filled from the chosen customer's address, or left empty if that
  // customer is not found.
  if(v.s("address").isEmpty()) v.put("address",customer(v.s("customerId"))?.s("address").orEmpty())
  save("jobs",v)}
 form.showForm()
}
/**
 * Payments require at least one job to choose from. Callers from a job screen prefill jobId and an
 * amount equal to that job's due balance.
 */
fun MainActivity.editPayment(value: JSONObject=JSONObject()){
 if(records("jobs").isEmpty()) return error("먼저 예약/작업을 등록하세요.")
 if(value.b("_pending")) return error("수납 기록이 동기화 대기 중입니다.")
 val form=AppForm(this,"수납 기록",value)
 form.choice("jobId","예약 · 작업",records("jobs").map{it.s("id") to "${customerName(it)} / ${it.s("title")} / 미수 ${money(due(it))}"});form.field("amount","수납액 (원)","0",false,true);form.date("paidAt","수납일");form.choice("method","수납 방법",listOf("transfer","card","cash","other").map{it to label(it)},"transfer");form.field("notes","수납 메모",null,true)
 // Only payments that already exist get a delete button.
 if(value.s("id").isNotEmpty()) form.fields.addView(deleteButton("payments",value,form))
 // Unlike job amounts, a payment of 0 is rejected. paidAt must parse as a plain date without time.
 form.save{v-> if(v.n("amount")<=0) throw IllegalArgumentException("수납액을 입력하세요."); try{LocalDate.parse(v.s("paidAt"))}catch(e:Exception){throw Exception("수납일을 확인하세요.")}; save("payments",v)}
 form.showForm()
}
fun MainActivity.editInquiry(value: JSONObject=JSONObject()){
 if(value.b("_pending")) return error("동기화 대기 중입니다.")
 val form=AppForm(this,"문의 관리",value)
 form.field("name","이름 (선택)");form.field("phone","전화번호 *");form.field("notes","상담 메모",null,true);form.choice("status","문의 상태",listOf("new","contacted","converted","dismissed").map{it to label(it)},"new")
 // If a customer with the same phone already exists, the inquiry is marked converted and that
 // customer's detail opens. Otherwise a prefilled customer form opens with the inquiry attached,
 // so the inquiry is converted only once that customer is saved.
 if(value.s("id").isNotEmpty()){form.fields.addView(button("전화 걸기",true){startActivity(Intent(Intent.ACTION_DIAL,Uri.parse("tel:${value.s("phone")}")))});form.fields.addView(gap(10));form.fields.addView(button("고객으로 등록",true){form.dismiss();val existing=records("customers").firstOrNull{it.s("phone")==value.s("phone")};if(existing!=null){save("inquiries",value.copy().put("status","converted").put("customerId",existing.s("id")));customerDetail(existing)}else editCustomer(JSONObject().put("name",value.s("name")).put("phone",value.s("phone")).put("notes",value.s("notes")),value)})}
 form.save{v->v.put("phone",phone(v.s("phone"))); if(!validPhone(v.s("phone")))throw IllegalArgumentException("전화번호를 확인하세요."); save("inquiries",v)}
 form.showForm()
}
fun MainActivity.composeMessage(c: JSONObject?=null){
 if(records("customers").isEmpty()) return error("먼저 고객을 등록하세요.")
 // The customer choice is preselected from c, or left empty when no customer is passed.
 val form=AppForm(this,"예약 · 작업 안내 문자",JSONObject().put("customerId",c?.s("id").orEmpty()))
 form.note("서버에 연결된 상태에서 등록합니다. 실제 발송 여부는 서버 설정을 따르며, 예약·작업 안내만 지원합니다.")
 form.choice("customerId","고객",records("customers").map{it.s("id") to "${it.s("name")} · ${it.s("phone")}${if(it.b("smsConsent"))"" else " · 수신 미확인"}"})
 form.field("body","문자 내용 (최대 1,000자)","[클린홈] ",true); form.date("due","발송 시각",true,true,LocalDateTime.now().plusHours(1))
 // The operation id is created once per opened form, outside the save callback, so repeated
 // submits from this form send the same operationId.
 val operationId=id()
 // The prefilled "[클린홈] " prefix counts toward the 1..1000 length. The request is sent online, and
 // the page switches to messages only after it succeeds.
 form.saveOnline("발송 대기에 추가",{v->val length=v.s("body").length; if(length !in 1..1000)throw IllegalArgumentException("문자 내용을 확인하세요."); v.put("operationId",operationId).put("marketing",false); api.request("POST","/api/messages",v)},{toast("발송 대기에 추가했습니다."); page="messages"; render()})
 form.showForm()
}
/**
 * After confirmation, sends a DELETE carrying the record's version and a fresh operation id, then
 * runs a sync. The dialog is dismissed and the screen re-rendered only when that network call
 * finishes.
 */
fun MainActivity.deleteButton(kind: String, value: JSONObject, dialog: Dialog): Button =button("이 기록 삭제",true){confirm("기록 삭제","이 기록을 삭제합니다. 작업 이력이 있는 고객은 삭제 대신 보관 상태로 변경하세요."){network({api.request("DELETE","/api/records/$kind/${value.s("id")}?version=${value.n("version")}&operationId=${id()}"); Sync.run(this)}){dialog.dismiss();render()}}}
/**
 * The form is shown before its images arrive. Each photo gets an empty 240dp image view at once,
 * and the bitmap is filled in when its download completes.
 */
fun MainActivity.photos(job: JSONObject){
 val form=AppForm(this,"작업 사진 · ${job.s("title")}")
 form.note("작업당 최대 30장 / JPG·PNG·WebP / 사진당 10MB\n사진 업로드와 조회는 서버 연결이 필요합니다.")
 // 910: request code of the photo picker
 val box=column(); form.fields.addView(box); form.actions.addView(button("+ 사진 선택"){photoJob=job.s("id"); form.dismiss(); startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE),910)})
 form.actions.addView(gap(8));form.actions.addView(button("닫기",true){form.dismiss()})
 form.showForm()
 // Local photo records link to their job through the job_id field.
 val photos=records("photos").filter{it.s("job_id")==job.s("id")}
 if(photos.isEmpty())box.addView(text("등록된 사진이 없습니다.",14,muted))
 // The first decode reads only the dimensions. The second decode uses inSampleSize equal to the
 // longer side divided by 1000, at least 1. For example, a 4032×3024 image gets a sample size of 4
 // and decodes to about 1008×756.
 photos.forEach{p->val image=ImageView(this);image.adjustViewBounds=true;image.scaleType=ImageView.ScaleType.CENTER_CROP;box.addView(image,LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(240)).apply{bottomMargin=dp(10)});var preview:Bitmap?=null;network({val bytes=api.photo(p.s("id"));val options=BitmapFactory.Options().apply{inJustDecodeBounds=true};BitmapFactory.decodeByteArray(bytes,0,bytes.size,options); preview=BitmapFactory.decodeByteArray(bytes,0,bytes.size,BitmapFactory.Options().apply{inSampleSize=max(1,max(options.outWidth,options.outHeight)/1000)})}){image.setImageBitmap(preview)}}
}
