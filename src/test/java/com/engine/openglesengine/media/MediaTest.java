package com.engine.openglesengine.media;

import android.media.MediaFormat;
import android.media.MediaPlayer;

import com.engine.openglesengine.base.GlobalData;
import com.lanvilia.alone.Game;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sounds and a video from a script, played by the host's stand-in for the device's
 * player (AppHost.launch() sets it up).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    private Game game;

    @Before
    public void device() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    // Starts the app with a silent WAV of 0.25 s and a video file in the resource path.
    private void start() throws Exception {
        game = Game.start();
        ByteBuffer wav = ByteBuffer.allocate(2044).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(2036).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(2000);
        while (wav.hasRemaining())
            wav.put((byte) 0x80);
        new File(GlobalData.resPath, "media").mkdirs();
        Files.write(new File(GlobalData.resPath, "media/a.wav").toPath(), wav.array());
        Files.write(new File(GlobalData.resPath, "media/v.mp4").toPath(), new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
    }

    private ShadowMediaPlayer player(int i) {
        return shadowOf(players.get(i));
    }

    private void waitState(int i, State state) throws InterruptedException {
        game.waitFor(() -> players.size() > i && player(i).getState() == state, "player " + i + " " + state);
    }

    /** A sound from the resource path plays to its end, then fn runs once on the engine thread. */
    @Test
    public void soundPlaysToItsEndAndCallsBack() throws Exception {
        start();
        game.js("var a = SALAudio(); SAL_playAudio(a, 'media/a.wav', 1, false, function(){ SAL_log('complete ' + a); });");
        game.await("complete");
        assertEquals(State.PLAYBACK_COMPLETED, player(0).getState());
        assertEquals(DataSource.toDataSource(GlobalData.resPath + "media/a.wav"), player(0).getDataSource());
        game.js("SAL_log('later')");
        game.await("later");
        assertEquals(1, game.logs.stream().filter(l -> l.startsWith("complete")).count());
        game.finish();
    }

    /** A looping sound (given by URL) takes a volume change, pauses, resumes and stops, never completing. */
    @Test
    public void soundPausesResumesStopsAndChangesVolume() throws Exception {
        start();
        game.js("var b = SALAudio(); SAL_playAudio(b, 'http://127.0.0.1/media/a.wav', 0.5, true, function(){ SAL_log('b complete'); });"
                + "SAL_setAudioVolume(b, 0.25);");
        waitState(0, State.STARTED);
        assertEquals(0.25f, player(0).getLeftVolume(), 0);
        game.js("SAL_pauseAudio(b)");
        waitState(0, State.PAUSED);
        game.js("SAL_resumeAudio(b)");
        waitState(0, State.STARTED);
        game.js("SAL_stopAudio(b)");
        waitState(0, State.END);
        game.js("SAL_log('later')");
        game.await("later");
        assertFalse(game.logs.contains("b complete"));
        game.finish();
    }

    /** Destroying a sound's handle stops it; the engine's release stops the others. */
    @Test
    public void destroyAndEngineReleaseStopSounds() throws Exception {
        start();
        game.js("var c = SALAudio(), d = SALAudio(); SAL_playAudio(c, 'media/a.wav', 1, true); SAL_playAudio(d, 'media/a.wav', 1, true);");
        waitState(1, State.STARTED);
        game.js("SAL_destroyElement(c)");
        waitState(0, State.END);
        assertEquals(State.STARTED, player(1).getState());
        GlobalData.exit();
        assertEquals(State.END, player(1).getState());
        game.finish();
    }

    /** A video element plays to its finish: ok, pause and resume through the audio calls, finish. */
    @Test
    public void videoPlaysPausesResumesAndFinishes() throws Exception {
        start();
        game.js("var v = SALVideo(false, function(){ SAL_log('video ok ' + SAL_videoFinish(v)); },"
                + " function(){ SAL_log('video fail'); }, function(){ SAL_log('video finish ' + SAL_videoFinish(v)); });"
                + "SAL_addElement(SAL_setCanvas(0, 0, 1280, 720), v); SAL_playVideo(v, 'media/v.mp4');");
        assertEquals("false", game.await("video ok"));
        game.js("SAL_pauseAudio(v)");
        waitState(0, State.PAUSED);
        game.js("SAL_resumeAudio(v)");
        waitState(0, State.STARTED);
        assertEquals("true", game.await("video finish"));
        assertEquals(State.PLAYBACK_COMPLETED, player(0).getState());
        assertFalse(game.logs.contains("video fail"));
        // Played again, it loads anew.
        game.js("SAL_playVideo(v, 'media/v.mp4');");
        game.waitFor(() -> game.logs.stream().filter(l -> l.startsWith("video ok")).count() == 2, "second play");
        game.finish();
    }

    /** A decoded video (SALVideo(true, ...)) runs its frames through the decoder to the end of the stream, then finishes. */
    @Test
    public void decodedVideoPlaysToItsEnd() throws Exception {
        start();
        DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("clip"), MediaFormat.createVideoFormat("video/avc", 16, 16), new byte[384 * 2]);
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(384, 384, (in, out) -> out.put(in)));
        game.js("var w = SALVideo(true, function(){}, function(){ SAL_log('decoded fail'); }, function(){ SAL_log('decoded finish ' + SAL_videoFinish(w)); });"
                + "SAL_addElement(SAL_setCanvas(0, 0, 1280, 720), w); SAL_playVideo(w, 'media/v.mp4');");
        assertEquals("true", game.await("decoded finish"));
        assertFalse(game.logs.contains("decoded fail"));
        game.finish();
    }

    /** A video that cannot play, decoded (no video track) or played (the device cannot read it), fails and is finished. */
    @Test
    public void videoThatCannotPlayFails() throws Exception {
        start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        game.js("var x = SALVideo(true, function(){}, function(){ SAL_log('decoded fail ' + SAL_videoFinish(x)); });"
                + "var y = SALVideo(false, function(){}, function(){ SAL_log('played fail ' + SAL_videoFinish(y)); });"
                + "var c = SAL_setCanvas(0, 0, 1280, 720); SAL_addElement(c, x); SAL_addElement(c, y);"
                + "SAL_playVideo(x, 'media/v.mp4'); SAL_playVideo(y, 'media/v.mp4');");
        assertEquals("true", game.await("decoded fail"));
        assertEquals("true", game.await("played fail"));
        game.finish();
    }
}
