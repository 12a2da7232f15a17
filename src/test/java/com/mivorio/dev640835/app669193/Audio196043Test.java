package com.mivorio.dev640835.app669193;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio196043 screen as a user drives it: opened from the launcher with its playback and
 * cache services bound, it lists and plays its own tracks and shows a track's genre.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio196043Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Audio196043 screen;
    private RecyclerView list;

    /** Lets bindService reach this real service instance for that intent, as Android would. */
    private void bind(Intent intent, Class<?> type, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), binder);
    }

    /** Hands the services the screen started to the playback service, then runs the UI thread. */
    private void idle() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (AudioService.class.getName().equals(i.getComponent().getClassName()))
                service.onStartCommand(i, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void openFromLauncher() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        service = Robolectric.setupService(AudioService.class);
        IBinder cache = Robolectric.setupService(AudioCacheService.class).onBind(null);
        String p = "com.mivorio.dev640835.app669193.";
        bind(new Intent(p + "audio.action.START", null, app, AudioService.class), AudioService.class, service.onBind(null));
        bind(new Intent(p + "AudioCache.action.START", null, app, AudioCacheService.class), AudioCacheService.class, cache);
        bind(new Intent(app, AudioCacheService.class), AudioCacheService.class, cache);
        Intent intent = LauncherActivityTest.tap(R.string.Audio196043_activity_title);
        screen = Robolectric.buildActivity(Audio196043.class, intent).setup().get();
        list = screen.findViewById(R.id.recycler);
        idle();
    }

    private TextView text(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    @Test
    public void listsItsTracksAndPlaysATappedOne() {
        assertEquals(screen.getString(R.string.Audio196043_activity_title), screen.getTitle());
        String[] titles = screen.getResources().getStringArray(R.array.Audio196043_track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) list.getLayoutManager().findViewByPosition(i)
                    .findViewById(R.id.row_title)).getText().toString());

        list.getLayoutManager().findViewByPosition(1).performClick();
        idle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(titles[1], service.getCurrentItem().title);
        assertEquals("Audio196043/playlist_669193_640835_196043", service.getPlaylist().id);
    }

    @Test
    public void trackInfoShowsGenreInDialogTwo() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_GENRE, "Chiptune");
        list.getLayoutManager().findViewByPosition(0).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(null, 0, 0);
        screen.trackInfoTask.get();
        idle();

        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("A4 tone", text(info, R.id.title_text).getText().toString());
        assertEquals(screen.getString(R.string.track_info_genre), text(info, R.id.year_heading).getText().toString());
        assertEquals("Chiptune", text(info, R.id.year_text).getText().toString());
        assertEquals("tone_a4.wav", text(info, R.id.description_text).getText().toString());
    }
}
