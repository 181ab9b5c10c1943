/*
 * Lists the stored delight music, loaded from DatabaseManager on the AppSession executor, and
 * deletes an entry after the user confirms it in a dialog. A delete request reaches DeleteHandler
 * as a message with what 100 that holds the entry. Confirming sends a broadcast that carries the
 * entry and then removes it from this page's list. Nothing is written to the database here; the
 * broadcast carries the change to its receivers.
 */
package com.yy.bluetooth.le.wakeuplight;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.yy.bluetooth.le.wakeuplight.a.DeleteMusicAdapter;
import com.yy.bluetooth.le.wakeuplight.broadcast.BroadcastSender;
import com.yy.bluetooth.le.wakeuplight.common.AppSession;
import com.yy.bluetooth.le.wakeuplight.database.DatabaseManager;
import com.yy.bluetooth.le.wakeuplight.util.AnalyticsTracker;
import com.yy.bluetooth.le.wakeuplight.util.LogUtils;
import com.yy.bluetooth.le.wakeuplight.util.Utils;
import com.yy.bluetooth.le.wakeuplight.model.DelightMusic;
import com.yy.bluetooth.le.wakeuplight.widget.DialogTxt;

import java.util.ArrayList;

public class PageDeleteDelightMusic extends BaseActivity {

    private static final String TAG = PageDeleteDelightMusic.class.getSimpleName();

    private View backButton;
    private ListView musicList;

    private DeleteMusicAdapter adapter;
    /**
     * Replaced by the loaded list in applyMusics, then edited in place by removeMusic.
     */
    private ArrayList<DelightMusic> musics;

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.reportAction(1, "delete_delight_music", "");
        setContentView(R.layout.page_delete_delight_music);

        backButton = findViewById(R.id.page_delight_delete_music_back);
        musicList = (ListView) findViewById(R.id.page_delight_delete_music_list);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        handler = new Handler(new DeleteHandler());
        musics = new ArrayList<DelightMusic>();
        adapter = new DeleteMusicAdapter(this, handler);
        musicList.setAdapter(adapter);

        LoadDelightTask task = new LoadDelightTask();
        task.executeOnExecutor(AppSession.getInstance().getExecutor());
    }

    private class LoadDelightTask extends AsyncTask<Void, Void, ArrayList<DelightMusic>> {

        @Override
        protected ArrayList<DelightMusic> doInBackground(Void... params) {
            return loadMusics(params);
        }

        @Override
        protected void onPostExecute(ArrayList<DelightMusic> result) {
            applyMusics(result);
        }

        /**
         * Returns null when the database call throws; applyMusics then keeps the empty list
         * created in onCreate.
         */
        protected ArrayList<DelightMusic> loadMusics(Void... params) {
            ArrayList<DelightMusic> list = null;
            try {
                list = DatabaseManager.getInstance().getStoredDelightMusic();
            } catch (Exception e) {
                LogUtils.logError(TAG, e.toString(), e);
            }
            return list;
        }

        protected void applyMusics(ArrayList<DelightMusic> result) {
            if (result != null) {
                musics = result;
                adapter.setItems(musics);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private class DeleteHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case 100:
                    confirmDelete((DelightMusic) msg.obj);
                    break;
            }

            return false;
        }

        /**
         * A message without an entry is ignored; otherwise nothing changes until the user
         * confirms.
         */
        private void confirmDelete(final DelightMusic music) {
            if (music != null) {
                DialogTxt dlg = new DialogTxt(PageDeleteDelightMusic.this, R.style.Time_Theme_dialog);
                dlg.setMessageResId(R.string.delight_delete_music_tip);
                dlg.setButtonListener(new DialogTxt.ButtonListener() {
                    @Override
                    public void onConfirm() {
                        removeMusic(music);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                dlg.show();
            }
        }

        private void removeMusic(DelightMusic music) {
            //通知更改
            AnalyticsTracker.trackEvent(PageDeleteDelightMusic.this, "delete_delight_music",
                    music.musicName);
            Utils.reportAction(3, "music_remove", music.musicName);
            // The broadcast goes out before the local list changes and carries the whole entry
            // under "music".
            BroadcastSender.send(PageDeleteDelightMusic.this,
                    "com.yy.bluetooth.le.wakeuplight.intent.action.DELETE_DELIGHT_MUSIC",
                    "music", music);

            int index = 0;
            int size = musics.size();
            for (int i = 0; i < size; i++) {
                // Entries match only when both musicId and type are equal, so the same id under a
                // different type is a different row.
                if (music.musicId == musics.get(i).musicId && music.type.equals(musics.get(i).type)) {
                    index = i;
                    break;
                }
            }
            musics.remove(index);
            adapter.setItems(musics);
            adapter.notifyDataSetChanged();
        }
    }
}
