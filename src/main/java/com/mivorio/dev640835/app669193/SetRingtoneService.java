/*
 * Handles each intent in turn on the service's worker thread. It reads the track, folder and sound
 * type extras, picks the public folder for that type and streams the track into it. It then
 * registers the copy in the media store, sets it as the system default and sends exactly one
 * broadcast with the default category. Any failure along the way replaces the success broadcast
 * with an error one, including a missing extra that raises a runtime exception.
 */
package com.mivorio.dev640835.app669193;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it (an asset of the given
 * folder, or a file at its address) to the shared folder of that kind of sound, adds it to the
 * media store and makes it the default. Broadcasts RINGTONE_SET, or ERROR with the message.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev640835.app669193.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra the track becomes the ringtone; any type other than alarm or
        // notification is stored in the ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // Keeps only the last path segment of the track's address, so a file of that name
            // already in the folder is overwritten.
            File file = new File(dir, new File(item.uri).getName());
            try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                    : new URL(item.uri).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
            // The streams are closed by this point, so the media store entry is added only after
            // the copy is fully written.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // Replacing result means only the error is broadcast; a null exception message is sent
            // as the text "null".
            result = new Intent(PREFIX + "ERROR").putExtra("com.mivorio.dev640835.app669193.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }
}
