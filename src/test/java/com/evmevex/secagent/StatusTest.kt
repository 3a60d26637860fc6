/*
 * Tests the Status tab and the background workers against an application context. A fresh Master
 * is created and the device enrolled with it for each test instance, and that server is stopped
 * after every test. The report test waits for the master's denial and checks that the tab shows
 * the stored reason and the failed screen-lock check. The leave test confirms the dialog and
 * expects the onboarding screen, a cleared enrolment and cancelled "sec-report" work. The worker
 * test runs both workers directly and expects success with nothing recorded.
 */
package com.evmevex.secagent

import android.app.AlertDialog
import android.content.DialogInterface
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import master.Master
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** The Status tab of an enrolled device, and the background workers behind the licence check. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "de")
class StatusTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val m = Master().also { Agent.enroll(ctx, EnrollLink(it.url, it.fingerprint, it.code), "Testgerät") }
    /**
     * Reads the same preferences the agent writes, so the values asserted are the ones the app
     * stored.
     */
    private val st = Store(ctx)

    @After
    fun stop() = m.stop()

    @Test
    fun reportShowsTheMastersVerdict() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Before any report is sent, the verdict shows as unknown.
        assertTrue(a.texts().contains(a.getString(R.string.hero_unknown)))
        a.click(R.string.btn_report)
        waitFor { a.texts().contains(a.getString(R.string.hero_bad)) }
        // The master's reason is read back from the Store, so the tab must show exactly what the
        // agent saved from the reply.
        assertTrue(a.texts().containsAll(listOf(a.getString(R.string.access_denied),
            a.getString(R.string.master_says, st.reason), "✗ " + a.getString(R.string.chk_screenLock))))
    }

    @Test
    fun leaveForgetsTheMasterAndCancelsReporting() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Leaving asks for confirmation, and the dialog's positive button below confirms it.
        a.click(R.string.btn_leave)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { a.texts().contains(a.getString(R.string.onb_title)) }
        assertFalse(st.enrolled)
        // get blocks on the returned future. A single CANCELLED entry shows that the reporting
        // work existed under this unique name and was cancelled, not merely absent.
        val work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("sec-report").get()
        assertEquals(listOf(WorkInfo.State.CANCELLED), work.map { it.state })
    }

    @Test
    fun workersStopAtTheLicenceCheck() = runBlocking {
        for (w in listOf(ReportWorker::class.java, ScanWorker::class.java))
            assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder.from(ctx, w).build().doWork())
        // No licence token is stored here, so both values must keep their starting values;
        // comparing them as one list reports both on failure.
        assertEquals(listOf(0L, ""), listOf(st.lastReport, st.scanJson))
    }
}
