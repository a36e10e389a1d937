package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.ugc.TXRecordCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

/**
 * Stand-in for Tencent LiteAV's RTMP pusher (camera, encoder and RTMP push are native code that
 * runs only on Android devices). It keeps the pusher's state (preview, pushing, paused, muted,
 * camera, flash, config) and reports on the main thread the events the app waits for: 1002 (push
 * began) on start, 1008 (video encoder started) on start and when the config changes while
 * pushing, -1313 (invalid address) for an address that is not rtmp://, and the net status every
 * 2 s while pushing. A local recording writes a placeholder file at the given path and completes
 * when the push stops.
 */
public class TXLivePusher {
    public static final int PUSH_EVT_PUSH_BEGIN = 1002;
    public static final int PUSH_EVT_START_VIDEO_ENCODER = 1008;
    public static final int PUSH_ERR_INVALID_ADDRESS = -1313;

    /** The SDK licence: the app sets none, and this stand-in takes none. */
    private static final String LICENCE = null;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TXBeautyManager beautyManager = new TXBeautyManager();
    private TXLivePushConfig config = new TXLivePushConfig();
    private ITXLivePushListener listener;
    private TXRecordCommon.ITXVideoRecordListener recordListener;
    private TXCloudVideoView preview;
    private String url;
    private boolean pushing, paused, muted, flashOn, frontCamera = true;
    private String recordPath;
    private long recordStart;
    private final Runnable netStatus = new Runnable() {
        @Override
        public void run() {
            if (!pushing || listener == null) return;
            Bundle bundle = new Bundle();
            // NET_SPEED here is the configured bitrate (the maximum when auto-adjusting, 0 while
            // paused), not a rate measured on the network as the SDK reports.
            bundle.putInt(TXLiveConstants.NET_STATUS_NET_SPEED, paused ? 0 : config.autoAdjustBitrate ? config.maxVideoBitrate : config.videoBitrate);
            bundle.putString(TXLiveConstants.NET_STATUS_SERVER_IP, URI.create(url).getHost());
            listener.onNetStatus(bundle);
            handler.postDelayed(this, 2000);
        }
    };

    /**
     * Keeps no Context, since nothing here opens a camera or microphone as the SDK's pusher does.
     */
    public TXLivePusher(Context context) { }

    public void setConfig(TXLivePushConfig config) {
        this.config = config;
        frontCamera = config.frontCamera;
        if (pushing) event(PUSH_EVT_START_VIDEO_ENCODER);
    }

    public TXLivePushConfig getConfig() { return config; }

    public void setPushListener(ITXLivePushListener listener) { this.listener = listener; }

    public void setVideoRecordListener(TXRecordCommon.ITXVideoRecordListener listener) { recordListener = listener; }

    public TXBeautyManager getBeautyManager() { return beautyManager; }

    public void startCameraPreview(TXCloudVideoView view) { preview = view; }

    /**
     * clearLastFrame is ignored; the view is only forgotten.
     */
    public void stopCameraPreview(boolean clearLastFrame) { preview = null; }

    /**
     * The SDK checks its licence before it pushes. The app sets none, so the push is refused with -5
     * (no licence), as the SDK does.
     */
    public int startPusher(String url) {
        if (LICENCE == null) return -5;
        if (pushing) return -1;
        this.url = url;
        pushing = true;
        paused = false;
        if (!url.startsWith("rtmp://")) {
            event(PUSH_ERR_INVALID_ADDRESS);
            return 0;
        }
        event(PUSH_EVT_PUSH_BEGIN);
        event(PUSH_EVT_START_VIDEO_ENCODER);
        handler.postDelayed(netStatus, 2000);
        return 0;
    }

    public void stopPusher() {
        if (!pushing) return;
        pushing = false;
        paused = false;
        handler.removeCallbacks(netStatus);
        if (recordPath != null) finishRecord();
    }

    public void pausePusher() { if (pushing) paused = true; }

    public void resumePusher() { paused = false; }

    public boolean isPushing() { return pushing; }

    public boolean isPaused() { return paused; }

    public boolean isMuted() { return muted; }

    /**
     * Only stores the flag; no audio is captured here to silence.
     */
    public void setMute(boolean mute) { muted = mute; }

    /** The front camera has no flash. */
    public boolean turnOnFlashLight(boolean enable) {
        flashOn = enable && !frontCamera;
        return flashOn == enable;
    }

    public boolean isFlashOn() { return flashOn; }

    public void switchCamera() {
        frontCamera = !frontCamera;
        if (frontCamera) flashOn = false;
    }

    public boolean isFrontCamera() { return frontCamera; }

    /** 0 when recording starts, -1 while not pushing or already recording. */
    public int startRecord(String videoPath) {
        if (!pushing || recordPath != null) return -1;
        recordPath = videoPath;
        recordStart = SystemClock.elapsedRealtime();
        return 0;
    }

    private void finishRecord() {
        final TXRecordCommon.TXRecordResult result = new TXRecordCommon.TXRecordResult();
        result.videoPath = recordPath;
        // The cover is a text placeholder named after the video (a.mp4 gives a.jpg), not an image
        // taken from the stream as the SDK makes.
        result.coverPath = recordPath.replaceAll("\\.mp4$", "") + ".jpg";
        final long duration = SystemClock.elapsedRealtime() - recordStart;
        recordPath = null;
        try {
            File video = new File(result.videoPath);
            video.getParentFile().mkdirs();
            write(video, "stand-in recording of " + url);
            write(new File(result.coverPath), "cover");
            result.retCode = TXRecordCommon.RECORD_RESULT_OK;
        } catch (IOException e) {
            result.retCode = -1;
            result.descMsg = e.toString();
        }
        final TXRecordCommon.ITXVideoRecordListener target = recordListener;
        if (target == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Progress comes once, with the whole duration, just before completion, whereas
                // the SDK reports it while recording.
                target.onRecordProgress(duration);
                target.onRecordComplete(result);
            }
        });
    }

    private static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private void event(final int code) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onPushEvent(code, new Bundle());
            }
        });
    }
}
