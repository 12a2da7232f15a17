/*
 * Runs on the IntentService worker thread and handles one intent at a time. It turns the saved
 * HashMap into an AudioCacheMap and reports the outcome by broadcast.
 */
package com.mivorio.dev640835.app669193;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the audio cache from the named file of the app's files folder (extra FILENAME) and
 * broadcasts LOADED with the file name and the cache (extra AUDIO_CACHE), or ERROR with the file
 * name. A missing file loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        AudioCacheMap cache;
        // The try-with-resources block closes the stream on every path. When the file does not
        // exist, openFileInput throws FileNotFoundException, which becomes an empty cache.
        try (ObjectInputStream in = new ObjectInputStream(openFileInput(fileName))) {
            cache = new AudioCacheMap((HashMap<String, CacheItem>) in.readObject());
        } catch (FileNotFoundException e) {
            cache = new AudioCacheMap();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            // A file that cannot be read or deserialized, or that holds an object other than a
            // HashMap, leaves cache null.
            cache = null;
        }
        // The action suffix follows cache, so an ERROR broadcast carries a null AUDIO_CACHE extra.
        sendBroadcast(new Intent("com.mivorio.dev640835.app669193.AudioCacheLoader.broadcast." + (cache != null ? "LOADED" : "ERROR"))
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName)
                .putExtra(AudioCacheSaver.EXTRA_AUDIO_CACHE, cache));
    }
}
