/*
 * Drives the engine's script storage calls through a running Game and checks both what the script
 * logs and what lands on disk under GlobalData.savePath and GlobalData.resPath. Each test starts
 * the app, queues script text with game.js, and blocks on game.await for a logged prefix.
 * GlobalData.enableSaveThread and GlobalData.savePath are static state shared across tests. The
 * @After hook resets the save-thread switch and wipes the OBB folder, where startCopiesSavesOnce
 * plants its save files. keyResolvesToOneFile does not start the app and calls FileUtil directly.
 */
package com.engine.openglesengine.tool;

import com.engine.openglesengine.base.GlobalData;
import com.lanvilia.alone.Game;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A script's storage, direct and on the save thread; alert, error and save-copy files. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StorageTest {
    /**
     * Template for a storage-info callback: %s becomes the log tag and the callback's arguments
     * are joined with '|', so keys a and b log as "tag a|b" and one await compares the whole key
     * list.
     */
    private static final String LIST = "function(){ SAL_log('%s ' + Array.prototype.join.call(arguments, '|')); }";

    // Back to direct mode, and the app's files go, as the external storage outlives a test.
    @After
    public void clean() throws Exception {
        GlobalData.enableSaveThread = false;
        File obb = RuntimeEnvironment.getApplication().getObbDir();
        if (obb != null && obb.exists())
            try (Stream<Path> files = Files.walk(obb.toPath())) {
                // Reverse order puts every path after its children, so files are deleted before
                // the folders holding them, since File.delete fails on a non-empty folder.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
    }

    /**
     * Decodes the whole file as UTF-8, so the multi-byte value written by the script compares
     * equal as text.
     */
    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Direct mode: two keys saved, read, listed, one removed and read again; clearStorage keeps them. */
    @Test
    public void savesReadsListsAndRemovesKeys() throws Exception {
        Game game = Game.start();
        // Every call goes into one script run, so the log order shows whether a callback ran
        // before its call returned.
        game.js("SAL_setStorage('k1', 'one', function(){ SAL_log('set k1'); });"
                + "SAL_setStorage('dir/k2', 'two \u4e8c');"
                + "SAL_setStorage('', 'x', function(){ SAL_log('empty path'); });"
                + "SAL_log('after set');"
                + "SAL_getStorage('k1', function(d){ SAL_log('get k1 [' + d + ']'); });"
                + "SAL_getStorage('dir/k2', function(d){ SAL_log('get k2 [' + d + ']'); });"
                + "SAL_clearStorage();"
                + "SAL_getStorageInfo(" + String.format(LIST, "info") + ");"
                + "SAL_removeStorage('k1', function(){ SAL_log('removed'); });"
                + "SAL_getStorage('k1', function(d){ SAL_log('k1 again [' + d + ']'); });"
                + "SAL_getStorageInfo(" + String.format(LIST, "keys left") + ");");
        // The last line the script logs is awaited first, so earlier lines from the same run are
        // already present for the contains checks below, which do not wait.
        assertEquals("[]", game.await("k1 again"));
        // In direct mode the set callback runs before SAL_setStorage returns, so its line comes
        // before the next statement's.
        assertTrue(game.logs.indexOf("set k1") < game.logs.indexOf("after set"));
        // In direct mode an empty key still gets its callback; the save-thread test expects the
        // opposite.
        assertTrue(game.logs.contains("empty path"));
        assertEquals("[one]", game.await("get k1"));
        assertEquals("[two \u4e8c]", game.await("get k2"));
        // SAL_clearStorage ran just before, yet both keys are still listed, the nested one with
        // its folder prefix.
        assertEquals("dir/k2|k1", game.await("info"));
        assertTrue(game.logs.contains("removed"));
        assertEquals("dir/k2", game.await("keys left"));
        // The nested key becomes a file in a subfolder of savePath holding the value as UTF-8
        // text.
        assertEquals("two \u4e8c", read(new File(GlobalData.savePath, "dir/k2")));
        // Removing a key deletes its backing file, not just its entry in the listing.
        assertFalse(new File(GlobalData.savePath, "k1").exists());
        game.finish();
    }

    /** Save thread: fn runs after the call returns, once the file holds the last write, in order. */
    @Test
    public void saveThreadCallsBackOnceWritten() throws Exception {
        Game game = Game.start();
        // Turned on after start, so only the calls in this script go through the save thread;
        // clean() turns it off again.
        GlobalData.enableSaveThread = true;
        game.js("SAL_setStorage('', 'x', function(){ SAL_log('empty path'); });"
                + "SAL_setStorage('k', 'v1');"
                + "SAL_setStorage('k', 'v2', function(){ SAL_getStorage('k', function(d){ SAL_log('saved ' + d); }); });"
                + "SAL_log('queued');");
        // The callback of the second write reads back v2, so it fires only once the file holds the
        // last write to k.
        assertEquals("v2", game.await("saved"));
        // queued is logged in the same run as the calls, so saved v2 coming later shows the
        // callback runs after SAL_setStorage has returned.
        assertTrue(game.logs.indexOf("queued") < game.logs.indexOf("saved v2"));
        // On the save thread an empty key gets no callback, unlike direct mode.
        assertFalse(game.logs.contains("empty path"));
        // Each pending save callback has been taken off the shared list after running.
        assertTrue(GlobalData.saveCBList.isEmpty());
        game.finish();
    }

    /** SAL_alert appends to save.txt; an error in a frame goes to one error*.log, never overwritten. */
    @Test
    public void alertAndErrorFiles() throws Exception {
        Game game = Game.start();
        // The frame callback throws on its first two frames and logs on the third, so a logged
        // line shows frames keep running after errors.
        game.js("SAL_alert('first'); SAL_alert('second'); var n = 0;"
                + "SAL_globalUpdate(SAL_setCanvas(0, 0, 10, 10), function(){ n++;"
                + " if (n <= 2) throw new Error('boom ' + n); if (n == 3) SAL_log('after errors'); });");
        game.await("after errors");
        // Both alerts are appended in call order, each ending in a newline.
        assertEquals("first\nsecond\n", read(new File(GlobalData.resPath, "save.txt")));
        File[] errors = new File(GlobalData.resPath).listFiles((d, name) -> name.startsWith("error") && name.endsWith(".log"));
        // Sorted by name so errors[0] is a fixed pick; it must hold the first error and not the
        // second, so a later error is not written into that file.
        Arrays.sort(errors);
        String first = read(errors[0]);
        assertTrue(first, first.contains("Error: boom 1") && !first.contains("boom 2"));
        game.finish();
    }

    /** At start each save_* / auto_save_* gets an _en copy once; an existing copy is kept. */
    @Test
    public void startCopiesSavesOnce() throws Exception {
        // Adds an external storage dir so the OBB folder resolves to a writable path for the
        // planted saves.
        ShadowEnvironment.addExternalDir("sdcard");
        File dir = new File(RuntimeEnvironment.getApplication().getObbDir(), "res/SaveLoad_1");
        dir.mkdirs();
        // Of the four names, save_1 and auto_save_2 match the copy patterns, save_1_en is an
        // existing copy, and other matches neither.
        for (String name : new String[]{"save_1", "save_1_en", "auto_save_2", "other"})
            Files.write(new File(dir, name).toPath(), name.getBytes(StandardCharsets.UTF_8));
        Game game = Game.start();
        // Canonical files make the folders compare equal even if savePath ends in a slash or holds
        // relative segments.
        assertEquals(new File(GlobalData.savePath).getCanonicalFile(), dir.getCanonicalFile());
        // save_1_en existed before start and still holds its own text, so an existing copy is not
        // overwritten from save_1.
        assertEquals("save_1_en", read(new File(dir, "save_1_en")));
        // The new copy holds the source file's bytes.
        assertEquals("auto_save_2", read(new File(dir, "auto_save_2_en")));
        String[] names = dir.list();
        Arrays.sort(names);
        // Exactly five files: save_1_en gets no copy of its own and other gets none.
        assertArrayEquals(new String[]{"auto_save_2", "auto_save_2_en", "other", "save_1", "save_1_en"}, names);
        game.finish();
    }

    /** Keys resolve the same raw or through getFilePath, so set, load and delete meet one file. */
    @Test
    public void keyResolvesToOneFile() {
        // Points saves at the app's private files folder, so FileUtil can be used with no running
        // game.
        GlobalData.savePath = RuntimeEnvironment.getApplication().getFilesDir() + "/saves/";
        FileUtil fu = FileUtil.getInstance();
        // Saved through getFilePath but loaded below by the raw key and by the resolved path, so
        // both forms must reach one file.
        fu.saveFile(fu.getFilePath("a/b"), "x", false, true);
        assertEquals("x", fu.loadFile("a/b"));
        assertEquals("x", fu.loadFile(fu.getFilePath("a/b")));
        // A missing key loads as an empty string, not null.
        assertEquals("", fu.loadFile("none"));
        fu.deleteFile(fu.getFilePath("a/b"), true);
        assertEquals("", fu.loadFile("a/b"));
        // Once the file is deleted, the save folder lists no keys.
        assertArrayEquals(new String[0], fu.getAllFile());
    }
}
