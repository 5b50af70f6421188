package com.engine.openglesengine.media;

import android.media.MediaPlayer;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.base.JSCallback;
import com.engine.openglesengine.tool.FileUtil;

import org.json.JSONObject;

/**
 * One sound, played with MediaPlayer from the resource path or the assets, downloaded first when
 * missing. The end of playback only raises a flag; MyRender polls isFinish and runs the
 * completion callback on the GL thread. A stop is not an end, so it never runs the callback.
 */
public class Audio {
    private volatile MediaPlayer player;
    private JSCallback completeCallback;
    private volatile boolean _finish = false;
    private boolean paused = false;
    private float volume = 1;
    // Raised by every play and stop, so a download that ends after either starts nothing.
    private int playCount = 0;

    public void play(final String path, float volume, final boolean loop) {
        stop();
        _finish = false;
        this.volume = volume;
        final int count = playCount;
        if (FileUtil.getInstance().checkResDownloaded(path)) {
            start(path, loop);
            return;
        }
        GlobalData.downloadRes(new String[]{path}, new JSCallback() {
            @Override
            public void callback(JSONObject data) {
                if (count == playCount && data.optDouble("process") >= 1)
                    start(path, loop);
            }
        }, 1);
    }

    private void start(String path, boolean loop) {
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        // With no error listener, MediaPlayer ends a failed playback through completion too.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (player == mp)
                    _finish = true;
            }
        });
        try {
            mp.setDataSource(FileUtil.getInstance().getMediaPath(path));
            mp.setLooping(loop);
            mp.setVolume(volume, volume);
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            // A sound that cannot be played counts as ended.
            e.printStackTrace();
            stop();
            _finish = true;
        }
    }

    public void setCompleteCallback(JSCallback callback) {
        completeCallback = callback;
    }

    public void stop() {
        playCount++;
        paused = false;
        if (player != null) {
            MediaPlayer mp = player;
            player = null;
            mp.release();
        }
    }

    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
            paused = true;
        }
    }

    public void resume() {
        if (player != null && paused) {
            paused = false;
            player.start();
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (player != null)
            player.setVolume(volume, volume);
    }

    public boolean isFinish() {
        return _finish;
    }

    public void executeCompleteCB() {
        if (completeCallback != null)
            completeCallback.callback(null);
    }
}
