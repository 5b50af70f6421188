/*
 * Sends each kind of SAL_sendMessage job from a running game and checks the answer the script logs
 * along with its effect on the app: log files, started activities, toasts, stored preferences,
 * analytics events and the account server. Most checks use Game.ask, which blocks until the tagged
 * answer is logged. Jobs sent with no callback are followed by a getTerminalInformation ask, so
 * their effects have run before the asserts. DeviceId, MobclickAgent.sent and the default Locale
 * are static, and the tests that read them reset or restore them.
 */
package com.lanvilia.alone.sal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.TestActivity;
import com.engine.openglesengine.base.GlobalData;
import com.google.gson.JsonObject;
import com.lanvilia.alone.AntiAddictionManager;
import com.lanvilia.alone.Game;
import com.lanvilia.alone.MainActivity;
import com.lanvilia.alone.R;
import com.lanvilia.alone.util.DeviceId;
import com.lanvilia.alone.util.DialogHelper;
import com.lanvilia.alone.util.LogUploader;
import com.lanvilia.alone.util.PrefsUtil;
import com.lanvilia.alone.web.WebActivity;
import com.lanvilia.stubs.AccountServer;
import com.lanvilia.stubs.AppHost;
import com.umeng.analytics.MobclickAgent;
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil;
import com.umeng.commonsdk.UMConfigure;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The scripts' platform bridge, each job sent from a script to the running app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlatformBridgeTest {

    /**
     * A tag matches only when a space follows it, so a tag is not matched by a longer one that
     * merely begins with it.
     */
    static boolean logged(Game g, String tag) {
        return g.logs.stream().anyMatch(l -> l.startsWith(tag + " "));
    }

    @Test
    public void messagesAreAnsweredByTypeAndErrorsAreKept() throws Exception {
        Game g = Game.start();
        // An empty and a malformed message get no answer; the ask after them shows later messages
        // are still answered and that neither callback ran.
        g.js("SAL_sendMessage('', function(){ SAL_log('empty 1'); }); SAL_sendMessage('{bad', function(){ SAL_log('bad 1'); });");
        assertEquals("{\"getPlatformInformation\":300}", g.ask("{\"type\":\"getPlatformInformation\"}", "pf"));
        assertFalse(logged(g, "empty") || logged(g, "bad"));
        assertEquals("{\"getTerminalInformation\":1}", g.ask("{\"type\":\"getTerminalInformation\"}", "tm"));
        assertEquals("{\"msg\":\"success\"}", g.ask("{\"type\":\"mxum\",\"data\":{\"act\":\"open\"}}", "mx"));
        // The mxum data object is written to the ApiHandler log tag in its map form.
        assertTrue(ShadowLog.getLogsForTag("ApiHandler").get(0).msg.endsWith("{act=open}"));
        // An unknown type answers a fixed failure message.
        assertEquals("{\"msg\":\"falid\"}", g.ask("{\"type\":\"nosuch\"}", "un"));
        // Non-object data makes the handler fail, and the answer carries the exception's class
        // name.
        assertTrue(g.ask("{\"type\":\"mxum\",\"data\":3}", "nm").contains("ClassCastException"));
        g.js("SAL_log('ud ' + JSON.stringify(SAL_getUserData()) + JSON.stringify(SAL_getGameInfo()))");
        // User data holds only the platform name and the game info is empty.
        assertEquals("{\"platform\":\"ANDROID\"}{}", g.await("ud "));

        // The frame callback throws only on its first frame; the error must reach both an
        // error*.log under resPath and the SAL log tag.
        g.js("var once; SAL_globalUpdate(0, function(){ if (!once) { once = 1; throw new Error('boom in the main loop'); } })");
        g.waitFor(() -> errorLogWith("boom in the main loop"), "error log");
        assertTrue(ShadowLog.getLogsForTag("SAL").stream().anyMatch(l -> l.msg.contains("boom in the main loop")));
        g.finish();
    }

    static boolean errorLogWith(String text) {
        // listFiles returns null when resPath is not a listable folder, which is treated below as
        // no files.
        File[] f = new File(GlobalData.resPath).listFiles((d, n) -> n.startsWith("error") && n.endsWith(".log"));
        for (File e : f == null ? new File[0] : f) {
            try {
                String s = new String(java.nio.file.Files.readAllBytes(e.toPath()));
                if (s.contains(text)) return true;
            } catch (java.io.IOException x) {
                // A read failure fails the wait rather than counting as no match.
                throw new RuntimeException(x);
            }
        }
        return false;
    }

    @Test
    public void deviceAndUserAndLogUploadReachTheServer() throws Exception {
        AccountServer server = AccountServer.start();
        try {
            // Clears the cached device id so this run has to produce and store one.
            DeviceId.INSTANCE.setDeviceId(null);
            Game g = Game.start();
            Activity a = g.activity();
            JSONObject r = new JSONObject(g.ask("{\"type\":\"getDeviceAndUser\"}", "du"));
            assertTrue(r.getBoolean("result"));
            assertFalse(r.getString("newEquipmentId").isEmpty());
            // The new equipment id is the one stored under key_device_id.
            assertEquals(PrefsUtil.INSTANCE.getString(a, "key_device_id", ""), r.getString("newEquipmentId"));
            assertEquals(UMConfigure.getUMIDString(a), r.getString("deviceId"));
            assertEquals("sndwz.1.20230103.1", r.getString("appVer"));
            assertFalse(r.getString("userId").isEmpty());
            assertEquals(AntiAddictionManager.INSTANCE.getUid(a), r.getString("userId"));

            File cache = new File(a.getExternalCacheDir(), "salLogCache.txt");
            // The empty detailLog goes first; only one upload arrives, carrying the second log
            // followed by a space and a newline.
            g.js("SAL_sendMessage('{\"type\":\"sendSalLog\",\"detailLog\":\"\"}');"
                    + "SAL_sendMessage('{\"type\":\"sendSalLog\",\"detailLog\":\"stuck at 3\"}')");
            // Done once the server has a log and the local cache file has been removed.
            g.waitFor(() -> !server.logs.isEmpty() && !cache.exists(), "log upload");
            JsonObject body = server.logs.get(0);
            assertEquals(1, server.logs.size());
            assertEquals("stuck at 3 \n", body.get("logContent").getAsString());
            assertEquals(1589906, body.get("gindex").getAsInt());
            assertEquals(r.getString("userId"), body.get("uid").getAsString());
            // Success is reported by toast and the progress dialog is closed.
            assertEquals(a.getString(R.string.log_upload_succeeded), ShadowToast.getTextOfLatestToast());
            assertFalse(LogUploader.INSTANCE.getProgressDialog().isShowing());
            g.finish();
        } finally {
            // The server is stopped even if a check fails.
            server.stop();
        }
    }

    /** With no stored user and no account server, device and user are still answered, with no user id. */
    @Test
    public void deviceAndUserAnswerWhenNoUserCanBeFetched() throws Exception {
        // Starting and at once stopping the server leaves no account server answering.
        AccountServer.start().stop();
        Game g = Game.start();
        JSONObject r = new JSONObject(g.ask("{\"type\":\"getDeviceAndUser\"}", "du"));
        assertFalse(r.getString("newEquipmentId").isEmpty());
        // userId is present but empty when no user can be fetched.
        assertEquals("", r.getString("userId"));
        g.finish();
    }

    /** A log the server did not take stays in the cache and the player is told. */
    @Test
    public void failedLogUploadKeepsTheLog() throws Exception {
        AccountServer.start().stop();
        // A bare activity is enough for the uploader; no game is running.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        LogUploader.INSTANCE.appendLog(a, "kept");
        LogUploader.INSTANCE.uploadLog(a);
        // The toast comes through the main looper, so AppHost.loop runs it for up to 10 s until
        // one appears.
        long end = System.currentTimeMillis() + 10000;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end)
            AppHost.loop(20);
        assertEquals(a.getString(R.string.log_upload_failed), ShadowToast.getTextOfLatestToast());
        // The cache file is left in place after the failed upload.
        assertTrue(new File(a.getExternalCacheDir(), "salLogCache.txt").exists());
        assertFalse(LogUploader.INSTANCE.getProgressDialog().isShowing());
    }

    /** The stored id first, else the signed-in user's id, else a generated one; a new id is stored. */
    @Test
    public void deviceIdIsStoredOnce() {
        Context c = RuntimeEnvironment.getApplication();
        // The cached id is cleared before each lookup, so getDeviceId reads the stores again.
        DeviceId.INSTANCE.setDeviceId(null);
        PrefsUtil.INSTANCE.putString(c, "key_device_id", "kept-id");
        assertEquals("kept-id", DeviceId.INSTANCE.getProvider().getDeviceId(c));
        DeviceId.INSTANCE.setDeviceId(null);
        PrefsUtil.INSTANCE.putString(c, "key_device_id", null);
        SharePreferenceUtil.INSTANCE.updateUserInfo(c, "{\"uid\":\"u42\"}");
        // With no stored id, the signed-in user's uid u42 is used and then stored.
        assertEquals("u42", DeviceId.INSTANCE.getProvider().getDeviceId(c));
        assertEquals("u42", PrefsUtil.INSTANCE.getString(c, "key_device_id", ""));
        DeviceId.INSTANCE.setDeviceId(null);
        PrefsUtil.INSTANCE.putString(c, "key_device_id", null);
        SharePreferenceUtil.INSTANCE.updateUserInfo(c, "{}");
        // With neither a stored id nor a user id, a non-empty id is generated and stored.
        String id = DeviceId.INSTANCE.getProvider().getDeviceId(c);
        assertFalse(id.isEmpty());
        assertEquals(id, PrefsUtil.INSTANCE.getString(c, "key_device_id", ""));
    }

    @Test
    public void languageIsKeptAndReloadStartsAfresh() throws Exception {
        // The default Locale is process-wide, so it is restored in finally.
        Locale before = Locale.getDefault();
        try {
            Game g = Game.start();
            // Each pair holds the expected language answer and a device locale; zh-EN is answered
            // both for en and for fr_FR.
            String[][] map = {{"zh-CN", "zh_CN"}, {"zh-TW", "zh_HK"}, {"ko", "ko_KR"}, {"zh-EN", "en"}, {"zh-EN", "fr_FR"}};
            for (String[] m : map) {
                // Splits language from country; a bare language such as en gives a language-only
                // Locale.
                String[] p = m[1].split("_");
                Locale.setDefault(p.length > 1 ? new Locale(p[0], p[1]) : new Locale(p[0]));
                // The tag includes the locale, so each round's await finds its own line.
                assertEquals("{\"localLanguage\":\"" + m[0] + "\"}", g.ask("{\"type\":\"getLanguage\"}", "gl" + m[1]));
            }
            // Sets the text language without a callback; the ask after it lets the job run before
            // DialogHelper is read.
            g.js("SAL_sendMessage('{\"type\":\"language\",\"data\":\"ko\"}')");
            g.ask("{\"type\":\"getTerminalInformation\"}", "lk");
            // The exit prompt now comes from the Korean strings.
            assertEquals("한 번 더 누르면 게임이 종료됩니다", DialogHelper.INSTANCE.getText("KEY_OF_CLICK_EXIT"));

            Activity a = g.activity();
            g.js("SAL_sendMessage('{\"type\":\"reloadbylanguage\",\"data\":\"zh-TW\"}')");
            // Reloading finishes this activity and restarts through TestActivity, with the zh-TW
            // text already in place.
            g.waitFor(a::isFinishing, "finish");
            assertEquals(TestActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            assertEquals("再按一次退出遊戲", DialogHelper.INSTANCE.getText("KEY_OF_CLICK_EXIT"));
            // TestActivity forwards to MainActivity and finishes itself.
            TestActivity t = Robolectric.buildActivity(TestActivity.class).setup().get();
            assertEquals(MainActivity.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
            assertTrue(t.isFinishing());
            g.finish();
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void webPagesAnswerWhenClosedAndLinksOpen() throws Exception {
        Game g = Game.start();
        Activity a = g.activity();
        ShadowActivity sa = shadowOf(a);
        // Each row holds the message type, the request code, the page title and the address the
        // web view loads.
        String[][] pages = {{"callOpenUserAgreement", "324", "用户协议", "https://book.example/#/Service"},
                {"callOpenPrivacyPolicy", "323", "隐私政策", "https://api.example/#/Privacy?source=bj&platform=app"}};
        for (String[] p : pages) {
            // The answer comes only when the page returns a result.
            g.js("SAL_sendMessage('{\"type\":\"" + p[0] + "\"}', function(ok, r){ SAL_log('" + p[0] + " ' + JSON.stringify(r)); })");
            g.waitFor(() -> sa.peekNextStartedActivityForResult() != null, p[0]);
            ShadowActivity.IntentForResult started = sa.getNextStartedActivityForResult();
            assertEquals(Integer.parseInt(p[1]), started.requestCode);
            WebActivity w = Robolectric.buildActivity(WebActivity.class, started.intent).setup().get();
            assertEquals(p[2], w.getTitle());
            WebView view = (WebView) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(p[3], shadowOf(view).getLastLoadedUrl());
            // No answer is logged while the page is open.
            assertFalse(logged(g, p[0]));
            // Cancelling the page answers the script with an empty object.
            sa.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
            assertEquals("{}", g.await(p[0] + " "));
        }

        while (sa.getNextStartedActivity() != null) ;
        // An explicit url is opened as given, a known target maps to its page, and an unknown
        // target opens nothing.
        String[][] links = {{"\"url\":\"https://example.org/news\"", "https://example.org/news"},
                {"\"target\":\"facebook\"", "https://www.facebook.com/ExampleGame/"}, {"\"target\":\"x\"", null}};
        for (String[] l : links) {
            g.js("SAL_sendMessage('{\"type\":\"callJumpUrl\"," + l[0] + "}')");
            // The ask makes sure the jump job has run; tags differ by the option's length, so each
            // await finds its own line.
            g.ask("{\"type\":\"getTerminalInformation\"}", "after" + l[0].length());
            Intent i = sa.getNextStartedActivity();
            // A started intent must be a VIEW of the expected address; for the unknown target none
            // is started.
            assertEquals(l[1], i == null ? null : i.getDataString());
            if (i != null) assertEquals(Intent.ACTION_VIEW, i.getAction());
        }
        g.finish();
    }

    @Test
    public void analyticsTipsAndExit() throws Exception {
        MobclickAgent.sent.clear();
        Game g = Game.start();
        MainActivity a = (MainActivity) g.activity();
        // Starting the game already sent the login loading and login succeed events.
        assertTrue(events().contains("act_login_loading") && events().contains("act_login_succeed"));
        assertEquals("{}", g.ask("{\"type\":\"googleBuryingPoint\",\"point_code\":\"lvl\",\"point_params\":{\"lv\":3}}", "bp"));
        assertEquals("{}", g.ask("{\"type\":\"achievementUnlocked\",\"achievement\":\"first_win\"}", "au"));
        // The two jobs' events are the last two sent, each shown as name (index 1) and params
        // (index 2).
        assertEquals("[lvl, {lv=3}]", eventWith(MobclickAgent.sent.size() - 2));
        assertEquals("[achievement_unlocked, {achievement=first_win}]", eventWith(MobclickAgent.sent.size() - 1));

        // The welcome tip shows once: the second call leaves the toast count at 1.
        a.checkWelcomeTips();
        AppHost.loop(20);
        assertEquals(a.getString(R.string.KEY_OF_WELCOME_TIPS), ShadowToast.getTextOfLatestToast());
        a.checkWelcomeTips();
        AppHost.loop(20);
        assertEquals(1, ShadowToast.shownToastCount());

        // Moves the clock on so no earlier press counts; the first back press only shows the exit
        // toast, and a second press soon after finishes and kills the process.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        a.onBackPressed();
        assertEquals(a.getString(R.string.KEY_OF_CLICK_EXIT), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing() || ShadowProcess.wasKilled(Process.myPid()));
        a.onBackPressed();
        assertTrue(a.isFinishing() && ShadowProcess.wasKilled(Process.myPid()));

        // Clears the kill record and the events so SAL_exit's are seen on their own.
        ShadowProcess.clearKilledProcesses();
        MobclickAgent.sent.clear();
        g.js("SAL_exit()");
        g.waitFor(() -> ShadowProcess.wasKilled(Process.myPid()), "exit");
        // Index 0 of an entry names the call made, and onKillProcess is the first one sent on
        // exit.
        assertEquals("onKillProcess", MobclickAgent.sent.get(0)[0]);
        g.finish();
    }

    static java.util.List<Object> events() {
        // The event name (index 1) of every sent entry, in send order.
        return MobclickAgent.sent.stream().map(e -> e[1]).collect(java.util.stream.Collectors.toList());
    }

    static String eventWith(int i) {
        // Name and params of the i-th sent entry, printed as, for example, [lvl, {lv=3}].
        return java.util.Arrays.asList(MobclickAgent.sent.get(i)[1], MobclickAgent.sent.get(i)[2]).toString();
    }
}
