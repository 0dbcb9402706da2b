/*
 * Screens incoming calls without blocking them. When the "callEnabled" preference is on, the Vault
 * token is non-empty and the handle yields a valid number, it records the number in LocalStore and
 * schedules a sync. It then posts a notification that opens MainActivity on the customers page for
 * a number that matches a stored customer, or on the inquiries page otherwise. Any exception after
 * the call response is ignored, so failures never affect the call itself.
 */
package kr.dalsavel.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.telecom.Call
import android.telecom.CallScreeningService

class CallerService : CallScreeningService() {
    override fun onScreenCall(details: Call.Details) {
        if (details.callDirection != Call.Details.DIRECTION_INCOMING) return
        // The call is answered as allowed, logged and notified before any other work, so it goes
        // ahead normally whatever happens below.
        respondToCall(
            details,
            CallResponse.Builder()
                .setDisallowCall(false)
                .setRejectCall(false)
                .setSkipCallLog(false)
                .setSkipNotification(false)
                .build()
        )
        // Call tracking is off unless "callEnabled" has been stored as true.
        if (
            !getSharedPreferences("connection", MODE_PRIVATE)
                .getBoolean("callEnabled", false)
        ) return
        if (Vault(this).token.isEmpty()) return
        // For a tel: handle the scheme-specific part is the dialed digits, and a missing handle
        // passes an empty string to phone().
        val number = phone(details.handle?.schemeSpecificPart.orEmpty())
        if (!validPhone(number)) return

        try {
            val store = LocalStore(this)
            store.addCall(number)
            // The match is exact string equality against the normalized number, and the first
            // matching customer wins.
            val customer = store.records("customers").firstOrNull { it.s("phone") == number }
            store.close()
            scheduleSync(this)

            val manager = getSystemService(NotificationManager::class.java)
            // Creating a channel whose ID already exists does nothing, so repeating this on every
            // call is harmless.
            manager.createNotificationChannel(NotificationChannel(
                "calls", "고객 전화 알림", NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "업무 전화의 기존 고객 정보와 신규 문의를 표시합니다."
            })
            // Without notification permission on API 33 and later, the call is still recorded and
            // synced, and only the notification is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(
                    android.Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED) return

            val page = if (customer == null) "inquiries" else "customers"
            val intent = Intent(this, MainActivity::class.java)
                .putExtra("openPage", page)
                .putExtra("phone", number)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // The number's hash serves as both the request code and the notification ID, so a
            // repeat call from the same number replaces its notification and updates the intent
            // extras.
            val open = PendingIntent.getActivity(
                this,
                number.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            manager.notify(number.hashCode(), Notification.Builder(this, "calls")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(customer?.s("name")?.let { "DESKAPP · $it" }
                    ?: "DESKAPP · 신규 문의")
                .setContentText(
                    number + if (customer == null) " · 번호를 문의함에 보관했습니다."
                    else " · 고객 이력을 확인하세요."
                )
                .setContentIntent(open)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .build())
        } catch (_: Exception) {
            // 알림 오류는 조용히 넘깁니다.
        }
    }
}
