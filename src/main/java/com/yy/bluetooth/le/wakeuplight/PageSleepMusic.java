/*
 * Shows the sleep-music list and lets the user preview, choose and download tracks. The list comes
 * first from the local database for album "001", with an empty-code "none" row in front, and is
 * then refreshed from the server through MediaSyncTask. The activity binds to AlarmService for
 * preview playback and for the downloads still queued. List rows send Messages to
 * MediaHandlerCallback to play a track or request a download. The broadcast receiver tracks
 * download start, progress, completion, failure and deletion. On back, the chosen code is returned
 * as the activity result only if it changed.
 */
package com.yy.bluetooth.le.wakeuplight;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.yy.bluetooth.le.wakeuplight.a.SleepMusicAdapter;
import com.yy.bluetooth.le.wakeuplight.api.APIConfig;
import com.yy.bluetooth.le.wakeuplight.api.ApiCallback;
import com.yy.bluetooth.le.wakeuplight.api.ApiClient;
import com.yy.bluetooth.le.wakeuplight.api.ResponseParser;
import com.yy.bluetooth.le.wakeuplight.api.JsonUtil;
import com.yy.bluetooth.le.wakeuplight.api.RequestParams;
import com.yy.bluetooth.le.wakeuplight.common.AppSession;
import com.yy.bluetooth.le.wakeuplight.common.SettingsPrefs;
import com.yy.bluetooth.le.wakeuplight.database.DatabaseManager;
import com.yy.bluetooth.le.wakeuplight.broadcast.BroadcastSender;
import com.yy.bluetooth.le.wakeuplight.util.AnalyticsTracker;
import com.yy.bluetooth.le.wakeuplight.util.FileUtils;
import com.yy.bluetooth.le.wakeuplight.util.LogUtils;
import com.yy.bluetooth.le.wakeuplight.util.Utils;
import com.yy.bluetooth.le.wakeuplight.model.Media;
import com.yy.bluetooth.le.wakeuplight.model.ResponseResult;
import com.yy.bluetooth.le.wakeuplight.service.AlarmService;
import com.yy.bluetooth.le.wakeuplight.service.IAlarmService;
import com.yy.bluetooth.le.wakeuplight.widget.DialogTxt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * 助眠音乐页面
 * 
 */
public class PageSleepMusic extends BaseActivity
{
    private static final String TAG = PageSleepMusic.class.getSimpleName();

    private ListView listView;
    private View backButton;
    private View deleteButton;

    private ArrayList<Media> mediaList;
    private SleepMusicAdapter adapter;

    private Handler handler;

    private AudioManager audioManager;

    /**
     * Set in onServiceConnected; only usable while serviceBound is true.
     */
    private IAlarmService alarmService;
    private ServiceConnection serviceConnection;

    /**
     * Calls on alarmService elsewhere check this flag first, so nothing is called before the
     * connection arrives or after it is dropped.
     */
    private boolean serviceBound = false;

    /**
     * initialCode is the saved code at creation and selectedCode follows the user's picks;
     * onBackPressed compares the two.
     */
    private String initialCode = "";
    private String selectedCode = "";

