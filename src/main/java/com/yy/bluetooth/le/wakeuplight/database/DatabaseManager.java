/*
 * Keeps one lazily created, process-wide manager that owns an ORMLite helper and nine DAOs.
 * Through them it reads and writes downloads, alarms, sleep records, a single next-show time,
 * music, coupons, action logs and media rows. Each data method builds a query, update or delete
 * with the ORMLite builders and runs it on one DAO. It catches any exception, logs it and returns
 * a fallback such as null, false, -1, 0, an empty string or an empty list. The download, time and
 * coupon tables are used as single records: the found row is reused and overwritten. Media
 * navigation walks rows in ascending order of the code string.
 */
package com.yy.bluetooth.le.wakeuplight.database;

import android.content.Context;
import android.text.format.DateUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.yy.bluetooth.le.wakeuplight.LightApplication;
import com.yy.bluetooth.le.wakeuplight.util.LocalDateUtils;
import com.yy.bluetooth.le.wakeuplight.util.LogUtils;
import com.yy.bluetooth.le.wakeuplight.model.AlarmInfo;
import com.yy.bluetooth.le.wakeuplight.model.Coupon;
import com.yy.bluetooth.le.wakeuplight.model.DelightMusic;
import com.yy.bluetooth.le.wakeuplight.model.DownloadInfo;
import com.yy.bluetooth.le.wakeuplight.model.Media;
import com.yy.bluetooth.le.wakeuplight.model.MediaAlbum;
import com.yy.bluetooth.le.wakeuplight.model.SleepInfo;
import com.yy.bluetooth.le.wakeuplight.model.TimeInfo;
import com.yy.bluetooth.le.wakeuplight.statistics.ActionLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DatabaseManager {

    private static final String TAG = DatabaseManager.class.getSimpleName();

    /**
     * Built on the first getInstance call and then reused; getInstance is synchronized, so only
     * one gets created.
     */
    private static DatabaseManager instance = null;
    private Context context;
    private DatabaseHelper helper;
    private Dao<DownloadInfo, Integer> downloadDao;
    private Dao<AlarmInfo, Integer> alarmDao;
    private Dao<SleepInfo, Integer> sleepDao;
    private Dao<TimeInfo, Integer> timeDao;
    private Dao<DelightMusic, Integer> musicDao;
    private Dao<Coupon, Integer> couponDao;
    private Dao<ActionLog, Integer> actionLogDao;
    private Dao<MediaAlbum, Integer> albumDao;
    private Dao<Media, Integer> mediaDao;

    /**
     * Private, so callers go through getInstance. initHelper must run before the DAO lookups
     * because each of them reads from helper.
     */
    private DatabaseManager(Context context) {
        super();
        this.context = context;
        initHelper();
        // Get the DAO
        downloadDao = helper.getDownloadDao();
        alarmDao = helper.getAlarmDao();
        sleepDao = helper.getSleepDao();
        timeDao = helper.getTimeDao();
        musicDao = helper.getDelightMusicDao();
        couponDao = helper.getCouponDao();
        actionLogDao = helper.getActionLogDao();
        albumDao = helper.getMediaAlbumDao();
        mediaDao = helper.getMediaDao();
    }

    /**
     * Uses the application object as the context, so that object must already exist when this is
     * first called.
     */
    public synchronized static DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DatabaseManager(
                    LightApplication.getInstance());
        }
        return instance;
    }

    /**
     * Fetches a helper only when none is held, so a repeat call keeps the same helper.
     */
    private void initHelper() {
        if (helper == null) {
            helper = OpenHelperManager.getHelper(context,
                    DatabaseHelper.class);
        }
    }

    /**
     * Treats the table as a single record. When a row exists, the first one gets the new id and
     * file. Otherwise a new row is built, and createOrUpdate inserts or updates it.
     */
    public void saveDownloadInfo(String id, String file) {
        try {
            List<DownloadInfo> list = downloadDao.queryForAll();
            DownloadInfo info;
            if (list == null || list.isEmpty()) {
                info = new DownloadInfo();
            } else {
                info = list.get(0);
            }
            info.downloadId = id;
            info.downloadFile = file;
            downloadDao.createOrUpdate(info);
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
    }

    /**
     * Returns the first stored row, or null when the table is empty or the read fails.
     */
    public DownloadInfo getDownloadInfo() {
        DownloadInfo info = null;
        try {
            List<DownloadInfo> list = downloadDao.queryForAll();
            if (list != null && !list.isEmpty()) {
                info = list.get(0);
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
        return info;
    }

    /**
     * Removes every row whose download_id equals id; a failure is only logged.
     */
    public void deleteDownloadInfo(String id) {
        try {
            DeleteBuilder<DownloadInfo, Integer> db = downloadDao.deleteBuilder();
            db.where().eq("download_id", id);
            PreparedDelete<DownloadInfo> delete = db.prepare();
            downloadDao.delete(delete);
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
    }

    /**
     * An id above zero is taken to mean the alarm is already stored, so it is updated; otherwise
     * it is inserted. info.id is returned in both cases, and -1 means the write threw.
     */
    public int saveAlarm(AlarmInfo info) {
        try {
            if (info.id > 0) {
                alarmDao.update(info);
            } else {
                alarmDao.create(info);
            }
            return info.id;
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
        return -1;
    }

    /**
     * Returns the first row whose id column matches, or null when none matches or the query fails.
     */
    public AlarmInfo getAlarm(int id) {
        try {
            QueryBuilder<AlarmInfo, Integer> qb = alarmDao.queryBuilder();
            qb.where().eq("id", id);
            PreparedQuery<AlarmInfo> query = qb.prepare();
            List<AlarmInfo> list = alarmDao.query(query);
            if (!list.isEmpty()) {
                return list.get(0);
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
        return null;
    }

    public List<AlarmInfo> getAllAlarms() {
        List<AlarmInfo> alarms = new ArrayList<AlarmInfo>();
        try {
            QueryBuilder<AlarmInfo, Integer> qb = alarmDao.queryBuilder();
            // Descending id, so the highest ids come first.
            qb.orderBy("id", false);
            PreparedQuery<AlarmInfo> query = qb.prepare();
            // On failure the empty list created above is returned, not null.
            alarms = alarmDao.query(query);
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
        return alarms;
    }

    public List<AlarmInfo> getOpenAlarms() {
        List<AlarmInfo> alarms = new ArrayList<AlarmInfo>();
        try {
            QueryBuilder<AlarmInfo, Integer> qb = alarmDao.queryBuilder();
            // Only rows whose open column is true; no ordering is applied.
            qb.where().eq("open", true);
            PreparedQuery<AlarmInfo> query = qb.prepare();
            alarms = alarmDao.query(query);
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
        return alarms;
    }

    /**
     * True means the delete raised no exception, even when no row had this id.
     */
    public boolean deleteAlarm(int id) {
        boolean ret = false;
        try {
            DeleteBuilder<AlarmInfo, Integer> db = alarmDao.deleteBuilder();
            db.where().eq("id", id);
            PreparedDelete<AlarmInfo> delete = db.prepare();
            alarmDao.delete(delete);
            ret = true;
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
        return ret;
    }

    /**
     * Changes only the open column of the matching row and leaves its other columns as they are.
     */
    public void updateAlarmOpen(int id, boolean open) {
        try {
            UpdateBuilder<AlarmInfo, Integer> ub = alarmDao.updateBuilder();
            ub.where().eq("id", id);
            ub.updateColumnValue("open", open);
            PreparedUpdate<AlarmInfo> update = ub.prepare();
            alarmDao.update(update);
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
    }

    /**
     * Writes the time into the first TimeInfo row, or into a new one when the table is empty, so
     * the table holds one value.
     */
    public void saveNextShowTime(long time) {
        try {
            List<TimeInfo> list = timeDao.queryForAll();
            TimeInfo ti = null;
            if (list.isEmpty()) {
                ti = new TimeInfo();
                ti.nextShowTime = time;
            } else {
                ti = list.get(0);
                ti.nextShowTime = time;
            }
            if (ti != null) {
                timeDao.createOrUpdate(ti);
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
    }

    /**
     * Returns 0 when no row exists or the read fails.
     */
    public long getNextShowTime() {
        long time = 0;
        try {
            List<TimeInfo> list = timeDao.queryForAll();
            if (!list.isEmpty()) {
                TimeInfo ti = list.get(0);
                time = ti.nextShowTime;
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
        return time;
    }

    /**
     * createOrUpdate picks insert or update by the object's id; true only means no exception was
     * raised.
     */
    public boolean saveSleep(SleepInfo info) {
        boolean saved = false;
        try {
            sleepDao.createOrUpdate(info);
            saved = true;
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
        return saved;
    }

    public SleepInfo getLatestSleep() {
        SleepInfo info = null;
        try {
            QueryBuilder<SleepInfo, Integer> qb = sleepDao.queryBuilder();
            // Descending sleep_time with limit 1 keeps only the latest record; of rows at times
            // 100 and 200, the one at 200 is returned.
            qb.orderBy("sleep_time", false);
            qb.limit(1L);
            PreparedQuery<SleepInfo> query = qb.prepare();
            List<SleepInfo> result = sleepDao.query(query);
            if (!result.isEmpty()) {
                info = result.get(0);
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
        return info;
    }

    public SleepInfo getSleepById(int id) {
        SleepInfo info = null;
        try {
            QueryBuilder<SleepInfo, Integer> qb = sleepDao.queryBuilder();
            qb.where().eq("id", id);
            PreparedQuery<SleepInfo> query = qb.prepare();
            List<SleepInfo> result = sleepDao.query(query);
            if (!result.isEmpty()) {
                info = result.get(0);
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
        return info;
    }

    public void deleteOldSleep() {
        try {
            // records older than one week
            long weekAgo = System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS;
            DeleteBuilder<SleepInfo, Integer> db = sleepDao.deleteBuilder();
            db.where().lt("sleep_time", weekAgo);
            PreparedDelete<SleepInfo> delete = db.prepare();
            sleepDao.delete(delete);
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
    }

    /**
     * Copies the DAO result into an ArrayList; the list stays empty on failure.
     */
    public ArrayList<DelightMusic> getAllDelightMusic() {
        ArrayList<DelightMusic> list = new ArrayList<DelightMusic>();
        try {
            List<DelightMusic> music = musicDao.queryForAll();
            list.addAll(music);
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
        return list;
    }

    public boolean saveDelightMusic(DelightMusic music) {
        boolean saved = false;
        try {
            musicDao.createOrUpdate(music);
            saved = true;
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
        return saved;
    }

    public void deleteDelightMusic(int id, String type) {
        try {
            DeleteBuilder<DelightMusic, Integer> db = musicDao.deleteBuilder();
            // A row is matched by both music_id and type, so the same id stored under another type
            // survives.
            db.where().eq("music_id", id).and().eq("type", type);
            PreparedDelete<DelightMusic> delete = db.prepare();
            musicDao.delete(delete);
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
    }

    public ArrayList<DelightMusic> getStoredDelightMusic() {
        ArrayList<DelightMusic> list = new ArrayList<DelightMusic>();
        try {
            QueryBuilder<DelightMusic, Integer> qb = musicDao.queryBuilder();
            // A track counts as stored when store_path is neither null nor an empty string.
            qb.where().isNotNull("store_path").and().ne("store_path", "");
            PreparedQuery<DelightMusic> query = qb.prepare();
            List<DelightMusic> music = musicDao.query(query);
            if (music != null) {
                list.addAll(music);
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
        return list;
    }

    public void updateDelightMusicPath(int id, String type, String path) {
        try {
            UpdateBuilder<DelightMusic, Integer> ub = musicDao.updateBuilder();
            // Sets store_path on every row matching both music_id and type.
            ub.where().eq("music_id", id).and().eq("type", type);
            ub.updateColumnValue("store_path", path);
            PreparedUpdate<DelightMusic> update = ub.prepare();
            musicDao.update(update);
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
    }

    /**
     * Keeps one coupon record. With none stored, the given coupon is inserted as is. Otherwise
     * only expiredDay and isExpired are copied onto the stored row with the highest id, which is
     * updated and keeps its own id.
     */
    public void saveCoupon(Coupon coupon) {
        try {
            Coupon info = getCoupon();
            if (info == null) {
                info = coupon;
                couponDao.createOrUpdate(info);
            } else {
                info.expiredDay = coupon.expiredDay;
                info.isExpired = coupon.isExpired;
                couponDao.update(info);
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
    }

    public Coupon getCoupon() {
        Coupon coupon = null;
        try {
            QueryBuilder<Coupon, Integer> qb = couponDao.queryBuilder();
            // Descending id with limit 1 picks the row with the highest id.
            qb.limit(1L);
            qb.orderBy("id", false);
            PreparedQuery<Coupon> query = qb.prepare();
            List<Coupon> list = couponDao.query(query);
            if (list != null && !list.isEmpty()) {
                coupon = list.get(0);
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
        return coupon;
    }

    public void deleteCoupons() {
        try {
            // Loads every row and deletes them as one collection.
            List<Coupon> list = couponDao.queryForAll();
            couponDao.delete(list);
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
    }

    /**
     * Null logs are ignored. createIfNotExists skips the insert when a row with the same id
     * already exists.
     */
    public void saveActionLog(ActionLog log) {
        if (log != null) {
            try {
                actionLogDao.createIfNotExists(log);
            } catch (Exception e) {
                LogUtils.logError(TAG, e.toString(), e);
            }
        }
    }

    public ArrayList<ActionLog> getActionLogsByDate(String date) {
        ArrayList<ActionLog> list = new ArrayList<ActionLog>();
        try {
            QueryBuilder<ActionLog, Integer> qb = actionLogDao.queryBuilder();
            qb.where().eq("action_date", date);
            // At most 500 rows per call, with no ordering applied.
            qb.limit(500L);
            PreparedQuery<ActionLog> query = qb.prepare();
            List<ActionLog> logs = actionLogDao.query(query);
            if (logs != null) {
                list.addAll(logs);
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
        return list;
    }

    public void deleteActionLogsBefore(int id, String date) {
        try {
            DeleteBuilder<ActionLog, Integer> db = actionLogDao.deleteBuilder();
            // Removes the rows of that date whose id is at most id. With id 40, rows 1 to 40 of
            // that date go, while higher ids and other dates stay.
            db.where().le("id", id).and().eq("action_date", date);
            PreparedDelete<ActionLog> delete = db.prepare();
            actionLogDao.delete(delete);
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
    }

    public String getLatestActionLogDate() {
        try {
            QueryBuilder<ActionLog, Integer> qb = actionLogDao.queryBuilder();
            // Descending action_date with limit 1 yields the greatest date; null comes back when
            // the table is empty or the read fails.
            qb.orderBy("action_date", false);
            qb.limit(1L);
            PreparedQuery<ActionLog> query = qb.prepare();
            List<ActionLog> logs = actionLogDao.query(query);
            if (logs != null && logs.size() > 0) {
                ActionLog log = logs.get(0);
                return log.actionDate;
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
        return null;
    }

    public ArrayList<Media> getMediaByAlbum(String albumCode) {
        ArrayList<Media> list = new ArrayList<Media>();
        try {
            QueryBuilder<Media, Integer> qb = mediaDao.queryBuilder();
            qb.where().eq("album_code", albumCode);
            // Ascending by code, the same order that getNextMedia and getPreviousMedia walk.
            qb.orderBy("code", true);
            PreparedQuery<Media> query = qb.prepare();
            List<Media> medias = mediaDao.query(query);
            if (medias != null && medias.size() > 0) {
                list.addAll(medias);
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
        return list;
    }

    public ArrayList<Media> getStoredMediaByAlbum(String albumCode) {
        ArrayList<Media> list = new ArrayList<Media>();
        try {
            QueryBuilder<Media, Integer> qb = mediaDao.queryBuilder();
            // Only this album's media with a non-null, non-empty store_path.
            qb.where().eq("album_code", albumCode)
                    .and().isNotNull("store_path")
                    .and().ne("store_path", "");
            qb.orderBy("code", true);
            PreparedQuery<Media> query = qb.prepare();
            List<Media> medias = mediaDao.query(query);
            if (medias != null && medias.size() > 0) {
                list.addAll(medias);
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
        return list;
    }

    /**
     * Counts by loading the matching rows and taking the list size; returns 0 on failure too.
     */
    public int countStoredMedia(String albumCode) {
        try {
            QueryBuilder<Media, Integer> qb = mediaDao.queryBuilder();
            qb.where().eq("album_code", albumCode)
                    .and().isNotNull("store_path")
                    .and().ne("store_path", "");
            PreparedQuery<Media> query = qb.prepare();
            List<Media> list = mediaDao.query(query);
            if (list != null) {
                return list.size();
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
        return 0;
    }

    public int countPlayedMedia(String albumCode) {
        try {
            QueryBuilder<Media, Integer> qb = mediaDao.queryBuilder();
            // Played means has_play is true, as set by markMediaPlayed.
            qb.where().eq("album_code", albumCode)
                    .and().eq("has_play", true);
            PreparedQuery<Media> query = qb.prepare();
            List<Media> list = mediaDao.query(query);
            if (list != null) {
                return list.size();
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
        return 0;
    }

    /**
     * Returns the first row with this code, or null.
     */
    public Media getMediaByCode(String code) {
        try {
            QueryBuilder<Media, Integer> qb = mediaDao.queryBuilder();
            qb.where().eq("code", code);
            qb.limit(1L);
            PreparedQuery<Media> query = qb.prepare();
            List<Media> medias = mediaDao.query(query);
            if (medias != null && medias.size() > 0) {
                return medias.get(0);
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
        return null;
    }

    /**
     * The stored media with the smallest code in the album; null when nothing is stored.
     */
    public Media getFirstStoredMedia(String albumCode) {
        try {
            QueryBuilder<Media, Integer> qb = mediaDao.queryBuilder();
            qb.where().eq("album_code", albumCode)
                    .and().isNotNull("store_path")
                    .and().ne("store_path", "");
            qb.orderBy("code", true);
            qb.limit(1L);
            PreparedQuery<Media> query = qb.prepare();
            List<Media> medias = mediaDao.query(query);
            if (medias != null && medias.size() > 0) {
                return medias.get(0);
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
        return null;
    }

    /**
     * Finds the stored media with the smallest code above the given one. With codes A1, A2 and A3,
     * code A1 gives A2, and A3 gives null.
     */
    public Media getNextMedia(String albumCode, String code) {
        try {
            QueryBuilder<Media, Integer> qb = mediaDao.queryBuilder();
            qb.where().eq("album_code", albumCode)
                    .and().isNotNull("store_path")
                    .and().ne("store_path", "")
                    .and().gt("code", code);
            qb.orderBy("code", true);
            qb.limit(1L);
            PreparedQuery<Media> query = qb.prepare();
            List<Media> medias = mediaDao.query(query);
            if (medias != null && medias.size() > 0) {
                return medias.get(0);
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
        return null;
    }

    /**
     * Mirrors getNextMedia by taking the largest code below the given one through descending order
     * and limit 1. A3 gives A2, and A1 gives null.
     */
    public Media getPreviousMedia(String albumCode, String code) {
        try {
            QueryBuilder<Media, Integer> qb = mediaDao.queryBuilder();
            qb.where().eq("album_code", albumCode)
                    .and().isNotNull("store_path")
                    .and().ne("store_path", "")
                    .and().lt("code", code);
            qb.orderBy("code", false);
            qb.limit(1L);
            PreparedQuery<Media> query = qb.prepare();
            List<Media> medias = mediaDao.query(query);
            if (medias != null && medias.size() > 0) {
                return medias.get(0);
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
        return null;
    }

    /**
     * Returns an empty string, not null, when the album has no media or the query fails.
     */
    public String getLatestReleaseDate(String albumCode) {
        String date = "";
        try {
            QueryBuilder<Media, Integer> qb = mediaDao.queryBuilder();
            qb.where().eq("album_code", albumCode);
            qb.orderBy("release_date", false);
            qb.limit(1L);
            PreparedQuery<Media> query = qb.prepare();
            List<Media> medias = mediaDao.query(query);
            if (medias != null && medias.size() > 0) {
                Media media = medias.get(0);
                date = media.releaseDate;
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
        return date;
    }

    /**
     * Sets store_path on every row with this code. An empty path drops the row out of the
     * stored-media queries above.
     */
    public void updateMediaPath(String code, String path) {
        try {
            UpdateBuilder<Media, Integer> ub = mediaDao.updateBuilder();
            ub.where().eq("code", code);
            ub.updateColumnValue("store_path", path);
            PreparedUpdate<Media> update = ub.prepare();
            mediaDao.update(update);
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
    }

    public void clearNewFlags() {
        try {
            // Today's date in yyyy-MM-dd form is the cutoff. Rows whose release_date sorts lower
            // lose is_new, so today's and later releases keep the flag.
            String date = LocalDateUtils.formatDate(new Date(), "yyyy-MM-dd");
            UpdateBuilder<Media, Integer> ub = mediaDao.updateBuilder();
            ub.where().lt("release_date", date);
            ub.updateColumnValue("is_new", false);
            PreparedUpdate<Media> update = ub.prepare();
            mediaDao.update(update);
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
    }

    /**
     * Sets has_play on rows with this code, so countPlayedMedia includes them.
     */
    public void markMediaPlayed(String code) {
        try {
            UpdateBuilder<Media, Integer> ub = mediaDao.updateBuilder();
            ub.where().eq("code", code);
            ub.updateColumnValue("has_play", true);
            PreparedUpdate<Media> update = ub.prepare();
            mediaDao.update(update);
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
    }

    /**
     * Sets the share column to true on every row with this code.
     */
    public void markMediaShared(String code) {
        try {
            UpdateBuilder<Media, Integer> ub = mediaDao.updateBuilder();
            ub.where().eq("code", code);
            ub.updateColumnValue("share", true);
            PreparedUpdate<Media> update = ub.prepare();
            mediaDao.update(update);
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
    }

    /**
     * Deletes every row with this code.
     */
    public void deleteMedia(String code) {
        try {
            DeleteBuilder<Media, Integer> db = mediaDao.deleteBuilder();
            db.where().eq("code", code);
            PreparedDelete<Media> delete = db.prepare();
            mediaDao.delete(delete);
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
    }

    public void saveMedia(Media media) {
        try {
            // share is reset on the passed object before the insert. createIfNotExists leaves an
            // existing row with the same id unchanged, so this reset and the other fields are
            // stored only for new rows.
            media.share = false;
            mediaDao.createIfNotExists(media);
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString(), e);
        }
    }
}
