/*
 * Runs the adapter's location-store and sync jobs against a JDK HttpServer on a free local port.
 * The server's handler records each request body (an empty object when the body is not JSON) and
 * its X-Token header, then answers with the current status. The test also subscribes to
 * HttpResponse events to collect the statuses the library saw. Helpers configure with the server's
 * url and insert, list and count records by blocking on Results, and a test knows a sync succeeded
 * when the store empties. A failed sync shows as an error log mentioning volley, so ShadowLog is
 * reset between failed attempts.
 */
package com.dorbefen.locationmanager.http;

import static org.junit.Assert.*;

import android.util.Log;

import com.dorbefen.locationmanager.TestSupport;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The location store jobs and their HTTP sync, against a local server. */
public class SyncTest extends TestSupport {
    /**
     * Port 0 lets the system choose a free port, which is read back after start to build the url.
     */
    private HttpServer server;
    private String url;
    /**
     * Volatile because the test writes it while server threads read it.
     */
    private volatile int status = 200;
    /**
     * These lists are appended from server and EventBus threads while the test reads them, hence
     * copy-on-write lists.
     */
    private final List<JSONObject> bodies = new CopyOnWriteArrayList<>();
    private final List<String> tokens = new CopyOnWriteArrayList<>();
    private final List<Integer> responses = new CopyOnWriteArrayList<>();
    private BackgroundGeolocation bg;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                bodies.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                // An unparsable body is still recorded, so the request count stays right.
                bodies.add(new JSONObject());
            }
            tokens.add(exchange.getRequestHeaders().getFirst("X-Token"));
            byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
            // The status sent is whatever the test set: 500 makes the server refuse.
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/locations";
        bg = connectedAdapter();
        // Subscribes this test to the HttpResponse events that onHttpResponse records.
        EventBus.getDefault().register(this);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Subscribe
    public void onHttpResponse(HttpResponse response) {
        responses.add(response.status);
    }

    private void configure(String config) throws Exception {
        JSONObject json = new JSONObject(config);
        // Every configure points sync at the local server.
        json.put("url", url);
        Result r = new Result();
        bg.configure(json, r);
        r.await();
        assertTrue(r.succeeded);
    }

    private String insert(double latitude) throws Exception {
        Result r = new Result();
        bg.insertLocation(new JSONObject().put("coords", new JSONObject().put("latitude", latitude).put("longitude", 7)), r);
        // insertLocation answers with the uuid of the stored record.
        String uuid = (String) r.await();
        assertTrue(r.succeeded);
        return uuid;
    }

    private JSONArray locations() {
        Result r = new Result();
        bg.getLocations(r);
        return (JSONArray) r.await();
    }

    private int count() {
        Result r = new Result();
        bg.getCount(r);
        return (Integer) r.await();
    }

    private boolean errorLogged() {
        // Matches an ERROR log mentioning volley, the sign of a failed sync.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.type == Log.ERROR && l.msg.contains("volley"));
    }

    @Test
    public void insertLocationStoresAndAutoSyncs() throws Exception {
        configure("{autoSync:true}");
        String uuid = insert(45);
        assertNotNull(uuid);
        // With autoSync the record is deleted after the 200 answer, so the store emptying marks
        // the end of the sync.
        waitFor(() -> count() == 0);
        assertEquals(1, bodies.size());
        assertEquals(uuid, bodies.get(0).getString("uuid"));
        assertEquals(45, bodies.get(0).getJSONObject("coords").getDouble("latitude"), 0);
        // Exactly one HttpResponse event, carrying status 200.
        assertEquals(List.of(200), responses);
    }

    @Test
    public void getLocationsReturnsStoredRecordsOldestFirst() throws Exception {
        configure("{autoSync:false}");
        String first = insert(45);
        String second = insert(46);
        JSONArray stored = locations();
        assertEquals(2, stored.length());
        assertEquals(first, stored.getJSONObject(0).getString("uuid"));
        assertEquals(second, stored.getJSONObject(1).getString("uuid"));
        assertEquals(46, stored.getJSONObject(1).getJSONObject("coords").getDouble("latitude"), 0);
    }

    @Test
    public void getCountCountsAndClearDatabaseEmpties() throws Exception {
        configure("{autoSync:false}");
        insert(45);
        insert(46);
        assertEquals(2, count());
        Result r = new Result();
        bg.clearDatabase(r);
        // clearDatabase answers true.
        assertEquals(true, r.await());
        assertEquals(0, count());
        // With autoSync off nothing was posted.
        assertTrue(bodies.isEmpty());
    }

    @Test
    public void onLocationChangeStoresAndSyncsOnlyWithAutoSync() throws Exception {
        configure("{autoSync:false}");
        bg.onLocationChange(new JSONObject().put("uuid", "a"));
        waitFor(() -> count() == 1);
        assertTrue(bodies.isEmpty());
        configure("{autoSync:true}");
        bg.onLocationChange(new JSONObject().put("uuid", "b"));
        waitFor(() -> count() == 0);
        // With autoSync on, the next change syncs the earlier stored record first, then the new
        // one.
        assertEquals("a", bodies.get(0).getString("uuid"));
        assertEquals("b", bodies.get(1).getString("uuid"));
    }

    @Test
    public void syncOneByOnePostsEachRecordInTurnWithHeaders() throws Exception {
        configure("{autoSync:false, batchSync:false, headers:{X-Token:abc}}");
        String first = insert(45);
        String second = insert(46);
        bg.sync();
        waitFor(() -> count() == 0);
        // One-by-one sync posts one request per record, each carrying the configured header.
        assertEquals(2, bodies.size());
        assertEquals(first, bodies.get(0).getString("uuid"));
        assertEquals(second, bodies.get(1).getString("uuid"));
        assertEquals(List.of("abc", "abc"), tokens);
        assertEquals(List.of(200, 200), responses);
    }

    @Test
    public void syncBatchPostsAllInOneRequest() throws Exception {
        configure("{autoSync:false, batchSync:true, headers:{X-Token:abc}}");
        String first = insert(45);
        String second = insert(46);
        bg.sync();
        waitFor(() -> count() == 0);
        assertEquals(1, bodies.size());
        // Batch sync sends all records in one body under locations, oldest first.
        JSONArray sent = bodies.get(0).getJSONArray("locations");
        assertEquals(2, sent.length());
        assertEquals(first, sent.getJSONObject(0).getString("uuid"));
        assertEquals(second, sent.getJSONObject(1).getString("uuid"));
        assertEquals(List.of("abc"), tokens);
    }

    @Test
    public void refusedOrUnreachableSyncDeletesNothingAndLogs() throws Exception {
        configure("{autoSync:false}");
        insert(45);
        insert(46);
        // With the server answering 500, one-by-one sync stops after the first refused post and
        // keeps both records.
        status = 500;
        bg.sync();
        waitFor(this::errorLogged);
        assertEquals(1, bodies.size());
        assertEquals(2, count());
        // Batch mode sends one more request and still deletes nothing.
        configure("{autoSync:false, batchSync:true}");
        // Reset so the earlier error log cannot satisfy the next wait.
        ShadowLog.reset();
        bg.sync();
        waitFor(this::errorLogged);
        assertEquals(2, bodies.size());
        assertEquals(2, count());
        // With the server stopped the request never arrives; no HttpResponse event is posted for
        // any failed attempt.
        server.stop(0);
        ShadowLog.reset();
        bg.sync();
        waitFor(this::errorLogged);
        assertEquals(2, count());
        assertTrue(responses.isEmpty());
    }

    @Test
    public void maxRecordsToPersistKeepsTheNewest() throws Exception {
        configure("{autoSync:false, maxRecordsToPersist:2}");
        insert(45);
        String second = insert(46);
        String third = insert(47);
        JSONArray stored = locations();
        assertEquals(2, stored.length());
        // With a cap of 2, the third insert drops the oldest record.
        assertEquals(second, stored.getJSONObject(0).getString("uuid"));
        assertEquals(third, stored.getJSONObject(1).getString("uuid"));
    }
}
