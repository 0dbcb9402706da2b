/*
 * Keeps an offline SQLite copy of server data, plus queues of local edits and recorded phone calls
 * waiting to upload. snapshot replaces the cached server rows and sync metadata. records merges
 * those rows with outbox entries, so pending edits show over server data. save queues an edit, and
 * a caller then reads mutations and settles each entry by its op with finish, conflict, discard or
 * retry. Calls follow the same pattern through addCall, calls, callDone and callError.
 */
package kr.dalsavel.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.util.UUID

// Returns the default when the key is missing or JSON null.
fun JSONObject.s(k: String, default: String = ""): String = if (isNull(k)) default else optString(k, default)
/**
 * A missing or non-numeric value reads as 0, so an entry without a version is queued with version
 * 0.
 */
fun JSONObject.n(k: String) = optLong(k, 0L)
fun JSONObject.b(k: String) = optBoolean(k, false)
/**
 * Deep copy made by reparsing the JSON text, so changing the copy leaves the caller's object as it
 * was.
 */
fun JSONObject.copy(): JSONObject = JSONObject(toString())
/**
 * Elements that are not objects are skipped without error.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
/**
 * Yields 32 hex characters with the dashes removed.
 */
fun id() = UUID.randomUUID().toString().replace("-", "")
/**
 * Keeps digits and plus signs, then turns +82 into 0; for example, "+82 10-1234-5678" becomes
 * "+821012345678" and then "01012345678".
 */
fun phone(value: String) = value.replace(Regex("[^0-9+]"), "").replace("+82", "0")
/**
 * Requires a leading 0 followed by 8 to 10 digits, so 9 to 11 digits in total; "01012345678"
 * passes.
 */
fun validPhone(value: String) = Regex("^0[0-9]{8,10}$").matches(value)

