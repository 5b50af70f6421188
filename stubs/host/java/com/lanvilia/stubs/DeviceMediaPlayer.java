package com.lanvilia.stubs;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Stands in for the device's media player, which knows each medium's length: Robolectric's
 * MediaPlayer shadow knows no media by itself. A file that exists plays for its length, read from
 * the file where the JDK can (WAV, AIFF, AU), and for STATED_MILLIS (one second) where it can't
 * (video, mp3, ogg); so does an open file descriptor, whose file exists. A path with no file stays
 * unknown, so the player fails on it as on a device. AppHost.launch() sets it up.
 */
public final class DeviceMediaPlayer {
    public static final int STATED_MILLIS = 1000;
    private static final String DESCRIPTOR = "descriptor ";

    private DeviceMediaPlayer() {
    }

    public static void install() {
        DataSource.setFileDescriptorTransform((fd, offset) -> DESCRIPTOR + fd + " " + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String name = ReflectionHelpers.getField(source, "dataSource");
            if (name == null)
                return null;
            if (name.startsWith(DESCRIPTOR))
                return new MediaInfo(STATED_MILLIS, 0);
            File file = new File(name);
            return file.isFile() ? new MediaInfo(length(file), 0) : null;
        });
    }

    private static int length(File file) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
            if (format.getFrameLength() > 0)
                return (int) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate());
        } catch (Exception e) {
            // Not a format the JDK reads.
        }
        return STATED_MILLIS;
    }
}
