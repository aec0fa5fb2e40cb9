/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the audio item, the
 * asset folder and the sound type from extras, then streams the track into the public folder for
 * that type. It registers the copy in the media store with flags matching the type and sets it as
 * the system default. Any IOException or RuntimeException along the way replaces the success
 * broadcast with an ERROR one carrying the exception message. Either way, exactly one local
 * broadcast goes out per intent.
 */
package com.mivorio.dev628657.app616871;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the public ringtone, notification or alarm folder and makes it the default
 * sound of that type (RingtoneManager.TYPE_RINGTONE 1, TYPE_NOTIFICATION 2, TYPE_ALARM 4).
 * Reports RINGTONE_SET or ERROR as a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes every extra key and broadcast action, so senders and receivers must use the same
     * fully qualified strings.
     */
    private static final String PREFIX = "com.mivorio.dev628657.app616871.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing AUDIO_ITEM extra leaves item null; the first use of item.uri then throws a
        // NullPointerException, which the catch below turns into an ERROR broadcast.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the success broadcast and is only replaced in the catch block.
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // Any type that is neither notification nor alarm, including unknown values, goes to
            // the ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            File targetFolder = Environment.getExternalStoragePublicDirectory(directory);
            // The mkdirs result is ignored; a folder that can't be made shows up as an IOException
            // when the output file is opened.
            targetFolder.mkdirs();
            // The copy is named after the last path segment of the item's URI, and
            // FileOutputStream overwrites an existing file of that name.
            File target = new File(targetFolder, Uri.parse(item.uri).getLastPathSegment());
            // Asset items are opened from the assets, under the folder extra when it is non-empty
            // (folder "tones" and uri "a.mp3" give "tones/a.mp3"); other items are fetched from
            // their URL. Both streams are closed before the media store is told about the file.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KiB chunks until read returns -1, writing only the bytes actually
                // read.
                for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // The row URI returned by the insert is what RingtoneManager stores as the default for
            // the type.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // String.valueOf keeps the extra non-null when the exception has no message, giving
            // the text "null".
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // A receiver's IntentFilter must list CATEGORY_DEFAULT, or this intent will not match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
