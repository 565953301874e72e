package com.zalnovio.app.Analytics;

/** Stand-in for the analytics service: records are logged. */
public interface IAnalytics {

    void addGlobalAnalyticsRecord(AnalyticsBuilderObject record);
}
