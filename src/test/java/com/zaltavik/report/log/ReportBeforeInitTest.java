/*
 * Checks that a report made before AnalysisSdk.init waits instead of being lost. It passes params
 * and start without being sent. After init it starts again and gets its result, carrying the
 * device id that AnalysisCore found.
 */
package com.zaltavik.report.log;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.zaltavik.analysis.core.AnalysisCore;
import com.zaltavik.analysis.sdk.api.AnalysisSdk;

import org.cocos2dx.cpp.GameHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import server.ReportServer;

/** In a JVM of its own (see pom.xml), where the SDK has not been started. */
@RunWith(RobolectricTestRunner.class)
public class ReportBeforeInitTest {

    @Test
    public void reportBeforeInitWaitsForTheUserIdAndIsSentOnInit() throws Exception {
        ReportServer server = GameHarness.reportServer();
        List<String> heard = new CopyOnWriteArrayList<>();
        LogReporter.getInstance().setListener((state, msg) -> heard.add(state));
        Application app = RuntimeEnvironment.getApplication();

        LogReporter.getInstance().reportBasic(app, "player-1", "{}", "signature");
        // Without a device id, the report stops after start: nothing is sent and no result
        // arrives.
        assertEquals(List.of("params", "start"), heard);

        AnalysisSdk.init(app, "600195");
        // init hands the user id to the waiting report; four messages mean a second start and then
        // the result.
        GameHarness.waitFor(() -> heard.size() == 4);
        assertEquals(List.of("params", "start", "start", "result"), heard);
        // The report carries the id computed by init, not the empty id that Config held before
        // init.
        assertEquals(AnalysisCore.getInstance().getConfig().deviceId, server.reports.get(0).get("device_id"));
        assertEquals("player-1", server.reports.get(0).get("event_data"));
        server.stop();
    }
}
