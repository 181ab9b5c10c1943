/*
 * Opens the app's SQLite database through OrmLite, creates a table for each class in TABLES when
 * the database is first created, and returns typed DAOs with Integer ids. onCreate and every DAO
 * getter turn the checked SQLException into a RuntimeException, so a failure reaches the caller
 * unchecked. onUpgrade does nothing, so the schema stays as first created.
 */
package com.yy.bluetooth.le.wakeuplight.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.yy.bluetooth.le.wakeuplight.model.AlarmInfo;
import com.yy.bluetooth.le.wakeuplight.model.Coupon;
import com.yy.bluetooth.le.wakeuplight.model.DelightMusic;
import com.yy.bluetooth.le.wakeuplight.model.DownloadInfo;
import com.yy.bluetooth.le.wakeuplight.model.Media;
import com.yy.bluetooth.le.wakeuplight.model.MediaAlbum;
import com.yy.bluetooth.le.wakeuplight.model.SleepInfo;
import com.yy.bluetooth.le.wakeuplight.model.TimeInfo;
import com.yy.bluetooth.le.wakeuplight.statistics.ActionLog;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "wakeuplight.db";
    /**
     * onUpgrade is empty, so raising this number keeps existing tables unchanged. A class added to
     * TABLES then gets its table only on a fresh install, because onCreate runs only for a new
     * database.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Tables are created in this order. An entity whose DAO is requested must be listed here, or
     * onCreate does not create its table.
     */
    private static final Class<?>[] TABLES = { DownloadInfo.class, AlarmInfo.class, SleepInfo.class, TimeInfo.class,
            DelightMusic.class, Coupon.class, ActionLog.class, MediaAlbum.class, Media.class };

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // The first failing table stops the loop, and the RuntimeException keeps the
            // SQLException as its cause.
            for (Class<?> table : TABLES) {
                TableUtils.createTable(connectionSource, table);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // 只有版本1
    }

    public Dao<DownloadInfo, Integer> getDownloadDao() {
        return dao(DownloadInfo.class);
    }

    public Dao<AlarmInfo, Integer> getAlarmDao() {
        return dao(AlarmInfo.class);
    }

    public Dao<SleepInfo, Integer> getSleepDao() {
        return dao(SleepInfo.class);
    }

    public Dao<TimeInfo, Integer> getTimeDao() {
        return dao(TimeInfo.class);
    }

    public Dao<DelightMusic, Integer> getDelightMusicDao() {
        return dao(DelightMusic.class);
    }

    public Dao<Coupon, Integer> getCouponDao() {
        return dao(Coupon.class);
    }

    public Dao<ActionLog, Integer> getActionLogDao() {
        return dao(ActionLog.class);
    }

    public Dao<MediaAlbum, Integer> getMediaAlbumDao() {
        return dao(MediaAlbum.class);
    }

    public Dao<Media, Integer> getMediaDao() {
        return dao(Media.class);
    }

    private <T> Dao<T, Integer> dao(Class<T> clazz) {
        try {
            return getDao(clazz);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
