/*
 * Int codes and status Bundle keys; other SDK constants are absent.
 */
package com.tencent.rtmp;

/** Stand-in for Tencent LiteAV's constants: only those the app names. */
public class TXLiveConstants {
    public static final int VIDEO_RESOLUTION_TYPE_360_640 = 0;
    public static final int VIDEO_RESOLUTION_TYPE_720_1280 = 2;
    public static final int VIDEO_RESOLUTION_TYPE_1080_1920 = 30;
    public static final int VIDEO_ANGLE_HOME_RIGHT = 0;
    public static final int VIDEO_ANGLE_HOME_DOWN = 1;
    public static final int ENCODE_VIDEO_SOFTWARE = 0;
    public static final int ENCODE_VIDEO_AUTO = 2;
    public static final int BEAUTY_STYLE_NATURE = 1;
    public static final String NET_STATUS_NET_SPEED = "NET_SPEED";
    public static final String NET_STATUS_SERVER_IP = "SERVER_IP";
}
