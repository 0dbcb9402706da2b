package kr.dalsavel.app

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import java.util.concurrent.Executors
import org.json.JSONObject

/** Moves data between the phone and the server: outbox and stored calls up, snapshot down. */
object Sync {
    val executor = Executors.newCachedThreadPool()

    // One run at a time, so two syncs never send the same outbox row twice.
    @Synchronized
    fun run(context: Context) {
        val api = Api(Vault(context))
        val store = LocalStore(context)
        try {
            store.mutations().filter { it.s("status") == "pending" }.forEach { item ->
                try {
                    val result = api.request(
                        "PUT",
                        "/api/records/${item.s("kind")}/${item.s("id")}",
                        item.getJSONObject("data").put("version", item.n("version")).put("operationId", item.s("op")),
                    )
                    store.finish(item.s("op"), JSONObject(result))
                } catch (error: ApiError) {
                    if (!refused(error)) throw error
                    store.conflict(item.s("op"), error.message.orEmpty())
                }
            }
            store.calls().filter { it.s("status") == "pending" }.forEach { call ->
                try {
                    api.request("POST", "/api/calls", call)
                    store.callDone(call.s("eventId"))
                } catch (error: ApiError) {
                    if (!refused(error)) throw error
                    store.callError(call.s("eventId"), error.message.orEmpty())
                }
            }
            store.snapshot(api.get("/api/snapshot"))
        } finally {
            store.close()
        }
    }

    // A refused version or value waits on the sync page; anything else stops the run.
    private fun refused(error: ApiError) = error.code == 409 || error.code == 400
}

/** Background sync through the framework's job scheduler, whenever a network is there. */
fun scheduleSync(context: Context) {
    context.getSystemService(JobScheduler::class.java).schedule(
        JobInfo.Builder(7, ComponentName(context, SyncJob::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .build()
    )
}

class SyncJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        Sync.executor.execute {
            val failed = runCatching { if (Vault(this).token.isNotEmpty()) Sync.run(this) }.isFailure
            jobFinished(params, failed)
        }
        return true
    }

    override fun onStopJob(params: JobParameters) = true
}
