/*
 * Tests the engine's network layer against an HttpServer that each test starts on a free loopback
 * port. Scripts sent through Game.js reach the engine's request, upload and preload calls. Other
 * tests build HttpRequest, HttpUploadImageTask or DownloadTask directly and drive them with run(),
 * which stands in for the engine loop. The handler records every request in the shared files, hits
 * and posts maps, and the assertions read those maps back. Tests that change the static
 * GlobalData.resPath or enableMultiThread rely on stop() to reset the thread-pool flag afterwards.
 */
package com.engine.openglesengine.network;

import android.graphics.Bitmap;
import android.security.NetworkSecurityPolicy;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.tool.FileUtil;
import com.lanvilia.alone.Game;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Requests, uploads and downloads, against a server of the test's own on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkTest {
    private HttpServer server;
    /**
     * Ends with a slash, so tests append paths without a leading one, as in base + "res/a.png".
     */
    private String base;
    // files served on GET; hits counts every request by path; posts keeps the last POST body by path
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Lets tests prove that caching works: a resource preloaded twice, or named by a sprite and
     * again by a check, must still show a count of 1.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private final Map<String, String> posts = new ConcurrentHashMap<>();

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, so parallel or repeated runs don't clash; the
        // real port is read back once the server is bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single context at "/" sends every path to handle.
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
        // GlobalData is static and outlives the test, so the thread-pool flag is cleared here to
        // keep later tests on the default path.
        GlobalData.enableMultiThread = false;
    }

    // GET answers a file or 404; POST answers JSON with what was sent: content type, X-Token, body
    private void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        // merge starts a path at 1 and adds 1 on each further request.
        hits.merge(path, 1, Integer::sum);
        byte[] out = files.get(path);
        if (ex.getRequestMethod().equals("POST")) {
            // ISO-8859-1 maps each byte to one char, so binary multipart bodies survive; the
            // upload check decodes the image file the same way before searching for it.
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            posts.put(path, body);
            Map<String, String> echo = new HashMap<>();
            echo.put("type", ex.getRequestHeaders().getFirst("Content-Type"));
            echo.put("token", ex.getRequestHeaders().getFirst("X-Token"));
            echo.put("body", body);
            // The echo lets tests see how the client encoded the body and which Content-Type and
            // X-Token headers it sent.
            out = new JSONObject(echo).toString().getBytes(StandardCharsets.UTF_8);
        } else if (out == null) {
            // An unknown GET path echoes its raw query in brackets, so a test can see how params
            // were appended to the URL: q?x=0 with a="1 2" answers [x=0&a=1%202]. With no query
            // the body is "[null]".
            out = ("[" + ex.getRequestURI().getRawQuery() + "]").getBytes(StandardCharsets.UTF_8);
        }
        // Only a known file or a POST gets 200; the echoed GET body still comes back, but as a
        // 404.
        ex.sendResponseHeaders(files.containsKey(path) || ex.getRequestMethod().equals("POST") ? 200 : 404, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static byte[] png(int size, int color) {
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Polls the task without the engine loop, calling execute then executeCallback every 5 ms
     * until finish() or a 10 s limit. Each callback overwrites got[0], so the last data wins, or
     * null if the callback never ran.
     */
    private static JSONObject run(NetworkTask task) throws Exception {
        JSONObject[] got = new JSONObject[1];
        task.callback = data -> got[0] = data;
        long end = System.currentTimeMillis() + 10000;
        while (!task.finish()) {
            if (System.currentTimeMillis() > end) fail("task did not finish");
            task.execute();
            task.executeCallback();
            Thread.sleep(5);
        }
        return got[0];
    }

    /** Every network job, from a script, as the game calls them. */
    @Test
    public void scriptRequestsUploadsAndPreloads() throws Exception {
        files.put("/hello.txt", "hello text".getBytes());
        files.put("/bin.dat", new byte[]{1, 2, 3, (byte) 255});
        for (String n : new String[]{"a", "b", "c", "m", "k", "sp"})
            files.put("/res/" + n + ".png", png(4, 0xff00ff00));
        // The atlas names sp.png as its page, so loading the spine must fetch that texture as
        // well.
        files.put("/res/sp.atlas", "sp.png\nsize: 4,4\nformat: RGBA8888\nfilter: Linear,Linear\nrepeat: none\n".getBytes());
        files.put("/res/sp.json", "{\"skeleton\":{\"width\":30,\"height\":40},\"animations\":{\"idle\":{}}}".getBytes());
        files.put("/res/f.ttf", new byte[]{0, 1, 0, 0});
        // The image is written after start, under whatever GlobalData.resPath holds at that point.
        Game game = Game.start();
        File image = new File(GlobalData.resPath, "shot.png");
        Files.write(image.toPath(), png(6, 0xffff0000));
        // Each call logs a keyword; await returns the rest of that log line, so "text 200 hello
        // text" yields "200 hello text".
        game.js("var S='" + base + "';"
                + "SAL_log('protocol ' + SAL_getHTTPProtocol());"
                + "SAL_request(S+'hello.txt', 'GET', 'text', function(s, t){ SAL_log('text ' + s + ' ' + t); });"
                + "SAL_request(S+'echo', 'post', 'json', function(s, o){ SAL_log('json ' + s + ' ' + o.type + ' ' + o.token + ' ' + o.body); }, {a: 1, b: 'x y'}, {'X-Token': 'tok'});"
                + "SAL_request(S+'echo', 'POST', 'text', function(s, t){ SAL_log('array ' + s + ' ' + JSON.parse(t).body); }, [1, 2]);"
                + "SAL_request(S+'bin.dat', 'GET', 'arraybuffer', function(s, b){ SAL_log('buffer ' + s + ' ' + Array.prototype.join.call(new Uint8Array(b), ',')); });"
                + "SAL_request(S+'none.txt', 'GET', 'text', function(s, t){ SAL_log('missing ' + s); });"
                + "SAL_request(S+'none.dat', 'GET', 'arraybuffer', function(s, b){ SAL_log('nobuffer ' + s + ' ' + b.byteLength); });"
                + "SAL_uploadImage(S+'upload', {'X-Token': 'up'}, '" + image.getPath() + "', function(){ SAL_log('uploaded'); });"
                + "var c = SAL_setCanvas(0, 0, 100, 100), L = [S+'res/a.png', S+'res/b.png', S+'res/c.png'], P = [];"
                + "SAL_log('before ' + SAL_checkSRCPreloaded(c, L[0]));"
                + "SAL_preload(c, L, function(p){ P.push(p); if (p >= 1) { SAL_log('preload ' + P.join(' ') + ' ' + SAL_checkSRCPreloaded(c, L[2]));"
                + "  var Q = []; SAL_preload(c, L, function(q){ Q.push(q); if (q >= 1) SAL_log('again ' + Q.join(' ')); }); } });"
                + "SAL_preload(c, [], function(p){ SAL_log('empty ' + p); });");
        assertEquals("http", game.await("protocol"));
        assertEquals("200 hello text", game.await("text"));
        // An object params map on a POST goes as form fields, with the space encoded as %20, and
        // the extra header arrives as given.
        assertEquals("200 application/x-www-form-urlencoded tok a=1&b=x%20y", game.await("json"));
        assertEquals("200 [1,2]", game.await("array"));
        assertEquals("200 1,2,3,255", game.await("buffer"));
        assertEquals("404", game.await("missing"));
        // For a missing file, text answers carry the real 404, while arraybuffer answers report -1
        // with an empty buffer.
        assertEquals("-1 0", game.await("nobuffer"));
        game.await("uploaded");
        String upload = posts.get("/upload");
        // The upload is multipart: a file part named "file" with the original file name and an
        // image/png type, followed by the raw bytes.
        assertTrue(upload.contains("name=\"file\"; filename=\"shot.png\"") && upload.contains("Content-Type: image/png"));
        assertTrue(upload.contains(new String(Files.readAllBytes(image.toPath()), StandardCharsets.ISO_8859_1)));
        assertEquals("empty 1", "empty " + game.await("empty"));
        assertEquals("false", game.await("before"));
        // The line holds every progress value, then the result of checkSRCPreloaded: three loads
        // give three rising values ending at 1, then true.
        String[] preload = game.await("preload").split(" ");
        assertEquals("true", preload[preload.length - 1]);
        for (int i = 0; i < preload.length - 1; i++)
            assertTrue(Double.parseDouble(preload[i]) > (i == 0 ? 0 : Double.parseDouble(preload[i - 1])));
        assertEquals(1, Double.parseDouble(preload[preload.length - 2]), 0);
        // A second preload of URLs already loaded reports only 1, and the hit counts below stay at
        // 1.
        assertEquals("1", game.await("again"));
        for (String n : new String[]{"a", "b", "c"}) {
            assertEquals(1, (int) hits.get("/res/" + n + ".png"));
            // getData returns the cached bytes by URL, so the downloaded copy must equal what the
            // server sent.
            assertArrayEquals(files.get("/res/" + n + ".png"), FileUtil.getInstance().getData(base + "res/" + n + ".png"));
        }

        // sprites, masks, spines and fonts named by URL are fetched by the same downloader
        game.js("var S='" + base + "', c = SAL_setCanvas(0, 0, 100, 100);"
                + "var s = SALSprite(S+'res/m.png', function(){ SAL_log('sprite ok'); }, function(){ SAL_log('sprite fail'); });"
                + "SAL_addElement(c, s); SAL_setMask(s, S+'res/k.png');"
                + "var sp = SALSpine({atlas: S+'res/sp.atlas', json: S+'res/sp.json', texture: [S+'res/sp.png']}, function(){ SAL_log('spine ok'); }, function(){ SAL_log('spine fail'); });"
                + "SAL_addElement(c, sp);"
                + "SAL_setBitmapFont(c, [], [S+'res/f.ttf'], function(){ SAL_log('font ok ' + SAL_checkSRCPreloaded(c, S+'res/k.png')); }, false);");
        assertTrue(game.await("sprite").equals("ok"));
        assertTrue(game.await("spine").equals("ok"));
        // The mask's image counts as preloaded once the sprite's setup has fetched it.
        assertEquals("ok true", game.await("font"));
        for (String n : new String[]{"m.png", "k.png", "sp.atlas", "sp.json", "sp.png", "f.ttf"})
            assertEquals(n, 1, (int) hits.get("/res/" + n));
        // Fonts are saved to a file path of their own, and that file holds the served bytes.
        assertArrayEquals(files.get("/res/f.ttf"), Files.readAllBytes(new File(FileUtil.getInstance().getFontPath(base + "res/f.ttf")).toPath()));
        game.finish();
    }

    /** Without a callback, a preload, request or upload goes on and its answer is dropped, with no error. */
    @Test
    public void callbackLeftOut() throws Exception {
        files.put("/hello.txt", "hello text".getBytes());
        Game game = Game.start();
        File image = new File(GlobalData.resPath, "shot.png");
        Files.write(image.toPath(), png(6, 0xffff0000));
        game.js("SAL_preload(SAL_setCanvas(0, 0, 100, 100), []); SAL_request('" + base + "hello.txt', 'GET', 'text');"
                + "SAL_uploadImage('" + base + "upload', {}, '" + image.getPath() + "'); SAL_log('sent');");
        game.await("sent");
        // Done once the upload has reached the server and the engine's queue of network jobs is
        // empty; having no "SAL" tag logs shows that the missing callbacks raised no error.
        game.waitFor(() -> hits.containsKey("/upload") && GlobalData.networkList.isEmpty(), "answers");
        assertTrue(ShadowLog.getLogsForTag("SAL").isEmpty());
        game.finish();
    }

    /** A params map goes as query or form fields, or as a JSON body when asked; text params as they are. */
    @Test
    public void requestParamsAndHeaders() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("a", "1 2");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Token", "t");
        // GET params are added to a query already in the URL with &.
        JSONObject get = run(new HttpRequest(base + "q?x=0", GlobalData.REQUEST_TYPE_GET, GlobalData.RESPONSE_TYPE_TEXT, null, params, headers, false));
        assertEquals(404, get.getInt("status"));
        assertEquals("[x=0&a=1%202]", get.getString("data"));
        // The final true sends params as a UTF-8 JSON body; null headers mean no X-Token reaches
        // the server.
        JSONObject json = run(new HttpRequest(base + "echo", GlobalData.REQUEST_TYPE_POST, GlobalData.RESPONSE_TYPE_JSON, null, params, null, true)).getJSONObject("data");
        assertEquals("{\"a\":\"1 2\"}", json.getString("body"));
        assertEquals("application/json; charset=utf-8", json.getString("type"));
        assertTrue(json.isNull("token"));
        // A String params value is sent unchanged as the POST body.
        JSONObject text = new JSONObject(run(new HttpRequest(base + "echo", GlobalData.REQUEST_TYPE_POST, GlobalData.RESPONSE_TYPE_TEXT, null, "[3,4]", headers, false)).getString("data"));
        assertEquals("[3,4] t", text.getString("body") + " " + text.getString("token"));
    }

    /** A JSON answer that is no object gives null data with its status; no connection or no file gives -1, logged. */
    @Test
    public void failedRequestsAnswerMinusOne() throws Exception {
        // A fresh temp resPath means network.txt holds only this test's failures.
        GlobalData.resPath = Files.createTempDirectory("net").toString() + "/";
        // The 404 body "[null]" parses as a JSON array, not an object, so the data is null while
        // the status stays 404.
        JSONObject notObject = run(new HttpRequest(base + "x", GlobalData.REQUEST_TYPE_GET, GlobalData.RESPONSE_TYPE_JSON, null, new HashMap<String, String>(), null, false));
        assertEquals(404, notObject.getInt("status"));
        assertNull(notObject.opt("data"));
        // Nothing listens on port 1, so the connection is refused and the task reports -1.
        JSONObject refused = run(new HttpRequest("http://127.0.0.1:1/x", GlobalData.REQUEST_TYPE_GET, GlobalData.RESPONSE_TYPE_TEXT, null, "", null, false));
        assertEquals(-1, refused.getInt("status"));
        // A missing local file fails with -1 before any request is made, so the server never sees
        // /upload.
        assertEquals(-1, run(new HttpUploadImageTask(base + "upload", "/no/such.png", null, null)).getInt("status"));
        assertFalse(hits.containsKey("/upload"));
        String log = new String(Files.readAllBytes(new File(GlobalData.resPath, "network.txt").toPath()));
        assertTrue(log.contains("http://127.0.0.1:1/x") && log.contains(base + "upload"));
    }

    /** With the thread pool, every URL is fetched once and saved, a missing one counts as done, a present one is skipped. */
    @Test
    public void threadPoolDownloadsWithProgress() throws Exception {
        GlobalData.resPath = Files.createTempDirectory("net").toString() + "/";
        GlobalData.enableMultiThread = true;
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            files.put("/p/" + i, new byte[]{(byte) i});
            urls.add(base + "p/" + i);
        }
        // p/0 is already saved with other content, so the task must skip it: its bytes stay {9}
        // and the server gets no hit.
        FileUtil.getInstance().saveResData(base + "p/0", new byte[]{9}, false, false);
        // p/6 now answers 404; it still counts toward progress but nothing is saved for it.
        files.remove("/p/6");
        DownloadTask task = new DownloadTask(urls.toArray(new String[0]), null, false, 1);
        List<Double> progress = new ArrayList<>();
        task.callback = data -> progress.add(data.optDouble("process"));
        while (!task.finish()) {
            task.execute();
            task.executeCallback();
            Thread.sleep(5);
        }
        // The last report is 1 and each one is strictly higher than the one before, so no callback
        // repeats a value.
        assertEquals(1, progress.get(progress.size() - 1), 0);
        for (int i = 1; i < progress.size(); i++)
            assertTrue(progress.get(i) > progress.get(i - 1));
        assertArrayEquals(new byte[]{9}, FileUtil.getInstance().getData(base + "p/0"));
        assertFalse(hits.containsKey("/p/0"));
        for (int i = 1; i < 6; i++) {
            assertEquals(1, (int) hits.get("/p/" + i));
            assertArrayEquals(new byte[]{(byte) i}, FileUtil.getInstance().getData(base + "p/" + i));
        }
        assertNull(FileUtil.getInstance().getData(base + "p/6"));
    }

    /** Scripts are told plain http only where the platform lets cleartext through. */
    @Test
    public void protocolFollowsCleartextPolicy() {
        // The platform policy is toggled both ways, and getProtocol is expected to follow it each
        // time.
        NetworkSecurityPolicy.getInstance().setCleartextTrafficPermitted(false);
        assertEquals("https", NetworkClient.getInstance().getProtocol());
        NetworkSecurityPolicy.getInstance().setCleartextTrafficPermitted(true);
        assertEquals("http", NetworkClient.getInstance().getProtocol());
    }
}
