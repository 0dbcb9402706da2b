/*
 * Builds a modal form dialog from a sequence of builder calls: note, field, choice, check and date
 * each add views to the scrollable fields column and register, under a key, a reader that returns
 * that input's current value. save or saveOnline then adds the action buttons, and pressing one
 * runs every reader in registration order, puts each result onto original.copy() and hands that
 * object to the callback. showForm is meant to be called last, because it marks the dialog as the
 * activity's active dialog, shows it and sizes its window. Reusing a key replaces the earlier
 * reader, so only the last one is saved.
 */
package kr.dalsavel.app

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * original pre-fills every input by key and is the base that saved values are written onto; the
 * empty default gives a blank form.
 */
class AppForm(
    val activity: MainActivity,
    title: String,
    val original: JSONObject = JSONObject()
) : Dialog(activity) {
    /**
     * fields holds the inputs inside the scroll view, while actions sits below it so the buttons
     * stay outside the scrolling area.
     */
    val fields = activity.column()
    val actions = activity.column()
    // 저장할 때 키별로 현재 입력값을 읽어 오는 함수
    private val readers = linkedMapOf<String, () -> Any>()

    init {
        val root = activity.column().apply {
            setPadding(activity.dp(22), activity.dp(22), activity.dp(22), activity.dp(18))
            setBackgroundColor(activity.bg)
        }
        root.addView(activity.text(title, 23, activity.ink, true))
        root.addView(activity.gap(18))
        // A zero height with weight 1 lets the scroll view take only the space left over, so a
        // long form never pushes the buttons off screen.
        root.addView(ScrollView(activity).apply { addView(fields) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        )
        root.addView(activity.gap(14))
        root.addView(actions)
        setContentView(root)
        // The check leaves activeDialog alone if a newer dialog has replaced this one by the time
        // it closes.
        setOnDismissListener { if (activity.activeDialog == this) activity.activeDialog = null }
        // Resizing for the soft keyboard shrinks the scroll area instead of covering the focused
        // input.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    fun note(text: String) {
        fields.addView(activity.text(text, 12, activity.muted))
        fields.addView(activity.gap(12))
    }

    fun field(
        key: String,
        label: String,
        defaultValue: String? = "",
        multiline: Boolean = false,
        numeric: Boolean = false,
        password: Boolean = false
    ): EditText {
        fields.addView(activity.text(label, 12, activity.muted, true))
        fields.addView(activity.gap(7))
        // A null defaultValue is treated as an empty string before original is consulted for the
        // key.
        val input = activity.input(label, original.s(key, defaultValue.orEmpty()), password).apply {
            if (multiline) {
                isSingleLine = false
                minLines = 3
                maxLines = 6
                gravity = android.view.Gravity.TOP
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    activity.dp(105)
                ).apply { bottomMargin = activity.dp(16) }
            }
            if (numeric) inputType = android.text.InputType.TYPE_CLASS_NUMBER
            // This runs after the numeric check, so the key "phone" always gets the phone
            // keyboard, even when numeric is true.
            if (key == "phone") inputType = android.text.InputType.TYPE_CLASS_PHONE
        }
        fields.addView(input)
        // Numeric input has its commas removed before parsing, so "1,200" saves as 1200L. Blank or
        // non-digit text throws with the label in the message, and that exception is raised inside
        // the save button's handler before fn is called.
        readers[key] = {
            if (numeric) input.text.toString().replace(",", "").toLongOrNull()
                ?: throw Exception("$label 숫자를 입력하세요.")
            else input.text.toString().trim()
        }
        return input
    }

    fun choice(key: String, label: String, options: List<Pair<String, String>>, default: String = ""): Spinner {
        fields.addView(activity.text(label, 12, activity.muted, true))
        fields.addView(activity.gap(5))
        val spinner = Spinner(activity)
        spinner.adapter = ArrayAdapter(
            activity,
            android.R.layout.simple_spinner_dropdown_item,
            options.map { it.second }
        )
        // indexOfFirst returns -1 when the stored code matches no option, and maxOf turns that
        // into 0, so an unknown or missing value selects the first option.
        spinner.setSelection(maxOf(0, options.indexOfFirst { it.first == original.s(key, default) }))
        fields.addView(spinner, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(48)).apply {
            bottomMargin = activity.dp(15)
        })
        // The saved value is the option's code (first), not its shown label (second), and it is
        // empty when nothing is selected.
        readers[key] = { options.getOrNull(spinner.selectedItemPosition)?.first.orEmpty() }
        return spinner
    }

    fun check(key: String, label: String, default: Boolean = false) {
        val check = CheckBox(activity).apply {
            text = label
            textSize = 17f
            isChecked = original.optBoolean(key, default)
        }
        fields.addView(check)
        fields.addView(activity.gap(8))
        readers[key] = { check.isChecked }
    }

    fun date(
        key: String,
        label: String,
        time: Boolean = false,
        optional: Boolean = false,
        default: LocalDateTime = LocalDate.now().atTime(9, 0)
    ) {
        // A missing or malformed stored value makes parsing fail, and the value falls back to
        // default, which is 09:00 today. A date-only value becomes midnight of that day.
        var selected = runCatching {
            if (time) original.s(key).let { LocalDateTime.parse(it) }
            else original.s(key).let { LocalDate.parse(it).atStartOfDay() }
        }.getOrDefault(default)

        fields.addView(activity.text(label, 12, activity.muted, true))
        fields.addView(activity.gap(8))
        val row = activity.row()
        // The button is declared before it is built so the picker callback inside its own click
        // lambda can update its text.
        var dateButton: Button? = null
        val dateLabel = DateTimeFormatter.ofPattern("yyyy년 M월 d일")
        dateButton = activity.button(selected.format(dateLabel), true) {
            DatePickerDialog(
                activity,
                { _, year, month, day ->
                    selected = selected.withYear(year).withMonth(month + 1).withDayOfMonth(day)
                    dateButton?.text = selected.format(dateLabel)
                },
                selected.year,
                selected.monthValue - 1,
                selected.dayOfMonth
            ).show()
        }
        row.addView(dateButton, LinearLayout.LayoutParams(0, activity.dp(48), 1f))

        if (time) {
            var clockButton: Button? = null
            val clockLabel = DateTimeFormatter.ofPattern("HH:mm")
            // The final true argument opens the picker in 24-hour mode, which matches the HH:mm
            // label.
            clockButton = activity.button(selected.format(clockLabel), true) {
                TimePickerDialog(
                    activity,
                    { _, hour, minute ->
                        selected = selected.withHour(hour).withMinute(minute)
                        clockButton?.text = selected.format(clockLabel)
                    },
                    selected.hour,
                    selected.minute,
                    true
                ).show()
            }
            row.addView(clockButton, LinearLayout.LayoutParams(activity.dp(100), activity.dp(48)).apply {
                marginStart = activity.dp(8)
            })
        }
        fields.addView(row)

        // 체크를 해제하면 빈 값이 저장됩니다.
        val enabled = if (optional) {
            // The box starts checked only when original already holds a non-empty value for the
            // key.
            CheckBox(activity).apply {
                text = "예약 발송 사용 (해제하면 즉시)"
                isChecked = original.s(key).isNotEmpty()
                fields.addView(this)
            }
        } else null

        fields.addView(activity.gap(16))
        // Seconds are dropped, and the saved text is in the form that LocalDateTime.parse or
        // LocalDate.parse reads back when the form is opened again.
        readers[key] = {
            if (enabled?.isChecked == false) ""
            else selected.format(DateTimeFormatter.ofPattern(
                if (time) "yyyy-MM-dd'T'HH:mm" else "yyyy-MM-dd"
            ))
        }
    }

    /**
     * fn runs off the UI thread on Sync.executor, and its results reach the UI through
     * runOnUiThread. The button stays disabled while fn runs to block a second submit. On success
     * the dialog closes and done runs, which by default re-renders the activity. On failure the
     * form stays open and shows the error message, or a connection hint if the error has no
     * message.
     */
    fun saveOnline(
        label: String = "저장",
        fn: (JSONObject) -> Unit,
        done: () -> Unit = { activity.render() }
    ) {
        var button: Button? = null
        button = activity.button(label) {
            // Readers run on the UI thread before the background task starts, so a reader
            // exception is not caught by the try below.
            val data = original.copy()
            readers.forEach { (key, read) -> data.put(key, read()) }
            button?.isEnabled = false
            Sync.executor.execute {
                try {
                    fn(data)
                    activity.runOnUiThread {
                        button?.isEnabled = true
                        dismiss()
                        done()
                    }
                } catch (error: Exception) {
                    activity.runOnUiThread {
                        button?.isEnabled = true
                        activity.error(error.message ?: "서버 연결을 확인하세요.")
                    }
                }
            }
        }
        actions.addView(button)
        actions.addView(activity.gap(8))
        actions.addView(activity.button("닫기", true) { dismiss() })
    }

    /**
     * fn runs right away on the UI thread, and dismiss only happens if fn returns without
     * throwing.
     */
    fun save(label: String = "저장", fn: (JSONObject) -> Unit) {
        actions.addView(activity.button(label) {
            val data = original.copy()
            readers.forEach { (key, read) -> data.put(key, read()) }
            fn(data)
            dismiss()
        })
        actions.addView(activity.gap(8))
        actions.addView(activity.button("닫기", true) { dismiss() })
    }

    fun showForm() {
        activity.activeDialog = this
        // The layout is set after show(). The width is the screen width minus dp(24), capped at
        // dp(650), and the height is the screen height minus dp(100), capped at dp(850).
        show()
        val metrics = activity.resources.displayMetrics
        window?.setLayout(
            minOf(metrics.widthPixels - activity.dp(24), activity.dp(650)),
            minOf(metrics.heightPixels - activity.dp(100), activity.dp(850))
        )
    }
}
