/*
 * Runs the scan as periodic background work: without a valid license doWork does nothing, and
 * otherwise it scans and then checks in only when enrolled. schedule and cancel both use the same
 * unique work name.
 */
package com.evmevex.secagent

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class ScanWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {

    override suspend fun doWork(): Result {
        // gate features on valid license
        if (!applicationContext.licenseState().valid) return Result.success()
        Scanner.run(applicationContext)
        // check in only when enrolled
        if (Store(applicationContext).enrolled) Agent.checkIn(applicationContext)
        return Result.success()
    }

    companion object {
        const val HOURS = 6L
        private const val NAME = "sec-scan"
        fun schedule(ctx: Context) {
            val req = PeriodicWorkRequestBuilder<ScanWorker>(HOURS, TimeUnit.HOURS).build()
            // KEEP leaves an already queued job as it is, so calling this again doesn't reset its
            // period.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                NAME, ExistingPeriodicWorkPolicy.KEEP, req
            )
        }
        fun cancel(ctx: Context) {
            WorkManager.getInstance(ctx).cancelUniqueWork(NAME)
        }
    }
}
