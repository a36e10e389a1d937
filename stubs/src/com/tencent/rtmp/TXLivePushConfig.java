/*
 * The empty setters below drop their values, while the SDK's config keeps them for the pusher.
 */
package com.tencent.rtmp;

import android.graphics.Bitmap;

/** Stand-in for Tencent LiteAV's push settings: setters only, read by the stand-in pusher. */
public class TXLivePushConfig {
    public int videoResolution = TXLiveConstants.VIDEO_RESOLUTION_TYPE_360_640;
    public int videoFps = 20;
    public int homeOrientation = TXLiveConstants.VIDEO_ANGLE_HOME_DOWN;
    public boolean autoAdjustBitrate;
    public int minVideoBitrate = 300;
    public int maxVideoBitrate = 1500;
    public int videoBitrate = 1200;
    public int volumeType = 1;
    public int hardwareAcceleration = TXLiveConstants.ENCODE_VIDEO_AUTO;
    public boolean touchFocus = true;
    public boolean frontCamera = true;
    public Bitmap pauseImg;

    public void setVideoResolution(int resolution) { videoResolution = resolution; }
    public void setVideoFPS(int fps) { videoFps = fps; }
    public void setHomeOrientation(int orientation) { homeOrientation = orientation; }
    public void setAutoAdjustBitrate(boolean enable) { autoAdjustBitrate = enable; }
    public void setMinVideoBitrate(int kbps) { minVideoBitrate = kbps; }
    public void setMaxVideoBitrate(int kbps) { maxVideoBitrate = kbps; }
    public void setVideoBitrate(int kbps) { videoBitrate = kbps; }
    public void setVideoEncodeGop(int seconds) { }
    public void setAudioSampleRate(int rate) { }
    public void setAudioChannels(int channels) { }
    public void enableAEC(boolean enable) { }
    public void enableAGC(boolean enable) { }
    public void enableANS(boolean enable) { }
    public void setVolumeType(int type) { volumeType = type; }
    public void setHardwareAcceleration(int mode) { hardwareAcceleration = mode; }
    public void enableVideoHardEncoderMainProfile(boolean enable) { }
    public void setTouchFocus(boolean touch) { touchFocus = touch; }
    public void setEnableZoom(boolean enable) { }
    public void setPauseImg(Bitmap bitmap) { pauseImg = bitmap; }
    public void setPauseImg(int time, int fps) { }
    public void setFrontCamera(boolean front) { frontCamera = front; }
}
