/*
 * Plays a video file as a drawable scene object in one of two modes chosen at construction. In
 * player mode, a MediaPlayer renders into a SurfaceTexture bound to an external OpenGL texture. In
 * decoder mode, a MediaCodec decoder's raw output frames are split into Y, U and V planes for
 * TextureUtil to upload. play() records the path and starts a download if needed, and each
 * update() runs loadVideo, which opens the stream once the download flag is set. draw() then shows
 * frames, and in decoder mode it also pumps the codec and paces output against wall-clock time.
 * Completion, looping and failure reach the script through successCallback, failCallback and the
 * finish callback, and destroy releases codec, player, surfaces and textures.
 */
package com.engine.openglesengine.media;

import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.view.Surface;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.base.JSCallback;
import com.engine.openglesengine.base.TextureInfo;
import com.engine.openglesengine.data.BaseInfo;
import com.engine.openglesengine.display.BaseObject;
import com.engine.openglesengine.tool.FileUtil;
import com.engine.openglesengine.tool.TextureUtil;
import com.engine.openglesengine.tool.ToolsUtil;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.json.JSONObject;

/**
 * Listener and download callbacks set the flags resDownloaded, resLoaded, needShow and
 * frameAvailable, and update() and draw() test those flags before doing any work.
 */
public class Video extends BaseObject {
    
    private boolean resDownloaded = false;
    private boolean resLoaded = false;
    private String path;
    
    /**
     * Starts true, so checkFinish reports finished before any play; play clears it, and
     * completion, failure, end of stream and releaseMediaCodec set it again.
     */
    private boolean _finish = true;
    /**
     * In player mode the SurfaceTexture listener sets this when a frame arrives; in decoder mode
     * loadMediaCodec sets it once so draw can run the decode loop.
     */
    private boolean frameAvailable = false;
    private boolean needShow = false;
    private boolean loop = false;
    private boolean isPaused = false;
    
    private int externalTextureId;
    /**
     * Y, U and V plane textures, created only in decoder mode.
     */
    private int[] textureYUV;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private FileInputStream fis;
    private FloatBuffer _vertexBuffer;
    private FloatBuffer _coordinateBuffer;
    
    // Player
    private MediaPlayer videoPlayer;
    
    // Codec
    private MediaExtractor videoExtractor;
    private MediaCodec decoder;
    private ByteBuffer[] decoderInputBuffers;
    private ByteBuffer[] decoderOutputBuffers;
    private MediaCodec.BufferInfo info;
    private int trackNum = -1;
    private int videoWidth;
    private int videoHeight;
    /**
     * Buffer layout size from stride and slice height, rounded up to a multiple of 16; it sizes
     * the plane arrays.
     */
    private int decodeWidth;
    private int decodeHeight;
    /**
     * Wall-clock milliseconds at decode start or at the last loop, compared with each frame's
     * presentation time.
     */
    private long videoStart;
    private int decodeStatus; // 0-finish 1-ready 2-decoding
    /**
     * Output buffer held after its bytes are copied, released once its presentation time passes;
     * -1 means none is held.
     */
    private int decodeOutBufferIndex;
    /**
     * Copy of the last decoded frame, reallocated only when the output size changes; it stays null
     * until the first frame, and draw skips drawing until then.
     */
    private byte[] frameData;
    private byte[] dataY;
    private byte[] dataU;
    private byte[] dataV;
    
    private boolean decoderMode;
    private JSCallback finishCallBack;
    
