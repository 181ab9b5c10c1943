/*
 * Shows a list of alarm sounds, made of a built-in default plus MP3 files from the external media
 * store. A tapped entry is previewed through the bound AlarmService, and the last tapped entry
 * goes back to the caller. The list is loaded on the AppSession executor behind a progress dialog,
 * and taps arrive as messages with what 100 on the page's handler. The music passed in is updated
 * in place on each tap and returned as the "music" extra with RESULT_OK when the user leaves by
 * back.
 */
package com.yy.bluetooth.le.wakeuplight;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.yy.bluetooth.le.wakeuplight.a.MusicAdapter;
import com.yy.bluetooth.le.wakeuplight.common.AppSession;
import com.yy.bluetooth.le.wakeuplight.util.LogUtils;
import com.yy.bluetooth.le.wakeuplight.util.Utils;
import com.yy.bluetooth.le.wakeuplight.model.Music;
import com.yy.bluetooth.le.wakeuplight.service.AlarmService;
import com.yy.bluetooth.le.wakeuplight.service.IAlarmService;

import java.util.ArrayList;

public class PageChooseMusic extends BaseActivity {

    private static final String TAG = PageChooseMusic.class.getSimpleName();

    private View backButton;
    private ListView musicList;

    private ArrayList<Music> musics;
    private MusicAdapter musicAdapter;

    private Handler handler;

    private IAlarmService alarmService;
    private Music selectedMusic;
    private LoadMusicTask loadTask;
    /**
     * Preview volume from the caller's extras; a missing value and 0 both become 100.
     */
    private int volume;

    /**
     * True once the service proxy exists; previews and the stop in onPause are skipped until then.
     */
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            try {
                alarmService = IAlarmService.Stub.asInterface(service);
                serviceBound = true;
            } catch (Exception e) {
                LogUtils.logError(TAG, e.toString(), e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Utils.reportAction(1, "choose_music", "");
        setContentView(R.layout.page_choose_music);

        backButton = findViewById(R.id.page_choose_music_back);
        musicList = (ListView) findViewById(R.id.page_choose_music_list);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onBackPressed();
            }
        });

        Bundle bundle = getIntent().getExtras();
        // The caller must supply extras with a "music" entry; its path marks the playing row from
        // the start.
        selectedMusic = (Music) bundle.getSerializable("music");
        volume = bundle.getInt("volume", 100);
        if (volume == 0) {
            volume = 100;
        }

        musics = new ArrayList<Music>();
        handler = new Handler(new PlayHandler());
        musicAdapter = new MusicAdapter(this, handler);
        musicAdapter.setPlayingPath(selectedMusic.getMusicPath());
        musicList.setAdapter(musicAdapter);

        Intent intent = new Intent(this, AlarmService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);

        loadTask = new LoadMusicTask();
        loadTask.executeOnExecutor(AppSession.getInstance().getExecutor());
    }

    /**
     * The back button also calls this, so every exit by back reports RESULT_OK with the current
     * selection, changed or not.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("music", selectedMusic);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onPause() {

        super.onPause();
        if (isFinishing()) {
            if (serviceBound) {
                try {
                    // Any preview still playing is stopped before unbinding.
                    alarmService.stopPlay(false);
                } catch (Exception e) {
                    //ignore
                }
                serviceBound = false;
            }
            unbindService(serviceConnection);

            // An unfinished load is cancelled; onCancelled then closes the progress dialog,
            // because onPostExecute is not called for a cancelled task.
            if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
            }
        }
    }

    private class LoadMusicTask extends AsyncTask<Void, Void, ArrayList<Music>> {

        @Override
        protected void onPreExecute() {

            showProgressDialog(getString(R.string.loading));
        }

        @Override
        protected ArrayList<Music> doInBackground(Void... params) {

            return loadMusics(params);
        }

        @Override
        protected void onPostExecute(ArrayList<Music> result) {

            applyMusics(result);
        }

        @Override
        protected void onCancelled() {

            super.onCancelled();
            dismissProgressDialog();
        }

        /**
         * Runs on a worker thread. The default entry is added first, so the result holds at least
         * one item even when the query fails or returns nothing; errors are logged and the cursor
         * is closed in finally.
         */
        protected ArrayList<Music> loadMusics(Void... params) {

            ArrayList<Music> data = new ArrayList<Music>();
            //add default ring
            Music music = new Music();
            music.setMusicName(getString(R.string.music_default_name));
            music.setMusicPath("assets://audio/alarm.mp3");
            data.add(music);

            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null,
                        MediaStore.Audio.Media.DEFAULT_SORT_ORDER);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        Music m = new Music();
                        String name = cursor.getString(cursor
                                .getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                        String path = cursor.getString(cursor
                                .getColumnIndex(MediaStore.Audio.Media.DATA));

                        // Only names ending in "mp3" are kept and the check is case-sensitive, so
                        // "song.MP3" is skipped; rows with a null name are skipped too.
                        if (name != null && name.endsWith("mp3")) {
                            m.setMusicName(name);
                            m.setMusicPath(path);
                            data.add(m);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                LogUtils.logError(TAG, e.toString(), e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return data;
        }

        /**
         * Runs on the UI thread and refills musics in place instead of replacing it.
         */
        protected void applyMusics(ArrayList<Music> result) {

            dismissProgressDialog();
            if (!result.isEmpty()) {
                musics.clear();
                musics.addAll(result);
                musicAdapter.setItems(musics);
                musicAdapter.notifyDataSetChanged();
            }
        }
    }

    private class PlayHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case 100:
                    playMusic((Music) msg.obj);
                    break;
            }

            return false;
        }

        private void playMusic(Music music) {

            try {
                //中断
                if (serviceBound) {
                    // The current preview is stopped before the new one starts, so only one sound
                    // plays at a time.
                    alarmService.stopPlay(false);
                    alarmService.playMusic(music.getMusicPath(), volume);
                }
                //装配
                selectedMusic.setMusicName(music.getMusicName());
                selectedMusic.setMusicPath(music.getMusicPath());
                musicAdapter.setPlayingPath(music.getMusicPath());
                musicAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                LogUtils.logError(TAG, e.toString(), e);
            }
        }
    }
}
