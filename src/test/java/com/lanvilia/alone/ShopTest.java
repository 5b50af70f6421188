/*
 * Checks how a script's price, purchase, shop-screen and rewarded-ad requests are answered, with
 * BillingService and AdService set up by the test to give known results. Each request goes out
 * through Game.ask or game.js and comes back as a JSON answer logged under a tag. BillingService
 * keeps its state between tests, so the billing test resets it at start and at end.
 */
package com.lanvilia.alone;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.lanvilia.alone.pay.ShopActivity;
import com.standin.ads.AdService;
import com.standin.billing.BillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Prices, purchases, the shop screen and rewarded ads, asked for by a script. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopTest {

    @Test
    public void pricesAndPurchasesComeBackToTheScript() throws Exception {
        BillingService.reset();
        Game g = Game.start();
        // An unknown product answers result false with a message instead of a price.
        assertEquals("{\"goodId\":\"coin\",\"result\":false,\"msg\":\"unknown product\"}",
                g.ask("{\"type\":\"getPriceByGoodsID\",\"goodId\":\"coin\"}", "p1"));
        assertEquals("{\"goodId\":\"gem\",\"result\":true,\"price\":\"$0.99\"}",
                g.ask("{\"type\":\"getPriceByGoodsID\",\"goodId\":\"gem\"}", "p2"));

        // Before setPaid the purchase is cancelled, after it the purchase is paid, and an unknown
        // product fails.
        assertEquals("{\"goodId\":\"gem\",\"status\":\"cancelled\"}", g.ask("{\"type\":\"buyGoodsFromGoogle\",\"goodId\":\"gem\"}", "b1"));
        BillingService.setPaid("gem", true);
        assertEquals("{\"goodId\":\"gem\",\"status\":\"paid\"}", g.ask("{\"type\":\"buyGoodsFromGoogle\",\"goodId\":\"gem\"}", "b2"));
        assertEquals("{\"goodId\":\"coin\",\"status\":\"failed\"}", g.ask("{\"type\":\"buyGoodsFromGoogle\",\"goodId\":\"coin\"}", "b3"));

        Activity a = g.activity();
        // The mall answer is logged under mall only once the shop screen has closed.
        g.js("SAL_sendMessage('{\"type\":\"callPlatformMall\"}', function(ok, r){ SAL_log('mall ' + JSON.stringify(r)); })");
        g.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, "shop");
        Intent shop = shadowOf(a).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
        // The shop activity is built from the captured intent, as the system would start it.
        ActivityController<ShopActivity> c = Robolectric.buildActivity(ShopActivity.class, shop).setup();
        assertEquals(a.getString(R.string.shop_title), c.get().getTitle());
        // This round trip gives the engine a full frame cycle, so an answer sent while the shop is
        // open would be logged by now.
        g.ask("{\"type\":\"getTerminalInformation\"}", "open");
        assertFalse(g.logs.stream().anyMatch(l -> l.startsWith("mall ")));
        ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
        // After the click and the shop's teardown, the mall callback answers an empty object.
        c.pause().stop().destroy();
        assertEquals("{}", g.await("mall "));
        BillingService.reset();
        g.finish();
    }

    @Test
    public void adsAnswerOkOrFailAndRestoreFullScreen() throws Exception {
        Game g = Game.start();
        // say logs the tag, the ok flag and the answer; the ad template sets tag to ok or fail in
        // its two callbacks, so the awaited prefix shows which one ran.
        String say = "function(ok, r){ SAL_log(tag + ' ' + ok + ' ' + JSON.stringify(r)); }";
        // Slots in order: the tag for the return value, the success callback, the failure callback
        // and the ad options string.
        String ad = "var tag = '%s'; SAL_log(tag + 'ret ' + SAL_showADVideo(function(ok, r){ tag = 'ok'; (%s)(ok, r); },"
                + " function(ok, r){ tag = 'fail'; (%s)(ok, r); }, '%s'))";
        // Options that are not JSON fall back to adType 2, empty wIndex and offlineTrend 1; the
        // call returns 0 and the failure callback answers no ad.
        g.js(String.format(ad, "a1", say, say, "not json"));
        assertEquals("0", g.await("a1ret"));
        assertEquals("false {\"result\":false,\"msg\":\"no ad\",\"adType\":\"2\",\"wIndex\":\"\",\"offlineTrend\":\"1\"}", g.await("fail"));

        // Logs are cleared so the next await for fail cannot match the previous answer.
        g.logs.clear();
        // The given options are echoed back in the failure answer.
        g.js(String.format(ad, "a2", say, say, "{\"wIndex\":\"7\",\"adType\":\"1\",\"offlineTrend\":\"0\"}"));
        assertEquals("0", g.await("a2ret"));
        assertEquals("false {\"result\":false,\"msg\":\"no ad\",\"adType\":\"1\",\"wIndex\":\"7\",\"offlineTrend\":\"0\"}", g.await("fail"));

        g.logs.clear();
        Activity a = g.activity();
        // System UI flags are reset so the check below shows the ad flow set them again.
        a.getWindow().getDecorView().setSystemUiVisibility(0);
        // Makes the next ad play, so the call returns 1 and the success callback runs; the missing
        // offlineTrend is answered as 1.
        AdService.playNext();
        g.js(String.format(ad, "a3", say, say, "{\"wIndex\":\"8\",\"adType\":\"1\"}"));
        assertEquals("1", g.await("a3ret"));
        assertEquals("true {\"result\":true,\"msg\":\"\",\"adType\":\"1\",\"wIndex\":\"8\",\"offlineTrend\":\"1\"}", g.await("ok"));
        assertNotEquals(0, a.getWindow().getDecorView().getSystemUiVisibility());
        g.finish();
    }
}
