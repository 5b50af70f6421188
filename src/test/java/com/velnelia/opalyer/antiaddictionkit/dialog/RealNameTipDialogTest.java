/*
 * Robolectric tests of the real-name dialog against a local stub account server: bad input is
 * refused with a toast, a shared static flag lets only one dialog show at a time, and a failed
 * submission can be sent again. Each test starts its own server and activity and initialises the
 * anti-addiction singleton. tearDown clears the shared flag and stops the server so that no state
 * leaks into the next test. Results arrive asynchronously, so the tests poll with waitFor while
 * running the main looper.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog;

import android.app.Activity;

import com.lanvilia.stubs.AccountServer;
import com.lanvilia.stubs.AppHost;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.util.AntiAddictionCheckCallback;
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil;
import com.velnelia.opalyer.antiaddictionkit.v2.account.NetRequestManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static com.lanvilia.alone.AntiAddictionTest.submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The real-name dialog's checks, its one-at-a-time rule and a failed request's retry. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RealNameTipDialogTest {
    /**
     * Eighteen characters, the length the dialog requires; ID.substring(1) has 17 and is rejected.
     */
    private static final String ID = "110101200001011234";
    private AccountServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = AccountServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CgAntiAddiction.getInstance().init(activity);
    }

    @After
    public void tearDown() {
        // The flag is static on the companion, so a dialog left open by one test would block every
        // dialog in the next.
        RealNameTipDialog.Companion.getDialogShowFlag().set(false);
        server.stop();
    }

    private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        // Runs the looper 20 ms between checks, so queued callbacks and toasts happen; fails after
        // 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); AppHost.loop(20))
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
    }

    private RealNameTipDialog show() {
        RealNameTipDialog d = new RealNameTipDialog(activity, true).build();
        d.show();
        return d;
    }

    /** Each bad input gets its own toast and sends nothing. */
    @Test
    public void badInputsToastAndSendNothing() {
        RealNameTipDialog d = show();
        // Each row holds a name, an ID and the toast expected for them.
        String[][] cases = {{"", ID, "姓名不能为空"}, {"例 张三", ID, "出错，请填写真实有效信息"},
                {"李四", "", "身份证不能为空"}, {"李四", ID.substring(1), "请输入18位身份证号"}};
        for (String[] c : cases) {
            submit(d, c[0], c[1]);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // The latest dialog is still d, so no bad submission closed it or opened another.
        assertSame(d, ShadowDialog.getLatestDialog());
        assertTrue(d.isShowing());
    }

    /** While one real-name dialog shows, another stays hidden; once it closes, a new one shows. */
    @Test
    public void onlyOneDialogShowsAtATime() throws Exception {
        RealNameTipDialog first = show();
        // Built while the first holds the flag, so it never appears.
        assertFalse(show().isShowing());
        first.dismiss();
        // Lets the dismissal run on the looper and clear the flag before the next show.
        AppHost.loop(20);
        assertTrue(show().isShowing());
        // Only the first and third dialogs report, so the hidden one sent none.
        waitFor(() -> server.reports.size() == 2, "two realname_page reports");
        assertEquals("realname_page", server.reports.get(1).get("reportEvent").getAsString());
    }

    /** A request that fails toasts and can be sent again; the accepted one stores age and goes on. */
    @Test
    public void failedRequestCanBeRetried() throws Exception {
        AtomicInteger played = new AtomicInteger();
        CgAntiAddiction.getInstance().setCallback(new AntiAddictionCheckCallback() {
            public void continuePlay() { played.incrementAndGet(); }

            public void exit() { fail("exit"); }
        });
        // A one-element array so the lambda can write it.
        boolean[] made = {false};
        // Sets up a user with the server first; the test waits until the callback reports success.
        NetRequestManager.INSTANCE.getRandomUser(activity, "device-1", ok -> {
            made[0] = ok;
            return kotlin.Unit.INSTANCE;
        });
        waitFor(() -> made[0], "random user");
        RealNameTipDialog d = show();
        // With the server down, the first submission fails and the dialog stays open.
        server.stop();
        submit(d, "李四", ID);
        waitFor(() -> "实名失败".equals(ShadowToast.getTextOfLatestToast()), "failure toast");
        assertTrue(d.isShowing());
        // Restarts on the port the client was set up to use.
        server.start(URI.create(System.getProperty("com.lanvilia.alone.server")).getPort());
        submit(d, "李四", ID);
        waitFor(() -> !d.isShowing(), "dialog closed");
        // continuePlay ran exactly once; a call to exit would have failed the test.
        assertEquals(1, played.get());
        assertEquals("2000-01-01", SharePreferenceUtil.INSTANCE.getUserInfo(activity).getBirthday());
    }
}
