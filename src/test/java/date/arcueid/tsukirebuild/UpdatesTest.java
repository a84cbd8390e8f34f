/*
 * Drives the update calls fetchText, stage, apply, confirm, cancel and info through Host. They run
 * against a local UpdateSite serving a temporary folder, and the tests check the answers, the
 * progress events and the folders under the no-backup files directory. Helpers put a version on
 * the site with MD5 hashes and sizes, stage and apply it as the page would, and read the current
 * and rejected versions back from info. Some tests relaunch with Host.start to see what a new
 * launch keeps or throws away. Two point Host at a socket that accepts but never answers, to hold
 * a stage in flight.
 */
package date.arcueid.tsukirebuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The update jobs, through the page's bridge against the update site's stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class UpdatesTest {
    /**
     * Twelve hex characters, a dash and eight digits; stage refuses 0123456789ab-1, with its
     * shorter tail, as not an update.
     */
    private static final String V1 = "0123456789ab-00000001", V2 = "0123456789ab-00000002";
    /**
     * The answer of a stage or apply that succeeded.
     */
    private static final String OK = "true,{\"ok\":true}";
    private Host host;

    @Before public void start() throws Exception { host = new Host(); }
    @After public void stop() { host.close(); }

    /**
     * Lower-case hex, two digits per byte; %02x keeps leading zeros, so byte 0x0a becomes 0a.
     */
    private static String hash(String algorithm, byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Puts a version's files, path then text, on the site under its id; answers their list. */
    private JSONArray version(String id, String... files) throws Exception {
        JSONArray list = new JSONArray();
        // files alternates path and text. For ("index.html", "<p>one</p>") at i=0 it writes
        // id/index.html and lists it with its MD5, size 10, and a from of id/index.html?h= plus
        // the MD5; the site ignores the query.
        for (int i = 0; i < files.length; i += 2) {
            byte[] bytes = files[i + 1].getBytes(StandardCharsets.UTF_8);
            host.put(id + "/" + files[i], bytes);
            String md5 = hash("MD5", bytes);
            list.put(new JSONObject().put("path", files[i]).put("hash", md5).put("size", bytes.length)
                .put("from", id + "/" + files[i] + "?h=" + md5));
        }
        return list;
    }

    /**
     * Answers the call id, so a test can read the stage's progress events or answer it later.
     */
    private int sendStage(String id, JSONArray files) throws Exception {
        return host.send("stage", new JSONObject().put("id", id).put("files", files).toString());
    }

    private String stage(String id, JSONArray files) throws Exception {
        return host.answer(sendStage(id, files));
    }

    /**
     * The meta lists each file as path to [size, hash], beside a fixed time and version and an
     * assets hash of zero bytes.
     */
    private String apply(String id, JSONArray files) throws Exception {
        JSONObject listed = new JSONObject();
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            listed.put(file.getString("path"), new JSONArray().put(file.getLong("size")).put(file.getString("hash")));
        }
        JSONObject meta = new JSONObject().put("id", id).put("time", 1700000000).put("version", "0123456789ab")
            .put("assets", hash("MD5", new byte[0])).put("files", listed);
        return host.call("apply", new JSONObject().put("id", id).put("meta", meta).toString());
    }

    private void install(String id, JSONArray files) throws Exception {
        assertEquals(OK, stage(id, files));
        assertEquals(OK, apply(id, files));
    }

    private JSONObject info() throws Exception {
        String answer = host.call("info", "{}");
        assertTrue(answer, answer.startsWith("true,"));
        // Answers read "true,{...}", so substring(5) drops "true," and leaves the JSON.
        return new JSONObject(answer.substring(5)).getJSONObject("update");
    }

    private String current() throws Exception {
        JSONObject update = info();
        return update.isNull("current") ? null : update.getJSONObject("current").getString("id");
    }

    /**
     * Staged versions live under update/<id> in the no-backup files directory, with their files
     * under files/.
     */
    private File folder(String id) {
        return new File(host.activity.getNoBackupFilesDir(), "update/" + id);
    }

    /** A site that takes connections and never answers. */
    private static ServerSocket silent() throws IOException {
        ServerSocket silent = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        // Accept gives up after 20 seconds, so a stage that never connects fails the test instead
        // of hanging it.
        silent.setSoTimeout(20_000);
        return silent;
    }

    /** The next request to the silent site, once it has been sent. */
    private static Socket held(ServerSocket silent) throws IOException {
        Socket request = silent.accept();
        request.setSoTimeout(20_000);
        // Reading one byte waits until the request has started to arrive, so the cancel that
        // follows meets a download in flight.
        assertTrue(request.getInputStream().read() >= 0);
        return request;
    }

    /**
     * The listed hash may be MD5 or SHA-256, and the query in the path does not change the file
     * served. A hash that fits neither gives the site-list error.
     */
    @Test public void fetchTextChecksTheListedHash() throws Exception {
        byte[] list = "{\"latest\":2}".getBytes(StandardCharsets.UTF_8);
        host.put("latest.json", list);
        String text = "true," + JSONObject.quote("{\"latest\":2}");
        assertEquals(text, host.call("fetchText", "{\"path\":\"latest.json?h=1\",\"hash\":\"" + hash("MD5", list) + "\"}"));
        assertEquals(text, host.call("fetchText", "{\"path\":\"latest.json\",\"hash\":\"" + hash("SHA-256", list) + "\"}"));
        assertEquals("false,\"latest.json: not the file the site lists\"",
            host.call("fetchText", "{\"path\":\"latest.json\",\"hash\":\"" + hash("MD5", new byte[1]) + "\"}"));
    }

    /**
     * Progress events count bytes: "<p>one</p>" is 10 and "go(1)" is 5, so total is 15, and events
     * run from done 0 to done 15.
     */
    @Test public void stageDownloadsAVersionAndCopiesWhatTheCurrentOneHas() throws Exception {
        JSONArray one = version(V1, "index.html", "<p>one</p>", "js/app.js", "go(1)");
        int stage = sendStage(V1, one);
        assertEquals(OK, host.answer(stage));
        List<String> events = host.events(stage);
        assertEquals("{\"done\":0,\"total\":15}", events.get(0));
        assertEquals("{\"done\":15,\"total\":15}", events.get(events.size() - 1));
        assertEquals("go(1)", Files.readString(new File(folder(V1), "files/js/app.js").toPath()));
        assertEquals(OK, apply(V1, one));

        // the second version's index.html is the first's: it is copied, since the site has none
        JSONArray two = version(V2, "index.html", "<p>one</p>", "js/app.js", "go(2)");
        // With the site's copy gone, a download of it would get 404, so a successful stage shows
        // the file came from V1's folder.
        Files.delete(host.site.resolve(V2 + "/index.html"));
        assertEquals(OK, stage(V2, two));
        assertEquals("<p>one</p>", Files.readString(new File(folder(V2), "files/index.html").toPath()));
    }

    /**
     * "go()" is 4 bytes. Listed as 5 it fails the check, listed as 3 it stops as larger than
     * expected, and at 4 with a wrong hash it fails again. After all three, a.js is not in the
     * staged folder.
     */
    @Test public void stageRefusesABodyOfTheWrongSizeOrHash() throws Exception {
        JSONArray files = version(V1, "a.js", "go()");
        files.getJSONObject(0).put("size", 5);
        assertEquals("false,\"a.js: not the file the site lists\"", stage(V1, files));
        files.getJSONObject(0).put("size", 3);
        assertTrue(stage(V1, files).endsWith(": larger than expected\""));
        files.getJSONObject(0).put("size", 4).put("hash", hash("MD5", new byte[4]));
        assertEquals("false,\"a.js: not the file the site lists\"", stage(V1, files));
        assertFalse(new File(folder(V1), "files/a.js").exists());
    }

    @Test public void applyServesTheStagedVersion() throws Exception {
        install(V1, version(V1, "index.html", "<p>one</p>"));
        assertEquals(V1, current());
        // Once applied, a GET of HOME serves the staged index.html instead of the packaged one.
        assertEquals("<p>one</p>", new String(host.request("GET", MainActivity.HOME, Map.of())
            .getData().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * V1's folder stays while V2 is applied but unconfirmed, and only confirming V2 deletes it.
     */
    @Test public void confirmRemovesThePreviousVersion() throws Exception {
        install(V1, version(V1, "index.html", "<p>one</p>"));
        assertEquals("true,{}", host.call("confirm", "{}"));
        install(V2, version(V2, "index.html", "<p>two</p>"));
        assertTrue(folder(V1).isDirectory());
        assertEquals("true,{}", host.call("confirm", "{}"));
        assertFalse(folder(V1).exists());
        assertTrue(folder(V2).isDirectory());
    }

    /**
     * The silent site holds the stage's download; cancel answers at once, and the stage then
     * answers false with "stopped".
     */
    @Test public void cancelStopsAStageThatGetsNoAnswer() throws Exception {
        try (ServerSocket silent = silent()) {
            host.start("http://127.0.0.1:" + silent.getLocalPort());
            int stage = sendStage(V1, version(V1, "a.js", "go()"));
            try (Socket waiting = held(silent)) {
                assertEquals("true,{}", host.call("cancel", "{}"));
                assertEquals("false,\"stopped\"", host.answer(stage));
            }
        }
    }

    /**
     * V1 is confirmed and V2 only applied. The first launch after that still serves V2, but the
     * second one, with V2 still unconfirmed, goes back to V1 and lists V2 as rejected.
     */
    @Test public void aVersionNeverConfirmedIsRejectedOnTheSecondStartAfterIt() throws Exception {
        install(V1, version(V1, "index.html", "<p>one</p>"));
        host.call("confirm", "{}");
        install(V2, version(V2, "index.html", "<p>two</p>"));
        host.start(host.server.origin());
        assertEquals(V2, current());
        host.start(host.server.origin());
        assertEquals(V1, current());
        assertEquals(V2, info().getJSONArray("rejected").getString(0));
    }

    /**
     * A version whose staged folder lacks a listed file is rejected at the next launch, which
     * leaves no current version because V1 was the only one.
     */
    @Test public void loadThrowsAwayAnotherBundleAndAVersionMissingAFile() throws Exception {
        install(V1, version(V1, "index.html", "<p>one</p>", "a.js", "go()"));
        Files.delete(new File(folder(V1), "files/a.js").toPath());
        host.start(host.server.origin());
        assertEquals(null, current());
        assertEquals(V1, info().getJSONArray("rejected").getString(0));

        install(V2, version(V2, "index.html", "<p>two</p>"));
        File state = new File(host.activity.getNoBackupFilesDir(), "update/state.json");
        // Puts a 0 in front of the state's bundle value; the next launch then drops V2 and deletes
        // its folder.
        Files.writeString(state.toPath(), Files.readString(state.toPath()).replace("\"bundle\":\"", "\"bundle\":\"0"));
        host.start(host.server.origin());
        assertEquals(null, current());
        assertFalse(folder(V2).exists());
    }

    /**
     * A malformed id, a path climbing with .., and an apply before any stage are each refused.
     */
    @Test public void refusesWhatIsNotAnUpdate() throws Exception {
        JSONArray files = version(V1, "a.js", "go()");
        assertEquals("false,\"not an update\"", stage("0123456789ab-1", files));
        assertTrue(host.call("fetchText", "{\"path\":\"a\\/..\\/b.js\"}").startsWith("false,\"not a path of the site's"));
        assertEquals("false,\"a.js has not been downloaded\"", apply(V1, files));

        try (ServerSocket silent = silent()) {
            host.start("http://127.0.0.1:" + silent.getLocalPort());
            int stage = sendStage(V1, files);
            try (Socket waiting = held(silent)) {
                try {
                    // Called on Updates itself, past the bridge, while the first stage is held;
                    // the refusal comes as an IOException.
                    Host.updates().stage(V2, files, null);
                    fail("a second stage ran");
                } catch (IOException e) {
                    assertEquals("an update is being downloaded already", e.getMessage());
                }
                // Cancelling and answering the held stage ends it before the sockets close.
                host.call("cancel", "{}");
                host.answer(stage);
            }
        }
    }
}