    public PageSleepMusic()
    {
        // Built in the constructor so the connection object exists before onCreate binds with it.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name,
                    IBinder binder) {
                try {
                    alarmService = IAlarmService.Stub.asInterface(binder);
                    serviceBound = true;

                    // The service's pending downloads are passed to the adapter, so rows already
                    // queued still show that way when the page is reopened.
                    List<String> downloads = alarmService.getWaitingDownload();
                    adapter.addAllDownloading(downloads);
                } catch (Exception e) {
                    LogUtils.logError(TAG, e.toString(), e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; the stale alarmService reference stays but is no
                // longer used behind the flag checks.
                serviceBound = false;
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Utils.reportAction(1, "sleep_music", "");
        this.setContentView(R.layout.page_sleep_music);

        this.backButton = this
                .findViewById(R.id.page_sleep_music_back);
        this.listView = (ListView) findViewById(R.id.page_sleep_music_list);
        this.deleteButton = this
                .findViewById(R.id.page_sleep_music_delete);

        this.backButton.setOnClickListener(this.clickListener);
        this.deleteButton.setOnClickListener(this.clickListener);

        this.audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        // 初始化列表和适配器
        this.mediaList = new ArrayList<Media>();
        // The Handler runs its callback on the main thread, so selection and download handling can
        // touch views and the adapter directly.
        this.handler = new Handler(new MediaHandlerCallback());
        // The adapter must exist before bindService below, because onServiceConnected writes into
        // it.
        this.adapter = new SleepMusicAdapter(this, handler);
        this.listView.setAdapter(this.adapter);
        adapter.setListView(this.listView);

        // Both codes start equal, so backing out without a new pick returns no result.
        this.initialCode = this.selectedCode = SettingsPrefs.getSleepMusicCode();
        adapter.setChosenCode(this.initialCode);

        Intent intent = new Intent(this, AlarmService.class);
        // BIND_AUTO_CREATE creates the service if needed; the connection callback arrives later
        // and asynchronously.
        this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        this.loadLocalMedia();

        this.registerReceiver(receiver, this.buildReceiverFilter()); 
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Cleanup runs here when finishing, so playback stops as soon as the page is left;
        // onDestroy handles only the non-finishing case, so the two never both unregister.
        if (this.isFinishing()) {
            this.unregisterReceiver(receiver);

            // 停止播放并解绑定服务
            if (this.serviceBound) {
                try {
                    this.alarmService.stopPlay(false);
                    this.unbindService(this.serviceConnection);
                } catch (Exception e) {
                }

                this.serviceBound = false;
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // 未结束就销毁（如旋转屏幕）时也要注销广播并解绑定服务
        if (!this.isFinishing()) {
            this.unregisterReceiver(receiver);
            this.unbindService(this.serviceConnection);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Example: initial "" and the user picks a track with code "A", so RESULT_OK is set with
        // code "A"; picking the none row sets selectedCode to "".
        if (!this.initialCode.equals(this.selectedCode)) {
            Intent intent = new Intent();
            intent.putExtra("code", this.selectedCode);
            this.setResult(RESULT_OK, intent);
        }

        this.finish();
    }

    // 加载本地数据库中的音乐
    private void loadLocalMedia()
    {
        // Cached rows are shown at once, before the network fetch in fetchSleepMusic.
        ArrayList<Media> medias = DatabaseManager.getInstance().getMediaByAlbum("001");

        // The empty-code row at index 0 is the "no music" choice; applyMediaSelection only stops
        // playback for it.
        Media none = new Media();
        none.code = "";
        this.mediaList.add(0, none);
        this.mediaList.addAll(medias);

        this.adapter.setItems(this.mediaList);

        this.fetchSleepMusic();
    }

    // 拉取助眠音乐
    private void fetchSleepMusic()
    {
        RequestParams params = Utils.buildCommonParams();

        ApiClient.getInstance().request(APIConfig.API.GetSleepMusic, params, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject json, RequestParams params) {
                // On success, parsing and database work move off the main thread onto the shared
                // executor through MediaSyncTask.
                ResponseResult res = Utils.parseResponse(json);
                if (res.isSuccess()) {
                    JSONObject data = res.getJsonData();

                    new MediaSyncTask().executeOnExecutor(AppSession.getInstance().getExecutor(), data);
                } else {
                    if (res.isApkPiracy()) {
                        // The AppSession flag makes the piracy alert appear at most once per
                        // session, however many pages hit it.
                        if (!AppSession.getInstance().hasHandlerPiracy()) {
                            AppSession.getInstance().setHasHandlerPiracy(true);
                            Utils.showPiracyAlert(PageSleepMusic.this);
                        }
                    } else {
                        showToast(R.string.load_fail);
                    }
                }
            }

            @Override
            public void onFailure(int status) {
                showToast(R.string.load_fail);
            }
        });
    }

    // 构建广播过滤器
    private IntentFilter buildReceiverFilter()
    {
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.DELETE_SLEEP_MUSIC");
        filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD_COMPLETE");
        filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD_FAIL");
        filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD_START");
        filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD_PROGRESS");

        return filter;
    }

    // 按钮点击处理
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId()) {
                case R.id.page_sleep_music_back:
                    onBackPressed();
                    break;

                // Preview stops and the playing mark is cleared before the delete page opens;
                // deletions come back through the DELETE_SLEEP_MUSIC broadcast.
                case R.id.page_sleep_music_delete:
                    try {
                        if (serviceBound) {
                            alarmService.stopPlay(false);
                        }

                        adapter.setPlayingCode("");
                    } catch (Exception e) {
                    }

                    Intent intent = new Intent(PageSleepMusic.this, PageDeleteSleepMusic.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    // 广播接收器
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Deletion clears storePath on the first row with a matching code, so the row reads as
            // not downloaded; with no match the list is simply redrawn.
            if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.DELETE_SLEEP_MUSIC")) {
                Media media = (Media)intent.getSerializableExtra("media");
                int count = mediaList.size();
                for (int i = 0; i < count; i++) {
                    if (mediaList.get(i).code.equals(media.code)) {
                        mediaList.get(i).storePath = "";
                        break;
                    }
                }

                adapter.setItems(mediaList);
            } else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD_COMPLETE")) {
                // Only type 1 broadcasts for album "001" are handled; any others are ignored.
                int type = intent.getIntExtra("type", 0);
                if (type == 1) {
                    Media media = (Media)intent.getSerializableExtra("data");
                    if (media.albumCode.equals("001")) {
                        String path = intent.getStringExtra("path");
                        int count = mediaList.size();
                        for (int i = 0; i < count; i++) {
                            if (mediaList.get(i).code.equals(media.code)) {
                                // The path from the broadcast becomes the row's storePath, which
                                // applyMediaSelection later plays.
                                mediaList.get(i).storePath = path;
                                break;
                            }
                        }

                        adapter.setItems(mediaList);
                        // Progress is reset to an empty code and 0 once the file is in place.
                        adapter.updateProgress("", 0);
                    }
                }
            } else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD_FAIL")) {
                int type = intent.getIntExtra("type", 0);
                if (type == 1) {
                    Media media = (Media)intent.getSerializableExtra("data");
                    if (media.albumCode.equals("001")) {
                        showToast(getString(R.string.media_download_fail, media.name));
                        adapter.updateProgress("", 0);
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD_START")) {
                int type = intent.getIntExtra("type", 0);
                if (type == 1) {
                    Media media = (Media)intent.getSerializableExtra("data");
                    if (media.albumCode.equals("001")) {
                        // The code's progress starts at 0, and its URL leaves the adapter's
                        // downloading set that startDownload added it to.
                        adapter.updateProgress(media.code, 0);
                        adapter.removeDownloading(media.url);
                    }
                }
            } else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD_PROGRESS")) {
                int type = intent.getIntExtra("type", 0);
                if (type == 1) {
                    Media media = (Media)intent.getSerializableExtra("data");
                    if (media.albumCode.equals("001")) {
                        int progress = intent.getIntExtra("progress", 0);
                        adapter.updateProgress(media.code, progress);
                    }
                }
            }
        }
    };