class LocalStore(context: Context) :
    SQLiteOpenHelper(context, "dalsavel-local.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE cache(kind TEXT,id TEXT,data TEXT,PRIMARY KEY(kind,id))")
        db.execSQL("CREATE TABLE meta(key TEXT PRIMARY KEY,value TEXT)")
        // seq fixes the upload order, while op is the handle callers use to settle one attempt;
        // retry swaps it for a fresh one.
        db.execSQL("CREATE TABLE outbox(seq INTEGER PRIMARY KEY AUTOINCREMENT,op TEXT UNIQUE,kind TEXT,id TEXT,data TEXT,version INTEGER,status TEXT,error TEXT)")
        db.execSQL("CREATE TABLE calls(id TEXT PRIMARY KEY,phone TEXT,at TEXT,status TEXT,error TEXT)")
    }
    // No migration exists, so the schema is only ever the version 1 one.
    override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) = Unit
    fun clear() = writableDatabase.run {
        beginTransaction()
        try {
            // All four tables are emptied in one transaction, so a failure leaves none of them
            // half cleared.
            listOf("cache", "meta", "outbox", "calls").forEach { execSQL("DELETE FROM $it") }
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }

    fun meta(key: String): String = readableDatabase.rawQuery(
        "SELECT value FROM meta WHERE key=?",
        arrayOf(key)
    ).use { if (it.moveToFirst()) it.getString(0) else "" }

    fun putMeta(key: String, value: String) = writableDatabase.execSQL(
        "INSERT OR REPLACE INTO meta VALUES(?,?)",
        arrayOf(key, value)
    )

    // Each listed kind is replaced wholesale, so a kind absent from value ends up empty. The
    // outbox and calls tables are left alone, so unsent edits survive a refresh.
    fun snapshot(value: JSONObject) {
        writableDatabase.beginTransaction()
        try {
            listOf(
                "customers", "jobs", "payments", "expenses", "inquiries", "services",
                "templates", "users", "photos"
            ).forEach {
                writableDatabase.execSQL("DELETE FROM cache WHERE kind=?", arrayOf(it))
                value.optJSONArray(it)?.objects()?.forEach { row -> cache(it, row) }
            }
            putMeta("business", value.optJSONObject("business")?.toString() ?: "{}")
            // Stores an empty string when serverTime is missing or null.
            putMeta("syncedAt", value.s("serverTime"))
            putMeta("serverEpoch", value.s("serverEpoch"))
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    fun cache(kind: String, o: JSONObject) = writableDatabase.execSQL(
        "INSERT OR REPLACE INTO cache VALUES(?,?,?)",
        arrayOf(kind, o.s("id"), o.toString())
    )

    // Reads only the server cache and ignores queued edits; returns null when the row is not
    // cached.
    fun serverRecord(kind: String, id: String) = readableDatabase.rawQuery(
        "SELECT data FROM cache WHERE kind=? AND id=?",
        arrayOf(kind, id)
    ).use { if (it.moveToFirst()) JSONObject(it.getString(0)) else null }

    // Cached server rows, overridden by local rows still waiting in the outbox.
    fun records(kind: String): List<JSONObject> {
        // Keyed by id, so a later row with the same id replaces an earlier one. The outbox is read
        // second, so a queued edit wins over the cached server row.
        val map = linkedMapOf<String, JSONObject>()
        readableDatabase.rawQuery(
            "SELECT data FROM cache WHERE kind=?",
            arrayOf(kind)
        ).use {
            while (it.moveToNext()) {
                val row = JSONObject(it.getString(0))
                map[row.s("id")] = row
            }
        }
        readableDatabase.rawQuery(
            "SELECT data,status,error FROM outbox WHERE kind=? ORDER BY seq",
            arrayOf(kind)
        ).use {
            while (it.moveToNext()) {
                val row = JSONObject(it.getString(0))
                row.put("_pending", true)
                // Empty for pending rows; holds the message for rows marked as conflicts.
                row.put("_error", it.getString(2))
                map[row.s("id")] = row
            }
        }
        // Newest first, comparing updatedAt, or createdAt when it is absent, as plain strings.
        return map.values.toList().sortedByDescending {
            it.s("updatedAt", it.s("createdAt"))
        }
    }

    fun save(kind: String, entry: JSONObject) {
        val row = entry.copy()
        // New entries get a generated id, so the id is known before the server sees them.
        if (row.s("id").isEmpty()) row.put("id", id())
        // Removes the display flags that records adds, so they are not uploaded.
        row.remove("_pending")
        row.remove("_error")
        val exists = readableDatabase.rawQuery(
            "SELECT seq FROM outbox WHERE kind=? AND id=?",
            arrayOf(kind, row.s("id"))
        ).use { it.moveToFirst() }
        // Throws IllegalArgumentException while any outbox row, pending or in conflict, exists for
        // this kind and id.
        require(!exists) { "이 항목은 동기화 대기 중입니다. 동기화 후 다시 수정하세요." }
        writableDatabase.execSQL(
            "INSERT INTO outbox(op,kind,id,data,version,status,error) VALUES(?,?,?,?,?,'pending','')",
            arrayOf(id(), kind, row.s("id"), row.toString(), row.n("version"))
        )
    }

    fun mutations(): List<JSONObject> {
        val list = mutableListOf<JSONObject>()
        readableDatabase.rawQuery(
            "SELECT seq,op,kind,id,data,version,status,error FROM outbox ORDER BY seq",
            null
        ).use {
            while (it.moveToNext()) {
                list.add(
                    JSONObject().put("seq", it.getLong(0)).put("op", it.getString(1))
                        .put("kind", it.getString(2)).put("id", it.getString(3))
                        .put("data", JSONObject(it.getString(4))).put("version", it.getLong(5))
                        .put("status", it.getString(6)).put("error", it.getString(7))
                )
            }
        }
        return list
    }

    fun finish(op: String, result: JSONObject) = writableDatabase.run {
        beginTransaction()
        try {
            val kind = readableDatabase.rawQuery(
                "SELECT kind FROM outbox WHERE op=?",
                arrayOf(op)
            ).use { if (it.moveToFirst()) it.getString(0) else "" }
            // The server's result becomes the cached row, so records shows it once the outbox row
            // is gone; the result's id decides which row is replaced.
            if (kind.isNotEmpty()) cache(kind, result)
            execSQL("DELETE FROM outbox WHERE op=?", arrayOf(op))
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }

    // The row stays queued, so records still shows it with _error, and save refuses new edits to
    // it until discard or retry.
    fun conflict(op: String, error: String) = writableDatabase.execSQL(
        "UPDATE outbox SET status='conflict',error=? WHERE op=?",
        arrayOf(error, op)
    )

    fun discard(op: String) = writableDatabase.execSQL("DELETE FROM outbox WHERE op=?", arrayOf(op))

    // Replaces the data and version, resets the status to pending and assigns a new op, so the old
    // op no longer matches any row.
    fun retry(op: String, value: JSONObject, version: Long) {
        val next = value.copy().put("version", version)
        next.remove("_pending")
        next.remove("_error")
        next.remove("_conflictOp")
        writableDatabase.execSQL(
            "UPDATE outbox SET op=?,data=?,version=?,status='pending',error='' WHERE op=?",
            arrayOf(id(), next.toString(), version, op)
        )
    }

    fun addCall(number: String): Boolean {
        val value = phone(number)
        // Numbers that fail the check are not stored, and false is returned.
        if (!validPhone(value)) return false
        writableDatabase.execSQL(
            "INSERT INTO calls VALUES(?,?,?,'pending','')",
            arrayOf(id(), value, Instant.now().toString())
        )
        return true
    }

    fun calls(): List<JSONObject> {
        val list = mutableListOf<JSONObject>()
        readableDatabase.rawQuery(
            "SELECT id,phone,at,status,error FROM calls ORDER BY at",
            null
        ).use {
            while (it.moveToNext()) {
                list.add(
                    JSONObject().put("eventId", it.getString(0)).put("phone", it.getString(1))
                        .put("occurredAt", it.getString(2)).put("status", it.getString(3))
                        .put("error", it.getString(4))
                )
            }
        }
        return list
    }

    fun callDone(event: String) = writableDatabase.execSQL(
        "DELETE FROM calls WHERE id=?",
        arrayOf(event)
    )

    // The failed call stays queued with its message until callDone removes it.
    fun callError(event: String, error: String) = writableDatabase.execSQL(
        "UPDATE calls SET status='conflict',error=? WHERE id=?",
        arrayOf(error, event)
    )

    // Conflicted rows count too, and every stored row is read and parsed to get the total.
    fun pendingCount() = mutations().size + calls().size
}
