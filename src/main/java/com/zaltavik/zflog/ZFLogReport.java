package com.zaltavik.zflog;

import com.zaltavik.analysis.core.AnalysisCore;
import com.zaltavik.report.log.LogReporter;

/**
 * The game's entry to the purchase-log report: hands a purchase to LogReporter with the context
 * that AnalysisCore keeps.
 */
public class ZFLogReport {

    public static void logReport(String guid, String original, String signature) {
        // Until AnalysisCore.init has run, the context passed to LogReporter is null.
        LogReporter.getInstance().reportBasic(AnalysisCore.getInstance().getContext(), guid, original, signature);
    }
}
