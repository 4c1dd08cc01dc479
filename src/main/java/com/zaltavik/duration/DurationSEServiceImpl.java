/*
 * Drives the timed part of AbsDuration with a scheduled thread pool. onResume records the
 * elapsed-realtime start and schedules LogTA02 to run at once and then every 300 seconds,
 * resetting resumeTime after each run. onPause calls LogTA02 once more when getIntervalTime()
 * exceeds 1, then shuts the pool down. The pool is created lazily and set back to null on cancel,
 * so the next resume builds a fresh one.
 */
package com.zaltavik.duration;

import android.os.SystemClock;

import com.zaltavik.analysis.utils.LogUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DurationSEServiceImpl extends AbsDuration {


    /**
     * Null before the first startSchedule and after each cancelSchedule.
     */
    private ScheduledExecutorService sSeService;

    @Override
    public void startSchedule(final int second) {
        if (sSeService == null) {
            sSeService = Executors.newScheduledThreadPool(4);
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LogTA02();
                resumeTime = SystemClock.elapsedRealtime();
            }
        };

        // 立即执行一次，之后每 second 秒执行一次
        sSeService.scheduleAtFixedRate(runnable, 0, second, TimeUnit.SECONDS);
    }

    @Override
    public void cancelSchedule() {
        try {
            if (sSeService != null) {
                // shutdownNow stops the repeating task and interrupts a running one. Setting the
                // field to null lets the next startSchedule create a new pool.
                sSeService.shutdownNow();
                sSeService = null;
            } else {
                LogUtil.log("inner error : sSeService  inconrrect,is null");
            }
        } catch (Throwable e) {
            LogUtil.log("inner error :cancelSchedule has error: " + e.getMessage());
        }
    }

    @Override
    public void onResume() {
        resumeTime = SystemClock.elapsedRealtime();
        // 300 seconds gives a first LogTA02 right away and then one every five minutes while the
        // app stays resumed.
        startSchedule(300);
    }

    @Override
    public void onPause() {
        // The final LogTA02 runs before the pool is shut down, so the last interval is logged
        // before the task goes away.
        if (getIntervalTime() > 1) {
            LogTA02();
        }
        cancelSchedule();
    }
}
