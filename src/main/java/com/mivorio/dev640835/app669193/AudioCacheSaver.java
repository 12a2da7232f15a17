/*
 * Runs each request on IntentService's worker thread, one at a time. It reads the target file name
 * and the parcelled cache, and serializes only the cache's items field into a private app file. It
 * then reports the outcome in a broadcast whose action ends in SAVED or ERROR.
 */
package com.mivorio.dev640835.app669193;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the audio cache it is started with (extra AUDIO_CACHE) to the named file of the app's
 * files folder (extra FILENAME), and broadcasts SAVED, or ERROR, with that file name.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev640835.app669193.extra.AUDIO_CACHE";
    static final String EXTRA_FILENAME = "com.mivorio.dev640835.app669193.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String result = "SAVED";
        // MODE_PRIVATE replaces any earlier file of that name. Try-with-resources closes the
        // stream even when writeObject throws.
        try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE))) {
            out.writeObject(cache.items);
        } catch (IOException e) {
            result = "ERROR";
        }
        // Sent on success and failure alike. The file name comes back as an extra so a listener
        // can tell which save finished.
        sendBroadcast(new Intent("com.mivorio.dev640835.app669193.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, fileName));
    }
}