    // 列表播放与下载消息处理
    private class MediaHandlerCallback implements Handler.Callback
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            // Both message kinds carry the row's Media in obj.
            Media media = (Media)msg.obj;

            switch (msg.what) {
                case 100:
                    applyMediaSelection(media);
                    break;

                case 101:
                    onDownloadRequest(media);
                    break;
            }

            // Returning false lets the Handler's own handleMessage run as well, per the
            // Handler.Callback contract.
            return false;
        }

        /**
         * Stops any preview, then plays the stored file for a non-empty code at the current music
         * volume as a percent. Example: volume 7 of max 15 gives round(700/15 = 46.67), so 47.
         * Chosen and playing codes and selectedCode update even when the service is not bound.
         */
        private void applyMediaSelection(Media media)
        {
            try {
                if (serviceBound) {
                    alarmService.stopPlay(false);

                    if (!TextUtils.isEmpty(media.code)) {
                        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        int percent = Math.round((float)(vol * 100) / max);

                        alarmService.playMusic(media.storePath, percent);
                    }
                }

                adapter.setChosenCode(media.code);
                adapter.setPlayingCode(media.code);
                selectedCode = media.code;

                AnalyticsTracker.trackEvent(PageSleepMusic.this, "sleep_music_choose", media.name);
                Utils.reportAction(3, "sleep_music", media.name);
            } catch (Exception e) {
                LogUtils.logError(TAG, e.toString(), e);
            }
        }

        private void onDownloadRequest(final Media media)
        {
            // Nothing happens for a row the adapter reports as downloading. On Wi-Fi the download
            // starts at once; otherwise a dialog asks first, and cancel does nothing.
            if (adapter.isNotDownloading(media)) {
                if (Utils.isWifiConnected()) {
                    startDownload(media);
                } else {
                    DialogTxt dlg = new DialogTxt(PageSleepMusic.this, R.style.Time_Theme_dialog);
                    dlg.setMessageResId(R.string.delight_download_music_wifi);
                    dlg.setButtonListener(new DialogTxt.ButtonListener() {
                        @Override
                        public void onConfirm() {
                            startDownload(media);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });

                    dlg.show();
                }
            }
        }

        private void startDownload(Media media) {
            AnalyticsTracker.trackEvent(PageSleepMusic.this, "sleep_music_download", media.name);
            Utils.reportAction(3, "sleep_music_download", media.name);

            // The request goes out as a broadcast; this page learns the outcome only through the
            // MEDIA_DOWNLOAD_* broadcasts it listens for.
            BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD",
                    "data", media);

            // The URL is marked as downloading right away; the START broadcast later removes it
            // through removeDownloading.
            adapter.addDownloading(media.url);
        }
    }

    // 同步助眠音乐任务
    private class MediaSyncTask extends AsyncTask<JSONObject, Void, ArrayList<Media>>
    {
        @Override
        protected ArrayList<Media> doInBackground(JSONObject... params)
        {
            return this.parseAndSave(params);
        }

        @Override
        protected void onPostExecute(ArrayList<Media> result)
        {
            this.showResult(result);
        }

        /**
         * Reconciles the database with the server list by code. Local rows missing on the server
         * are deleted with their files, new server rows are saved, and rows in both are left as
         * they are. Example: local {A,B} and server {B,C} delete A and its file, save C, and keep
         * B's storePath. Duplicate server codes keep the last one. Returns the refreshed album, or
         * null on any exception.
         */
        protected ArrayList<Media> parseAndSave(JSONObject... params)
        {
            ArrayList<Media> list = null;

            try {
                List<JSONObject> jsonList = JsonUtil.getJsonObjectList(params[0],
                    "sleepMusic");

                ArrayList<Media> servList = new ArrayList<Media>();

                for (JSONObject json : jsonList) {
                    Media media = ResponseParser.parseMedia(json);
                    servList.add(media);
                }

                HashMap<String, Media> servMedias = new HashMap<String, Media>();
                for (Media media : servList) {
                    servMedias.put(media.code, media);
                }

                List<Media> localMedias = DatabaseManager.getInstance().getMediaByAlbum("001");
                HashMap<String, Media> localByCode = new HashMap<String, Media>();
                for (Media s : localMedias) {
                    localByCode.put(s.code, s);
                }

                Iterator<String> iter = localByCode.keySet().iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    if (!servMedias.containsKey(key)) {
                        String path = localByCode.get(key).storePath;
                        DatabaseManager.getInstance().deleteMedia(localByCode.get(key).code);

                        FileUtils.deleteFile(path);
                    }
                }

                iter = servMedias.keySet().iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    if (!localByCode.containsKey(key)) {
                        DatabaseManager.getInstance().saveMedia(servMedias.get(key));
                    }
                }

                list = DatabaseManager.getInstance().getMediaByAlbum("001");
            } catch (Exception e){
                LogUtils.logError(TAG, e.toString(), e);
            }

            return list;
        }

        /**
         * Runs on the main thread; a null list (failed sync) leaves the shown list untouched, and
         * otherwise the list is rebuilt with the none row first.
         */
        protected void showResult(ArrayList<Media> list)
        {
            if (list != null) {
                mediaList.clear();

                Media none = new Media();
                none.code = "";
                none.name = "";
                mediaList.add(0, none);
                mediaList.addAll(list);
                adapter.setItems(mediaList);
            }
        }
    }
}
