/*
 * Reports this device to the master in the background through WorkManager. schedule registers a
 * single periodic job under a fixed name, cancel removes it, and doWork skips the report when the
 * license is invalid or the device is not enrolled.
 */
package com.evmevex.secagent

import android.content.Context

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

/**
 * Hintergrund-Berichter: meldet sich periodisch beim Master, sofern die
 * Lizenz gültig und das Gerät eingeschrieben ist.
 */
class ReportWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): Result {
        // Returning success instead of failure keeps the periodic job scheduled, so the conditions
        // are checked again next period.
        if (!applicationContext.licenseState().valid) return Result.success()
        if (!Store(applicationContext).enrolled) return Result.success()
        // A null result from checkIn counts as success; any other result asks WorkManager to retry
        // the run.
        return if (Agent.checkIn(applicationContext) == null) Result.success() else Result.retry()
    }

    companion object {
        private const val NAME = "sec-report"

        fun schedule(ctx: Context) {
            // Minimum der Plattform ist 15 min
            val minutes = Store(ctx).reportMinutes.coerceAtLeast(15).toLong()
            val req = PeriodicWorkRequest.Builder(ReportWorker::class.java, minutes, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // UPDATE changes the existing job of the same name to the new interval instead of
            // enqueuing a second job.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.UPDATE, req)
        }

        fun cancel(ctx: Context) {
            WorkManager.getInstance(ctx).cancelUniqueWork(NAME)
        }
    }
}
