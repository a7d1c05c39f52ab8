/*
 * Static helpers that build Android font, video performance-point and audio objects, or call one
 * setter on a builder the caller passes in and keeps. The methods share no state. The font helpers
 * chain in order: build a family, wrap it in a fallback builder, then add fallback families and a
 * system fallback name.
 */
package app.handlers;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;

import com.alsazo.cleartok.BackgroundExecutionService;

public abstract class MediaBuilders {

    public static void warmUp() {
        // nada
    }

    public static Typeface.CustomFallbackBuilder newFallbackBuilder(FontFamily base) {
        return new Typeface.CustomFallbackBuilder(base);
    }

    public static FontFamily.Builder newFamilyBuilder(Font primary) {
        return new FontFamily.Builder(primary);
    }

    /**
     * Fixed at 1280 by 720 and 60 frames per second, the same as newPerformancePoint(1280, 720,
     * 60).
     */
    public static MediaCodecInfo.VideoCapabilities.PerformancePoint hdPerformancePoint() {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(
                1280, 720, 60);
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint newPerformancePoint(
            int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    public static void prepare() {
        // nada
    }

    public static void addFallbackFamily(Typeface.CustomFallbackBuilder builder, FontFamily family) {
        builder.addCustomFallback(family);
    }

    public static void applySystemFallback(Typeface.CustomFallbackBuilder builder, String name) {
        builder.setSystemFallback(name);
    }

    public static void applyOffloadedPlayback(AudioTrack.Builder builder, boolean offload) {
        builder.setOffloadedPlayback(offload);
    }

    /**
     * Every call uses the service's single notificationId, so later calls replace the same
     * notification slot and declare the data-sync foreground type.
     */
    public static void promoteToForeground(BackgroundExecutionService service, Notification notification) {
        service.startForeground(BackgroundExecutionService.notificationId, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    public static void shutdown() {
        // nada
    }

}
