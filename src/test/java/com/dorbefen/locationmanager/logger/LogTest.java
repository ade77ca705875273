/*
 * Tests the adapter's log through its callback API. Each test starts from a connected adapter
 * configured with an empty object, then drives configure, setConfig, getLog and destroyLog through
 * run, which blocks until the Result answers. The debug line that setConfig writes is the one
 * entry the tests rely on, so getLog succeeding or failing shows whether the history holds
 * anything. TSLog's level and history age are static, so they are reset after each test.
 * Robolectric's ShadowLog shows separately what reached logcat.
 */
package com.dorbefen.locationmanager.logger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.dorbefen.locationmanager.TestSupport;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;

import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** getLog, destroyLog, and the level and age that configure and setConfig give the log. */
public class LogTest extends TestSupport {
    private BackgroundGeolocation adapter;

    @Before
    public void configured() throws Exception {
        adapter = connectedAdapter();
        configure("{}");
    }

    /** TSLog's level and age are static: give the next tests the defaults back. */
    @After
    public void defaults() {
        TSLog.setLogLevel(Log.VERBOSE);
        TSLog.setMaxHistory(3);
    }

    private static Result run(Consumer<Result> job) {
        Result result = new Result();
        job.accept(result);
        // Waiting here makes every helper synchronous, so a test's next call sees the effects of
        // this one.
        result.await();
        return result;
    }

    private void configure(String config) throws Exception {
        JSONObject json = new JSONObject(config);
        run(r -> adapter.configure(json, r));
    }

    /** setConfig logs a debug line once it has answered; the next job sees it. */
    private void setConfig(String config) throws Exception {
        JSONObject json = new JSONObject(config);
        run(r -> adapter.setConfig(json, r));
    }

    private boolean debugLogged() {
        // Reads Robolectric's captured logcat, so it shows whether debug lines passed the level,
        // apart from what getLog's history keeps.
        return ShadowLog.getLogsForTag("TSLocationManager").stream().anyMatch(item -> item.type == Log.DEBUG);
    }

    @Test
    public void getLogAnswersTheHistoryOrAnError() throws Exception {
        // Nothing has been logged yet, so getLog reports failure rather than an empty history.
        assertFalse(run(adapter::getLog).succeeded);

        setConfig("{}");
        Result log = run(adapter::getLog);
        assertTrue(log.succeeded);
        assertTrue(((String) log.value).contains(" D "));
    }

    @Test
    public void destroyLogClearsTheHistory() throws Exception {
        setConfig("{}");
        assertTrue(run(adapter::destroyLog).succeeded);
        assertFalse(run(adapter::getLog).succeeded);
    }

    @Test
    public void messagesBelowTheLevelAreDropped() throws Exception {
        configure("{\"logLevel\": " + Log.INFO + "}");
        setConfig("{}");
        assertFalse(run(adapter::getLog).succeeded);
        assertFalse(debugLogged());

        // setConfig applies the level when its hidden key changes
        setConfig("{\"\": 1, \"logLevel\": " + Log.DEBUG + "}");
        assertTrue(run(adapter::getLog).succeeded);
        assertTrue(debugLogged());
    }

    @Test
    public void entriesOlderThanLogMaxDaysLeave() throws Exception {
        setConfig("{}");
        assertTrue(run(adapter::getLog).succeeded);
        // The sleep makes the entry strictly older than now, so an age limit of zero days removes
        // it.
        Thread.sleep(5);

        configure("{\"logMaxDays\": 0}");
        assertFalse(run(adapter::getLog).succeeded);
    }
}
