/*
 * Starts the app through Game as the launcher does, then checks that main.js ran, the save folder
 * exists and a per-frame callback keeps being called.
 */
package com.lanvilia.alone;

import com.engine.openglesengine.base.GlobalData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /** The launcher makes the folders, runs main.js on the engine thread, starts it, and frames follow. */
    @Test
    public void launcherRunsTheGameScriptAndFrames() throws Exception {
        Game game = Game.start();
        // main.js logs started with the screen size, 1280x720 here.
        assertEquals("1280x720", game.await("started"));
        assertTrue(new File(GlobalData.savePath).isDirectory());
        // frames is a script global, so the count lasts across frame calls; the log fires once, on
        // the third frame.
        game.js("SAL_globalUpdate(0, function(){ frames = (typeof frames == 'number' ? frames : 0) + 1;"
                + " if (frames == 3) SAL_log('frames ' + frames); });");
        assertEquals("3", game.await("frames"));
        game.finish();
    }
}
