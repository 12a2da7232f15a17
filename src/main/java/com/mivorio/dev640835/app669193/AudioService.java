package com.mivorio.dev640835.app669193;

/**
 * The playback service that plays a screen's playlist (to be filled by issue 6).
 */
public class AudioService extends android.app.Service { public enum PlaybackState { Stopped, Preparing, Playing, Paused } public android.os.IBinder onBind(android.content.Intent i) { return null; } }