    public Video(boolean codec) {
        super();
        // 32 bytes hold 8 floats: an x,y pair for each of the four quad corners.
        _vertexBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        _coordinateBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // One u,v pair per corner; the position is reset so drawing reads from the first float.
        _coordinateBuffer.put(new float[] {0, 0, 1, 0, 0, 1, 1, 1});
        _coordinateBuffer.position(0);
        // Created in both modes because the SurfaceTexture and Surface are always built, though
        // only player mode draws from this texture.
        externalTextureId = TextureUtil.getInstance().createVideoTexture();
        surfaceTexture = new SurfaceTexture(externalTextureId);
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener(){
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                frameAvailable = true;
            }
        });
        surface = new Surface(surfaceTexture);
        decoderMode = codec;
        if (! codec)
            initMediaPlayer();
    }
    
    private void initMediaPlayer() {
        System.out.println("sal video init");
        videoPlayer = new MediaPlayer();
        videoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        videoPlayer.setSurface(surface);
        videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                System.out.println("sal video trigger prepared");
                // Once prepared, the quad takes the video's size, playback starts, and the draw
                // guards open; forceRefreshVertex makes the next update rebuild the vertices for
                // the new size.
                width = mediaPlayer.getVideoWidth();
                height = mediaPlayer.getVideoHeight();
                mediaPlayer.start();
                needShow = true;
                resLoaded = true;
                successCallback();
                forceRefreshVertex();
            }
        });
        videoPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener(){
            @Override
            public void onSeekComplete(MediaPlayer mediaPlayer) {
                System.out.println("sal video trigger seek");
                mediaPlayer.start();
                needShow = true;
            }
        });
        videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                System.out.println("sal video trigger complete");
                if (loop) {
                    // Looping restarts through a seek, and onSeekComplete starts playback again.
                    mediaPlayer.seekTo(0);
                } else {
                    // A finished, non-looping video is hidden, its stream closed, and the finish
                    // callback run.
                    needShow = false;
                    frameAvailable = false;
                    _finish = true;
                    closeStream();
                    finishCB();
                }
            }
        });
        videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                System.out.println("sal video error(what, extra): ("+what+","+extra+")");
                fail();
                // Returning false lets MediaPlayer go on to call the completion listener after
                // fail() has run.
                return false;
            }
        });
    }
    
    private void loadMediaPlayer() {
        System.out.println("sal video load res");
        try {
            fis = FileUtil.getInstance().getMediaStream(path);
            // reset returns a reused player to the idle state, so setDataSource works on a second
            // play.
            videoPlayer.reset();
            videoPlayer.setLooping(loop);
            videoPlayer.setDataSource(fis.getFD());
            // prepare blocks; any exception on the way lands in fail().
            videoPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            fail();
        }
    }
    
    private void loadMediaCodec() {
        // The decoder is only built if the extractor found a video track.
        if (! initExtractor() || ! initDecoder()) {
            fail();
            return;
        }
        
        textureYUV = new int[3];
        textureYUV[0] = TextureUtil.getInstance().createTexture();
        textureYUV[1] = TextureUtil.getInstance().createTexture();
        textureYUV[2] = TextureUtil.getInstance().createTexture();
        
        // Both flags are set here because decoder frames come from draw's own codec calls, not
        // from the SurfaceTexture listener.
        needShow = true;
        frameAvailable = true;
        
        // These arrays serve the index-based buffer API: indices returned by dequeueInputBuffer
        // and dequeueOutputBuffer select entries in them.
        decoderInputBuffers = decoder.getInputBuffers();
        decoderOutputBuffers = decoder.getOutputBuffers();
        info = new MediaCodec.BufferInfo();
        videoStart = System.currentTimeMillis();
        decodeStatus = GlobalData.VIDEO_DECODE_STATUS_NORMAL;
        decodeOutBufferIndex = -1;
        
        // The quad is sized from the track format, not from the rounded decode size.
        width = videoWidth;
        height = videoHeight;
        forceRefreshVertex();
    }
    
    private boolean initExtractor() {
        videoExtractor = new MediaExtractor();
        try {
            fis = FileUtil.getInstance().getMediaStream(path);
            videoExtractor.setDataSource(fis.getFD());
        } catch (Exception e) {
            return false;
        }
        // Selects the first track whose MIME type starts with "video/"; if there is none, trackNum
        // stays -1 and loading fails.
        for (int i = 0; i < videoExtractor.getTrackCount(); i++) {
            MediaFormat mediaFormat = videoExtractor.getTrackFormat(i);
            if (mediaFormat.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                trackNum = i;
                break;
            }
        }
        if (trackNum == -1)
            return false;
        videoExtractor.selectTrack(trackNum);
        return true;
    }
    
    private boolean initDecoder() {
        MediaFormat mediaFormat = videoExtractor.getTrackFormat(trackNum);
        String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
        videoWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
        videoHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
        try {
            // A creation error only prints; the null check below turns it into a false result.
            decoder = MediaCodec.createDecoderByType(mime);
        } catch (Exception e) {
            System.out.println("not support mime!");
        }
        if (decoder == null)
            return false;
        // No output surface is given, so output buffers carry raw frame bytes that
        // checkDecoderBufferUpdate copies out.
        decoder.configure(mediaFormat, null, null, 0);
        MediaFormat decoderMediaFormat = decoder.getOutputFormat();
        try {
            // Either key missing throws, and both sizes fall back through the zero check to the
            // track size.
            decodeWidth = decoderMediaFormat.getInteger(GlobalData.VIDEO_FORMAT_KEY_STRIDE);
            decodeHeight = decoderMediaFormat.getInteger(GlobalData.VIDEO_FORMAT_KEY_SLICE_HEIGHT);
        } catch (Exception e) {
            decodeWidth = 0;
            decodeHeight = 0;
        }
        if (decodeWidth == 0 || decodeHeight == 0) {
            decodeWidth = videoWidth;
            decodeHeight = videoHeight;
        }
        // Rounds each dimension up to a multiple of 16, e.g. 1080 becomes (1080+15)/16*16 = 1088,
        // 854 becomes 864 and 1920 stays 1920.
        decodeWidth = (decodeWidth+15)/16*16;
        decodeHeight = (decodeHeight+15)/16*16;
        // Full-size Y plane and quarter-size U and V planes; e.g. 1920×1088 gives 2,088,960 bytes
        // for Y and 522,240 each for U and V.
        dataY = new byte[decodeWidth*decodeHeight];
        dataU = new byte[decodeWidth/2*decodeHeight/2];
        dataV = new byte[decodeWidth/2*decodeHeight/2];
        decoder.start();
        return true;
    }
    
    private void releaseMediaPlayer() {
        if (videoPlayer == null)
            return;
        // The field is nulled so a second release returns early.
        videoPlayer.stop();
        videoPlayer.release();
        videoPlayer = null;
    }
    
    private void releaseMediaCodec() {
        // Setting _finish first makes updateMediaCodec return before touching the released
        // decoder.
        _finish = true;
        if (decoder != null) {
            decoder.stop();
            decoder.release();
            decoder = null;
        }
        if (videoExtractor != null) {
            videoExtractor.release();
            videoExtractor = null;
        }
    }
    
    /**
     * Close errors are ignored, and nulling the field makes repeated calls do nothing.
     */
    private void closeStream() {
        if (fis != null) {
            try {
                fis.close();
            } catch (Exception e) {
            }
            fis = null;
        }
    }
    
    // The video can't play: it is finished, its stream closed, and the script told.
    private void fail() {
        _finish = true;
        closeStream();
        failCallback();
    }
    
    private void finishCB() {
        if (finishCallBack != null)
            finishCallBack.callback(null);
    }
    
    private void loadVideo() {
        // Runs every update; loads once per play, only after the download finished. resLoaded is
        // set first so a failed load is not retried every frame.
        if (! resDownloaded || resLoaded)
            return;
        resLoaded = true;
        closeStream();
        if (decoderMode)
            loadMediaCodec();
        else
            loadMediaPlayer();
    }
    
    private void updateMediaCodec() {
        // After end of stream or release, draw keeps showing the last planes but decodes nothing.
        if (_finish || decodeStatus == GlobalData.VIDEO_DECODE_STATUS_FINISH)
            return;
        // WAIT means a frame was copied and its buffer is still held. E.g. presentationTimeUs
        // 2,500,000 is 2500 ms; if only 2400 ms have passed since videoStart, the call returns and
        // the previous planes stay on screen.
        if (decodeStatus == GlobalData.VIDEO_DECODE_STATUS_WAIT) {
            if (info.presentationTimeUs != 0) { // wait until the frame's presentation time is reached
                if ((info.presentationTimeUs / 1000) > (System.currentTimeMillis() - videoStart))
                    return;
            }
            if (decodeOutBufferIndex >= 0) {
                // The buffer is released without rendering, which hands it back to the codec for
                // reuse.
                decoder.releaseOutputBuffer(decodeOutBufferIndex, false);
                decodeStatus = GlobalData.VIDEO_DECODE_STATUS_NORMAL;
            }
        }
        // Each draw feeds at most one input sample and dequeues at most one output buffer.
        readDecoderBuffer();
        checkDecoderBufferUpdate();
    }
    
    /**
     * Reads the bytes after the Y plane as alternating U and V values, so dataYUV must hold at
     * least 1.5 × decodeWidth × decodeHeight bytes, or the copy throws.
     */
    private void parseYUVData(byte[] dataYUV) {
        System.arraycopy(dataYUV, 0, dataY, 0, dataY.length);
        for (int i=0; i<decodeWidth*decodeHeight/4; i++) {
            dataU[i] = dataYUV[dataY.length+2*i];
            dataV[i] = dataYUV[dataY.length+2*i+1];
        }
    }
    
    private void readDecoderBuffer() {
        // Waits up to 10 ms for a free input buffer.
        int inputIndex = decoder.dequeueInputBuffer(10000);
        if (inputIndex < 0) // no input buffer available
            return;
        ByteBuffer inputBuffer = decoderInputBuffers[inputIndex];
        int readCount = videoExtractor.readSampleData(inputBuffer, 0);
        
        // A queued empty buffer flagged end-of-stream tells the codec there is no more input.
        if (readCount < 0) { // no more samples: signal end of stream
            decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        } else {
            long videoTime = videoExtractor.getSampleTime();
            decoder.queueInputBuffer(inputIndex, 0, readCount, videoTime, 0);
            // Moves the extractor to the next sample of the selected track.
            videoExtractor.advance();
        }
    }
    
    private void checkDecoderBufferUpdate() {
        // The status is reset on every call and becomes WAIT only when a frame is copied below.
        decodeStatus = GlobalData.VIDEO_DECODE_STATUS_NORMAL;
        // Waits up to 10 ms; negative results are the information codes handled in the cases
        // below.
        decodeOutBufferIndex = decoder.dequeueOutputBuffer(info, 10000);
        switch (decodeOutBufferIndex) {
        case MediaCodec.INFO_TRY_AGAIN_LATER:
            break;
        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
            break;
        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
            // The old array no longer matches the codec's buffers, so indices must be looked up in
            // the new one.
            decoderOutputBuffers = decoder.getOutputBuffers();
            break;
        default:
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                break; // 解码完成
            ByteBuffer outputBuffer = decoderOutputBuffers[decodeOutBufferIndex];
            // Reallocates only when the output size changes.
            if (frameData == null || frameData.length != info.size)
                frameData = new byte[info.size];
            outputBuffer.position(info.offset);
            // Copies exactly info.size bytes, starting at info.offset.
            outputBuffer.get(frameData);
            outputBuffer.rewind();
            
            parseYUVData(frameData);
            
            // The buffer is not released here; updateMediaCodec releases it once its presentation
            // time is due.
            decodeStatus = GlobalData.VIDEO_DECODE_STATUS_WAIT;
        }
        // When looping, the extractor seeks to the sync frame nearest the start, flush drops
        // queued buffers, and a fresh BufferInfo has presentationTimeUs 0, so the next wait check
        // is skipped.
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            if (loop) {
                videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                videoStart = System.currentTimeMillis(); // reset time reference
                decoder.flush(); // reset codec
                info = new MediaCodec.BufferInfo();
                decodeOutBufferIndex = -1;
                decodeStatus = GlobalData.VIDEO_DECODE_STATUS_NORMAL;
            } else {
                // FINISH stops further decoding; frameData is kept, so the last frame stays on
                // screen.
                decodeStatus = GlobalData.VIDEO_DECODE_STATUS_FINISH;
                _finish = true;
                finishCB();
            }
        }
    }
    
    /**
     * True before any play and after completion, failure or release.
     */
    public boolean checkFinish() {
        return _finish;
    }

    /**
     * An anchor shifts the quad by a fraction of its scaled size; e.g. width 200, zoomX 1.5 and
     * anchorX 0.5 move x left by 150 and give bounds x to x+300. A parent viewport's size replaces
     * the game size as the reference area.
     */
    private void updateVertex() {
        BaseInfo info = getBaseInfo();
        int parentWidth = GlobalData.gameWidth;
        int parentHeight = GlobalData.gameHeight;
        float x = info.x;
        float y = info.y;
        float zoomX = info.zoomX;
        float zoomY = info.zoomY;
        TextureInfo viewport = null;
        if (parent != null) {
            viewport = parent.getViewportInfo();
        }
        if (_anchorX != 0.0f || _anchorY != 0.0f) {
            x = x - width*_anchorX*zoomX;
            y = y - height*_anchorY*zoomY;
        }
        
        // left, right, top, bottom
        float[] bounds = new float[4];
        bounds[0] = x;
        bounds[1] = x + width*zoomX;
        bounds[2] = y;
        bounds[3] = y + height*zoomY;
        
        if (viewport != null) {
            parentWidth = viewport.width;
            parentHeight = viewport.height;
        }
        ToolsUtil.getInstance().setCoordinateArray(_vertexBuffer, 0, bounds, parentWidth, parentHeight);
        _vertexBuffer.position(0);
        // Cleared so update() rebuilds the vertices only after a new refresh request.
        _needRefreshVertex = false;
    }

    // public
    public void play (String video, boolean isLoop) {
        // A decoder from an earlier play is released before loadVideo makes a new one.
        if (decoderMode)
            releaseMediaCodec();
        path = video;
        loop = isLoop;
        _finish = false;
        // Clearing resLoaded lets the next update's loadVideo load the new path.
        resLoaded = false;
        // If the file is missing, the download callback only sets the flag, and loading then
        // happens on a later update.
        resDownloaded = FileUtil.getInstance().checkResDownloaded(video);
        if (! resDownloaded) {
            GlobalData.downloadRes(new String[]{video}, new JSCallback(){
                @Override
                public void callback(JSONObject jsonObject) {
                    resDownloaded = true;
                }
            }, 1);
        }
    }
    
    public void setFinishCallBack(JSCallback callback) {
        finishCallBack = callback;
    }
    
    public void pause() {
        // needShow stays false until the video is ready, so early calls do nothing; pause and
        // resume have no effect in decoder mode.
        if (! needShow || isPaused)
            return;
        if (! decoderMode) {
            videoPlayer.pause();
            isPaused = true;
        }
    }
    
    public void resume() {
        if (! needShow || ! isPaused)
            return;
        if (! decoderMode) {
            videoPlayer.start();
            isPaused = false;
        }
    }

    @Override
    public void update() {
        // loadVideo runs before the visibility guard, so loading proceeds even while the video is
        // hidden.
        loadVideo();
        if (! resLoaded || ! isVisible() || ! needShow || ! frameAvailable)
            return;
        super.update();
        if (_needRefreshVertex)
            updateVertex();
    }

    @Override
    public void draw() {
        if (! resLoaded || ! isVisible() || ! needShow || ! frameAvailable)
            return;
        // Decoding advances only when draw passes its guards, so a hidden video decodes nothing.
        if (decoderMode) {
            updateMediaCodec();
            if (frameData != null) {
                // The last copied planes are uploaded on every draw, sized by videoWidth and
                // videoHeight rather than the rounded decode size.
                TextureUtil.getInstance().drawVideoYUV(textureYUV, _vertexBuffer, _coordinateBuffer, opacity, dataY, dataU, dataV, videoWidth, videoHeight);
            }
        } else {
            // updateTexImage latches the newest player frame into the external texture before
            // drawing.
            surfaceTexture.updateTexImage();
            TextureUtil.getInstance().drawVideo(externalTextureId, _vertexBuffer, _coordinateBuffer, opacity);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Releases only the backend of the current mode, then the stream, surfaces and textures.
        if (decoderMode) {
            releaseMediaCodec();
        } else {
            releaseMediaPlayer();
        }
        closeStream();
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (externalTextureId >= 0) {
            TextureUtil.getInstance().deleteTexture(externalTextureId);
        }
        if (textureYUV != null) {
            for (int id : textureYUV)
                TextureUtil.getInstance().deleteTexture(id);
        }
        // Clearing the callback means no finish notification reaches the script after destroy.
        finishCallBack = null;
        isPaused = false;
    }

}
