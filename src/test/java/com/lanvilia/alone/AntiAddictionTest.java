/*
 * Exercises the account sign-in and real-name checks that a script asks for with SAL_sendMessage,
 * against a local AccountServer started before each test and stopped after it. Each test sends a
 * message through send, which logs the script's answer under a prefix, then waits with game.await
 * or game.waitFor while the main looper and GL thread run. The signed-in account is read back from
 * SharePreferenceUtil on the current activity, dialogs from ShadowDialog and analytics events from
 * MobclickAgent.sent. The real-name dialog keeps a static shown flag, so teardown clears it after
 * the game is finished.
 */
package com.lanvilia.alone;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.engine.openglesengine.base.GlobalData;
import com.lanvilia.stubs.AccountServer;
import com.umeng.analytics.MobclickAgent;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult;
import com.velnelia.opalyer.antiaddictionkit.dialog.RealNameTipDialog;
import com.velnelia.opalyer.antiaddictionkit.util.CgGsonUtil;
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The account and anti-addiction jobs a script reaches through SAL_sendMessage. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AntiAddictionTest {
    /**
     * Login options: both picture paths are read under resPath, where png writes them, wIndex
     * becomes the kit's source index (77), and showText becomes the age-tip text.
     */
    private static final String LOGIN = "{type:'callLogin', data:{loginPicPath:'anti/login.png',"
            + " ageTipPicPath:'anti/age.png', showText:'16+ only', style:'1', wIndex:'77', width:40, height:20}}";
    private AccountServer server;
    private Game game;

    @Before
    public void serve() throws Exception {
        server = AccountServer.start();
        game = Game.start();
    }

    @After
    public void stop() throws Exception {
        try {
            game.finish();
        } finally {
            // Cleared even when finish throws, because the flag is static and would otherwise
            // carry into the next test.
            RealNameTipDialog.Companion.getDialogShowFlag().set(false);
            // Stopped last, in the finally, so the server goes down whatever happened before.
            server.stop();
        }
    }

    /** Sends the message from the script and logs its answer as "prefix {json}". */
    private void send(String message, String prefix) {
        // The message is a JS object literal turned into JSON inside the script, so its keys need
        // no quoting here; the answer r is stringified, so it logs as, for example, login
        // {"status":"1"}.
        game.js("SAL_sendMessage(JSON.stringify(" + message + "), function(ok, r)"
                + " { SAL_log('" + prefix + " ' + JSON.stringify(r)); });");
    }

    private LoginResult user() {
        return SharePreferenceUtil.INSTANCE.getUserInfo(game.activity());
    }

    /**
     * Stores an account that the account server refuses, so the next sign-in with it fails.
     */
    private void storeUnknownAccount() {
        LoginResult stale = new LoginResult();
        stale.setUid("1");
        stale.setUserName("nobody");
        stale.setPassword("wrong");
        SharePreferenceUtil.INSTANCE.updateUserInfo(game.activity(), CgGsonUtil.toJson(stale));
    }

    private RealNameTipDialog realNameDialog() throws InterruptedException {
        // Waits until the most recent dialog is the real-name one and is open.
        game.waitFor(() -> ShadowDialog.getLatestDialog() instanceof RealNameTipDialog
                && ShadowDialog.getLatestDialog().isShowing(), "real-name dialog");
        return (RealNameTipDialog) ShadowDialog.getLatestDialog();
    }

    /** Fills the real-name dialog and clicks its submit button. */
    public static void submit(RealNameTipDialog d, String name, String id) {
        d.getEditText1().setText(name);
        d.getEditText2().setText(id);
        // Walks the view tree breadth-first: children are appended to the list while the index
        // loop is still running, so every descendant of the decor view is visited.
        List<View> views = new ArrayList<>();
        views.add(d.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (v instanceof ViewGroup)
                for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) views.add(((ViewGroup) v).getChildAt(c));
            // Clicks each button whose text equals the submit label; contentEquals compares the
            // button's CharSequence text directly.
            if (v instanceof Button && "提交".contentEquals(((Button) v).getText())) v.performClick();
        }
    }

    private static void png(String path, int color) throws Exception {
        // resPath is joined without a separator, so it must end in one.
        File f = new File(GlobalData.resPath + path);
        f.getParentFile().mkdirs();
        // An 8x8 bitmap filled with a single color, so any pixel read back tells which picture was
        // shown.
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality value has no effect and the color survives exactly.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static boolean progressEvent() {
        // Each sent entry has the event name at index 1; true once any game_progress_event has
        // been recorded.
        return MobclickAgent.sent.stream().anyMatch(e -> "game_progress_event".equals(e[1]));
    }

    /**
     * First launch: a random account signs in behind the configured pictures and age text, the
     * real-name dialog refuses a wrong ID and takes a right one, and the script gets status 1.
     * Second launch (same app data): the stored account signs in and play goes on with no dialog.
     */
    @Test
    public void firstLaunchVerifiesRealNameAndSecondLaunchSignsInStoredAccount() throws Exception {
        png("anti/login.png", 0xff3366cc);
        png("anti/age.png", 0xffcc3333);
        // The event list is static, so earlier tests' events are cleared before this login.
        MobclickAgent.sent.clear();
        send(LOGIN, "login");
        RealNameTipDialog d = realNameDialog();
        // The random account is stored before the real-name dialog shows, so its name is read here
        // and compared again after the second launch.
        String name = user().getUserName();
        assertTrue(name.startsWith("cg"));
        assertEquals("77", CgAntiAddiction.getInstance().getSourceGindex());
        // The first dialog shown is the login tips screen, which has already closed by the time
        // the real-name dialog is up.
        Dialog tips = ShadowDialog.getShownDialogs().get(0);
        assertFalse(tips.isShowing());
        ViewGroup root = tips.findViewById(android.R.id.content);
        ViewGroup box = (ViewGroup) root.getChildAt(0);
        // Child 0 of the tips box is the login picture and child 2 the age text; the solid color
        // at (1,1) shows the picture came from login.png.
        int pixel = ((BitmapDrawable) ((ImageView) box.getChildAt(0)).getDrawable()).getBitmap().getPixel(1, 1);
        assertEquals(0xff3366cc, pixel);
        assertEquals("16+ only", ((TextView) box.getChildAt(2)).getText().toString());

        // This ID is refused: a toast appears, the dialog stays open and no progress event is
        // sent.
        submit(d, "李四", "110101200013321234");
        game.waitFor(() -> "身份证号无效".equals(ShadowToast.getTextOfLatestToast()), "refusal toast");
        assertTrue(d.isShowing());
        assertFalse(progressEvent());
        // A valid ID closes the dialog and lets the script's callback answer status 1.
        submit(d, "李四", "110101200001011234");
        assertEquals("{\"status\":\"1\"}", game.await("login"));
        assertFalse(d.isShowing());
        // The expected age is whole years from the birth date asserted below up to today, so the
        // check holds on any day it runs.
        int age = Period.between(LocalDate.of(2000, 1, 1), LocalDate.now()).getYears();
        assertEquals(age, user().getAge());
        assertEquals("2000-01-01", user().getBirthday());
        assertTrue(progressEvent());
        // The account server recorded a real-name success report.
        assertTrue(server.reports.stream().anyMatch(r -> r.get("reportEvent").getAsString().equals("realname_succes")));

        game.finish();
        // A new launch keeps the app data, so the stored account is used again.
        game = Game.start();
        // Dialogs shown before this point are skipped, so only the second launch's dialogs are
        // checked.
        int dialogs = ShadowDialog.getShownDialogs().size();
        send(LOGIN, "again");
        assertEquals("{\"status\":\"1\"}", game.await("again"));
        assertEquals(name, user().getUserName());
        assertEquals(age, user().getAge());
        for (Dialog shown : ShadowDialog.getShownDialogs().subList(dialogs, ShadowDialog.getShownDialogs().size()))
            assertFalse(shown instanceof RealNameTipDialog);
    }

    /** A stored account the server refuses ends the game; bad config data still starts the kit. */
    @Test
    public void refusedSignInExits() throws Exception {
        storeUnknownAccount();
        // data is a string rather than an object, yet the kit still starts and tries the stored
        // account.
        send("{type:'callLogin', data:'not an object'}", "login");
        // The refused sign-in finishes the activity and kills the process.
        game.waitFor(() -> game.activity().isFinishing(), "exit");
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** Login only, with no stored account: a random user for this device is made and signed in. */
    @Test
    public void loginOnlyFetchesRandomUserAndSignsIn() throws Exception {
        send("{type:'callLoginOnlyInterface'}", "loginOnly");
        assertEquals("{\"status\":\"1\"}", game.await("loginOnly"));
        // A uid is stored for the newly made user.
        assertNotNull(user().getUid());
    }

    /** Login only with a stored account the server refuses answers status 0. */
    @Test
    public void loginOnlyWithWrongPasswordAnswersZero() throws Exception {
        storeUnknownAccount();
        send("{type:'callLoginOnlyInterface'}", "loginOnly");
        // Login only answers status 0 rather than ending the game, unlike callLogin.
        assertEquals("{\"status\":\"0\"}", game.await("loginOnly"));
    }

    /** Register only: the source index comes from the message and a new random user is answered. */
    @Test
    public void registerOnlyAnswersNewRandomUser() throws Exception {
        // wIndex in this message sets the source index to 88.
        send("{type:'callRegisterOnlyInterface', data:{wIndex:'88'}}", "register");
        JSONObject r = new JSONObject(game.await("register"));
        // status is a JSON boolean here, unlike the string status in the login answers.
        assertTrue(r.getBoolean("status"));
        assertEquals(user().getUserName(), r.getString("userName"));
        assertEquals(user().getPassword(), r.getString("password"));
        assertEquals("88", CgAntiAddiction.getInstance().getSourceGindex());
        // The returned account is stored, so a following login-only message signs it in.
        send("{type:'callLoginOnlyInterface'}", "loginOnly");
        assertEquals("{\"status\":\"1\"}", game.await("loginOnly"));
    }
}
