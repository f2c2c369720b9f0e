/*
 * Unpacks the bundled initial-data archive from the app assets into the cache folder "downloaded".
 * It then installs each language's databases, icons, messages and map files into the app's data
 * folders. It does this either on first setup (initializeEnvironment) or when the installed
 * version code is higher than the one stored in shared preferences (updateEnvironment). Both paths
 * clear that cache folder before extracting and delete it in a finally block, and both store the
 * current version code under keyPrevisousVersionCode when they complete. Progress goes to the
 * ProgressHandler passed to the constructor, and cancel() sets a flag that the setup loop and the
 * copy and extract helpers poll between steps. The update path backs up the system and user
 * databases of each language before replacing them, and moves backups back if a step throws.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.clashlog.CustomUncaughtExceptionHandler;
import jp.co.ralsato.j2g.okinawa2go.j2g.geofence.GeofenceNotifyUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;

/**
 * 初期データの展開・更新を行うクラス
 */
public class InitializeData {
    /**
     * Static, so it is shared across instances. updateEnvironment clears it at the start of each
     * update run. It is set only in the restore branch where a language has a system-DB backup but
     * neither a user DB nor a user-DB backup.
     */
    public static boolean restoreflg;

    /**
     * Polled by initializeEnvironment, copyFiles, copyData, extractZipFiles and
     * copyFilesFromCache, which return early once it is true without undoing work already done.
     * updateEnvironment never reads it itself; only the helpers it calls do.
     */
    protected boolean mIsExecCanceled;

    /**
     * Receives a current step count and a total. Both setup methods report 0 first, then counts
     * that rise toward the total they computed.
     */
    public static abstract class ProgressHandler {
        public abstract void onProgressed(final int current, final int total);
    }

    private Context mContext;
    ProgressHandler mProgressHandler;
    /**
     * Progress steps per language in initializeEnvironment: one loop pass reports progress through
     * progress+7, then progress advances by 8.
     */
    private static final int PROGRESS_TASK_NUM = 8;
    /**
     * One extra step for the shared slideshow resources, which are copied after all languages.
     */
    private static final int PROGRESS_TASK_SLIDESHOW_NUM = 1;
    /**
     * Chunk size for copyData and zip extraction; copyFile uses its own 4096-byte buffer.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024;
    /**
     * Per-language copy of sqlite3.db in the same database folder. It is made during an update and
     * deleted once the update succeeds.
     */
    private static final String BACKUP_APPLICATION_DATABASE_FILENAME = "sqlite3.bak";
    /**
     * Per-language copy of sqlite3_user.db, made during an update and deleted after a successful
     * one.
     */
    private static final String BACKUP_USER_DATABASE_FILENAME = "sqlite3_user.bak";

    /**
     * progressHandler is called without a null check in both setup methods, so it must not be
     * null.
     */
    public InitializeData(final Context context, final ProgressHandler progressHandler) {
        mContext = context;
        mProgressHandler = progressHandler;
        mIsExecCanceled = false;
    }

    /**
     * Only sets the flag. A running call stops at its next check and leaves files already
     * extracted or copied in place.
     */
    public void cancel() {
        mIsExecCanceled = true;
    }

    /*
     * update data (db,icons,messages,jtbmap)
     */
    public boolean updateEnvironment() {
        // Work happens only when the stored version code is lower than the installed one. A
        // missing key reads as -1, so the first run after install always proceeds. If the package
        // lookup fails, versionCode stays 0. Returns false only when a step inside the main try
        // throws; then the version code is not stored, so the next call tries again.
        boolean result = true;
        int versionCode = 0;
        PackageManager packageManager = mContext.getPackageManager();
        try {
            PackageInfo packageInfo;
            packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            OGLogUtility.OGLog(e.toString());
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        int lastCheckDataUpdateVersion = sp.getInt("keyPrevisousVersionCode", -1);
        Log.d("J2G", "LastCheckDataUpdateVersion: " + lastCheckDataUpdateVersion + ", NowAppVersion: " + versionCode);

        if (lastCheckDataUpdateVersion < versionCode) {
            GeofenceNotifyUtil.GeofenceFilterDelete(mContext);

            AppEnvironment app = new AppEnvironment(mContext);

            // アプリ配下の全ての起動中のサービスを停止する
            ServiceUtil.stopAllServiceForced(mContext);

            File cacheDirFile = mContext.getCacheDir();
            File cacheDownloadedDirFile = new File(cacheDirFile, "downloaded");
            File cacheLocalizedDirFile;
            // The languages come from a resource array here, not from the extracted archive as in
            // initializeEnvironment. If a listed language has no folder under localized, renaming
            // its sqlite3.db below fails and the run goes to the catch block.
            String[] langdirArray = mContext.getResources().getStringArray(R.array.language_list_server);
            int progress = 1;
            // Each language adds five increments (after the backup, the DB move, the column adds,
            // the searchable update and the commit), and extraction reports 1. With 2 languages,
            // max_progress is 13 and progress ends at 11, so the last report is 11 of 13.
            int max_progress = langdirArray.length * 6 + 1;
            restoreflg = false;
            SQLiteDatabase db = null;
            // 初期データ展開後に失敗した場合のみDBファイルを復元する
            boolean isRestoreRequired = false;
            try {
                mProgressHandler.onProgressed(0, max_progress);

                // Clearing first keeps leftovers from an earlier, interrupted run out of the copy
                // steps below.
                FileUtil.deleteFilesRecursive(cacheDownloadedDirFile);
                cacheDownloadedDirFile.mkdir();

                /**
                 * 壁紙画像があればAP更新時に削除する
                 */
                TopBackgroundImageUtil.deleteBackgroundImageOnAppUpdate(mContext);
                mProgressHandler.onProgressed(1,0);
                extractZipFiles("initialData/downloaded.jar", cacheDownloadedDirFile.getPath());
                // Only from this point can database files have been changed. A throw while
                // clearing the cache or extracting returns false without touching any database.
                isRestoreRequired = true;
                mProgressHandler.onProgressed(progress, max_progress);
                cacheLocalizedDirFile = new File(cacheDownloadedDirFile, "localized");
                for (String langDir : langdirArray) {
                    // Cleared only when the user DB is made by copying the existing system DB.
                    // That case later fills topic_menu_registered from the copied topic_menu
                    // table.
                    boolean isUserDb = true;
                    Log.d("J2G", "langdir: " + langDir);
                    app.setLangCode(langDir);
                    DatabaseUtil.initializeDatabaseInstance();
                    // 複製対象DBファイル
                    String dbSrcFileName = app.getDatabaseDirPath() + "sqlite3.db";
                    File targetDbFile = new File(dbSrcFileName);
                    String userDbSrcFileName = app.getDatabaseDirPath() + "sqlite3_user.db";
                    File targetUserDbFile = new File(userDbSrcFileName);

                    String backupDbSrcFileName = app.getDatabaseDirPath() + BACKUP_APPLICATION_DATABASE_FILENAME;
                    File targetBackupDbFile = new File(backupDbSrcFileName);

                    String backupUserDbSrcFileName = app.getDatabaseDirPath() + BACKUP_USER_DATABASE_FILENAME;
                    File targetBackupUserDbFile = new File(backupUserDbSrcFileName);

                    // DBコピー元のパス
                    String dbSrcDirPath = cacheLocalizedDirFile.getPath() + "/" + langDir ;

                    // アイコン・メッセージ・地図データをコピーする
                    copyFilesFromCache(dbSrcDirPath, "icons", new File(app.getIconsDirPath()));
                    copyFilesFromCache(dbSrcDirPath, "messages", new File(app.getMessagesDirPath()));
                    copyFilesFromCache(dbSrcDirPath, "jtbmap", new File(app.getJTBmapDirPath()));
                    //パターン判定（新規、上書き、変化なし）

                    if (!targetUserDbFile.exists()) {
                        //ユーザーDBが存在しない場合
                        Log.d("J2G", "dstFile.NOT.exists: " + targetUserDbFile.getPath());
                        // With no user DB, the bundled one is moved in when there is no system DB
                        // or when the previous version code is above 36. Otherwise the existing
                        // system DB is copied to become the user DB. A fresh install reads -1, so
                        // it takes the first branch only if no system DB exists yet.
                        if (!targetDbFile.exists() ||
                                (lastCheckDataUpdateVersion > 36)) {
                            // システム用DBが存在しない場合、
                            // または、前回のバージョンコードが36より大きい場合、
                            // ダウンロードしたユーザーDBを移す
                            File dbExistDirFile = new File(app.getDatabaseDirPath());
                            if (!dbExistDirFile.exists()) {
                                dbExistDirFile.mkdirs();
                            }
                            String bundledUserDbPath = cacheLocalizedDirFile.getPath() + File.separator + langDir + File.separator + "sqlite3_user.db";
                            File bundledUserDbFile = new File(bundledUserDbPath);
                            // renameTo reports failure by returning false rather than throwing.
                            // The explicit throw is what sends the run into the catch block.
                            if (!bundledUserDbFile.renameTo(targetUserDbFile)) {
                                Log.d("J2G", "failed to rename the userDB file.");
                                throw new RuntimeException("failed to rename the userDB file.");
                            }
                        } else {
                            // 既存のシステム用DBからユーザーDBを作る
                            copyFile(targetDbFile, targetUserDbFile);
                            DatabaseUtil.setUserDbVersion(app);
                            isUserDb = false;
                        }
                    } else {
                        // ユーザーDBが存在する場合
                        Log.d("J2G", "dstFile.exists: " + targetUserDbFile.getPath());
                        // When the version check passes, the existing user DB is kept as it is.
                        // Either way, a backup copy of the resulting user DB is made below.
                        boolean checkRet = DatabaseUtil.checkUserDbVersion(app);
                        if (!checkRet) { // ユーザーDBバージョンが違う場合、新しいユーザーDBで上書して、バックアップする
                            String bundledUserDbPath = cacheLocalizedDirFile.getPath() + File.separator + langDir + File.separator + "sqlite3_user.db";
                            File bundledUserDbFile = new File(bundledUserDbPath);

                            // 現状のシステムのデータベース(USER_DATABASE_FILENAME)をバックアップする
                            copyFile(targetUserDbFile, targetBackupUserDbFile);
                            targetUserDbFile.delete();

                            if (!bundledUserDbFile.renameTo(targetUserDbFile)) {
                                throw new RuntimeException("failed to rename the userDB file.(Overwrite abnormal DB file)");
                            }
                        }
                        // Any earlier backup is deleted, and the user DB produced by whichever
                        // branch above ran is copied to the backup name.
                        if (targetBackupUserDbFile.exists()){
                            targetBackupUserDbFile.delete();
                        }
                        // 現状のシステムのデータベース(USER_DATABASE_FILENAME)をバックアップする
                        copyFile(targetUserDbFile, targetBackupUserDbFile);
                    }

                    // 現状のシステムのデータベース(APP_DATABASE_FILENAME)をバックアップする
                    if (targetDbFile.exists()){
                        // The system DB is renamed rather than copied, so until the bundled DB is
                        // moved in, this language has no sqlite3.db.
                        if (!targetDbFile.renameTo(targetBackupDbFile)) {
                            throw new RuntimeException("failed to rename the DB backup file.");
                        }
                    }

                    mProgressHandler.onProgressed(progress, max_progress);
                    progress++;

                    // システムのデータベース(APP_DATABASE_FILENAME)を移す
                    File bundledDbFile = new File(dbSrcDirPath + "/" + "sqlite3.db");
                    // Normally absent after the rename above. Deleting any leftover lets the
                    // bundled file take the name.
                    if (targetDbFile.exists()) {
                        targetDbFile.delete();
                    }
                    if (!bundledDbFile.renameTo(targetDbFile)) {
                        throw new RuntimeException("failed to rename the DB file.");
                    }
                    mProgressHandler.onProgressed(progress, max_progress);
                    progress++;


                    // The statements below name tables as user_db.*, so the connection returned
                    // here must have the user DB attached under that schema name. Every change for
                    // this language runs in one transaction; the catch block ends it without
                    // marking it successful, which rolls it back.
                    db = DatabaseUtil.getDataBase(app);
                    db.beginTransaction();

                    DatabaseUtil.createTableSlideShowPersonalItemId(db);
                    DatabaseUtil.createTableForApi(db);
                    // SQLite rejects ADD COLUMN for a column that already exists. The bundled
                    // sqlite3.db must therefore lack these four columns, or the throw sends the
                    // update into the catch block.
                    db.execSQL("ALTER TABLE searchable ADD COLUMN cosLatitude real NULL");//searchable テーブル	cosLatitude 列追加
                    db.execSQL("ALTER TABLE searchable ADD COLUMN sinLatitude real NULL");//searchable テーブル	sinLatitude 列追加
                    db.execSQL("ALTER TABLE searchable ADD COLUMN cosLongitude real NULL");//searchable テーブル	cosLongitude 列追加
                    db.execSQL("ALTER TABLE searchable ADD COLUMN sinLongitude real NULL");//searchable テーブル	sinLongitude 列追加
                    mProgressHandler.onProgressed(progress, max_progress);
                    progress++;
                    UpdateDBData.updateSearchableAddColumn(db);
                    mProgressHandler.onProgressed(progress, max_progress);
                    progress++;

                    // IF NOT EXISTS keeps the stamp rows of a user DB that was kept as is.
                    db.execSQL("CREATE TABLE IF NOT EXISTS user_db.stamp_chk (category2 text, spotitemid text, spotstampdate text, stamprallydate text)");
                    if (isUserDb == false) {
                        Log.d("J2G", "userDBCreateing");

                        db.execSQL("CREATE TABLE IF NOT EXISTS user_db.topic_menu_registered (id integer not null, registered integer, unique(id))");

                        // Copies the id and registered value of each topic_menu row. Because of
                        // unique(id), the insert fails if topic_menu holds duplicate ids.
                        db.execSQL("INSERT INTO user_db.topic_menu_registered SELECT id, registered FROM user_db.topic_menu");
                        Log.d("J2G", "topic_menu_registered");
                    }
                    // モデルコースに無いスポットのスタンプ情報を削除する
                    db.execSQL("DELETE FROM user_db.stamp_chk WHERE NOT EXISTS (SELECT 1 FROM modelcourse_spot WHERE user_db.stamp_chk.spotitemid = modelcourse_spot.spotitemid)");

                    db.setTransactionSuccessful();
                    db.endTransaction();
                    mProgressHandler.onProgressed(progress, max_progress);
                    progress++;
                    DatabaseUtil.initializeDatabaseInstance();
                }
            } catch (Exception e) {
                // A boolean resource decides whether the stack trace is saved.
                if (mContext.getResources().getBoolean(R.bool.app_function_system_background_update_save_stacktrace_to_preference)) {
                    // バックグラウンド更新処理でエラーが発生した場合のstacktraceを保存する
                    CustomUncaughtExceptionHandler.saveStackTraceToPreference(mContext, e);
                }

                OGLogUtility.OGLog( e.toString());
                result = false;

                if (isRestoreRequired) {
                    // DB更新トランザクションを ロールバック する
                    if (db != null) {
                        try {
                            // Ending without setTransactionSuccessful rolls back the open
                            // transaction. If none is open, for example when the failure came
                            // after a commit, this throws, hence the inner catch.
                            db.endTransaction();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        db = null;
                    }

                    // Runs for every language that has backup files. A language without any
                    // backup file was not touched and is left as it is.
                    for (String restoredbDir : langdirArray) {
                        app.setLangCode(restoredbDir);
                        String dbBackupSrcFileName = app.getDatabaseDirPath() + BACKUP_APPLICATION_DATABASE_FILENAME;
                        File backupDbFile = new File(dbBackupSrcFileName);
                        String dbSrcFileName = app.getDatabaseDirPath() + "sqlite3.db";
                        File dbFile = new File(dbSrcFileName);
                        String userBackupDbSrcFileName = app.getDatabaseDirPath() + BACKUP_USER_DATABASE_FILENAME;
                        File backupUserDbFile = new File(userBackupDbSrcFileName);
                        String userDbSrcFileName = app.getDatabaseDirPath() + "sqlite3_user.db";
                        File userDbFile = new File(userDbSrcFileName);

                        if (!backupDbFile.exists() && !backupUserDbFile.exists()) {
                            continue;
                        }

                        // The possibly half-updated system DB is removed before any backup is
                        // moved back.
                        if (dbFile.exists()) {
                            dbFile.delete();
                        }

                        // When a user-DB backup exists, it replaces the current user DB, and the
                        // system-DB backup, if any, goes back to sqlite3.db.
                        if (backupUserDbFile.exists()) {
                            userDbFile.delete();
                            backupUserDbFile.renameTo(userDbFile);

                            if (backupDbFile.exists()) {
                                backupDbFile.renameTo(dbFile);
                            }
                        } else if (userDbFile.exists()) {
                            userDbFile.renameTo(dbFile);
                        } else {
                            // ユーザーDBが無い場合、次回起動時に空のユーザーDBを再度作らせる
                            restoreflg = true;
                            if (userDbFile.exists()) {
                                userDbFile.delete();
                            }
                        }
                    }
                }
            } finally {
                // Runs on both success and failure, so the extracted archive never stays in the
                // cache.
                FileUtil.deleteFilesRecursive(cacheDownloadedDirFile);
                cacheDownloadedDirFile.delete();
            }

            if (result) {
                // 言語ごとに画像・トピック等のファイルと不要テーブルを削除する
                for (String finalLangdir : langdirArray) {
                    app.setLangCode(finalLangdir);
                    // After a successful update, the images, thumbnails, topics and video folders
                    // are emptied for every listed language.
                    FileUtil.deleteFilesRecursive(new File(app.getImagesDirPath()));
                    FileUtil.deleteFilesRecursive(new File(app.getThumbnailDirPath()));
                    FileUtil.deleteFilesRecursive(new File(app.getTopicsDirPath()));
                    FileUtil.deleteFilesRecursive(new File(app.getVideoDirPath()));

                    //---------言語分の不要テーブル削除
                    SQLiteDatabase deleteTopicDb = DatabaseUtil.getDataBase(app);
                    //---------不要テーブル削除
                    deleteTopicDb.beginTransaction();
                    // A user DB made by copying the system DB still carries the system's tables.
                    // These drops remove any such copies from user_db, leaving only the user
                    // tables.
                    deleteTopicDb.execSQL("DROP TABLE IF EXISTS user_db._slideshow_resource_itemid");
                    deleteTopicDb.execSQL("DROP TABLE IF EXISTS user_db.latest_update_log");
                    deleteTopicDb.execSQL("DROP TABLE IF EXISTS user_db.searchable");
                    deleteTopicDb.execSQL("DROP TABLE IF EXISTS user_db.slideshow_resource");
                    deleteTopicDb.execSQL("DROP TABLE IF EXISTS user_db.spot");
                    deleteTopicDb.execSQL("DROP TABLE IF EXISTS user_db.spot_category");
                    deleteTopicDb.execSQL("DROP TABLE IF EXISTS user_db.tag");
                    deleteTopicDb.execSQL("DROP TABLE IF EXISTS user_db.topic_menu");
                    deleteTopicDb.execSQL("DROP TABLE IF EXISTS user_db.tour");
                    deleteTopicDb.execSQL("DROP TABLE IF EXISTS user_db.tour_category");
                    deleteTopicDb.execSQL("DROP TABLE IF EXISTS user_db.update_log");
                    deleteTopicDb.execSQL("DROP TABLE IF EXISTS user_db.modelcourse");
                    deleteTopicDb.execSQL("DROP TABLE IF EXISTS user_db.modelcourse_spot");

                    deleteTopicDb.setTransactionSuccessful();
                    deleteTopicDb.endTransaction();
                    // SQLite cannot VACUUM inside a transaction, so this follows endTransaction;
                    // it rebuilds the file after the drops.
                    deleteTopicDb.execSQL("VACUUM");

                    DatabaseUtil.setUserDbVersion(app);

                    String backupDbSrcFileName = app.getDatabaseDirPath() + BACKUP_APPLICATION_DATABASE_FILENAME;
                    File targetBackupDbFile = new File(backupDbSrcFileName);
                    String userBackupDbSrcFileName = app.getDatabaseDirPath() + BACKUP_USER_DATABASE_FILENAME;
                    File targetBackupUserDbFile = new File(userBackupDbSrcFileName);
                    // Once this language has been cleaned, its backups are deleted.
                    if (targetBackupDbFile.exists()) {
                        targetBackupDbFile.delete();
                    }

                    if (targetBackupUserDbFile.exists()) {
                        targetBackupUserDbFile.delete();
                    }
                }

                mProgressHandler.onProgressed(progress, max_progress);
                SharedPreferences.Editor editor = sp.edit();
                // Stored only on success, so a failed update is retried on the next call with the
                // same installed version.
                editor.putInt("keyPrevisousVersionCode", versionCode);
                editor.commit();
                // アプリ配下のサービスの状態を確認する
                ServiceUtil.checkAllService(mContext);
            }
        }

        return result;
    }

    /*
     * ファイルをコピーする
     */
    public static void copyFile(File srcFile, File dstFile) throws IOException {
        // Creates the parent folders first, then streams in 4096-byte blocks, overwriting any
        // existing dstFile. Both catch blocks only log and rethrow, so callers get the original
        // exception.
        dstFile.getParentFile().mkdirs();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(dstFile);
            byte[] buffer = new byte[4096];
            while (true) {
                int read = in.read(buffer);
                if (-1 == read) {
                    break;
                }
                out.write(buffer, 0, read);
            }
        } catch (FileNotFoundException e) {
            OGLogUtility.OGLog(e.toString());
            throw e;
        } catch (IOException e) {
            OGLogUtility.OGLog(e.toString());
            throw e;
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /*
     * 初期データ (db,icons,messages,jtbmap,web,slideshow) を展開する
     */
    public boolean initializeEnvironment() {
        // Always extracts and installs, with no version check. Returns true when finished or
        // cancelled, and false only on IOException. A cancel returns true without storing the
        // version code.
        File cacheDownloadedDirFile = new File(mContext.getCacheDir(), "downloaded");
        try {
            FileUtil.deleteFilesRecursive(cacheDownloadedDirFile);
            cacheDownloadedDirFile.mkdir();
            extractZipFiles("initialData/downloaded.jar", cacheDownloadedDirFile.getPath());
            File cacheLocalizedDirFile = new File(cacheDownloadedDirFile, "localized");
            File cacheSharedDirFile = new File(cacheDownloadedDirFile, "shared");
            // Languages are the folders the archive holds under localized, so a language present
            // only in the resource list gets nothing here.
            String[] langdirArray = cacheLocalizedDirFile.list();
            // With 2 languages, max_progress is 2*8+1 = 17. The first pass reports 1 to 8, the
            // second 9 to 16, and the slideshow step reports 17.
            int max_progress = langdirArray.length * PROGRESS_TASK_NUM + PROGRESS_TASK_SLIDESHOW_NUM;
            mProgressHandler.onProgressed(0, max_progress);
            int progress = 1;
            for (String langDir : langdirArray) {
                if (mIsExecCanceled) {
                    return true;
                }
                AppEnvironment app = new AppEnvironment(mContext);
                app.setLangCode(langDir);
                String dbSrcDirPath = cacheLocalizedDirFile.getPath() + "/" + langDir;
                File dbDstDirFile = new File(app.getDatabaseDirPath());
                if (!dbDstDirFile.exists()) {
                    dbDstDirFile.mkdirs();
                }
                // Copied rather than moved, overwriting any existing files of the same name in the
                // database folder.
                copyFilesFromCache(dbSrcDirPath, "sqlite3.db", dbDstDirFile);
                copyFilesFromCache(dbSrcDirPath, "sqlite3_user.db", dbDstDirFile);
                mProgressHandler.onProgressed(progress, max_progress);

                // Opened by path rather than through DatabaseUtil; only this file gets the schema
                // changes, and it is closed before the next language.
                SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabaseFilePath(), null, SQLiteDatabase.OPEN_READWRITE);
                db.beginTransaction();
                DatabaseUtil.createTableSlideShowPersonalItemId(db);
                DatabaseUtil.createTableForApi(db);
                // These column additions match updateEnvironment. An SQLite error here is not an
                // IOException, so it escapes this method after the finally block clears the cache.
                db.execSQL("ALTER TABLE searchable ADD COLUMN cosLatitude real NULL");//searchable テーブル	cosLatitude 列追加
                db.execSQL("ALTER TABLE searchable ADD COLUMN sinLatitude real NULL");//searchable テーブル	sinLatitude 列追加
                db.execSQL("ALTER TABLE searchable ADD COLUMN cosLongitude real NULL");//searchable テーブル	cosLongitude 列追加
                db.execSQL("ALTER TABLE searchable ADD COLUMN sinLongitude real NULL");//searchable テーブル	sinLongitude 列追加
                mProgressHandler.onProgressed(progress + 1, max_progress);
                UpdateDBData.updateSearchableAddColumn(db);
                mProgressHandler.onProgressed(progress + 2, max_progress);
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();

                copyFilesFromCache(dbSrcDirPath, "icons", new File(app.getIconsDirPath()));
                mProgressHandler.onProgressed(progress + 3, max_progress);
                copyFilesFromCache(dbSrcDirPath, "messages", new File(app.getMessagesDirPath()));
                mProgressHandler.onProgressed(progress + 4, max_progress);
                copyFilesFromCache(dbSrcDirPath, "jtbmap", new File(app.getJTBmapDirPath()));
                mProgressHandler.onProgressed(progress + 5, max_progress);

                // The video, images, thumbnail and topics folders are created empty; nothing from
                // the archive is copied into them.
                File videoDirFile = new File(app.getVideoDirPath());
                if (!videoDirFile.exists()) {
                    videoDirFile.mkdirs();
                }
                File imagesDirFile = new File(app.getImagesDirPath());
                if (!imagesDirFile.exists()) {
                    imagesDirFile.mkdirs();
                }
                File thumbnailDirFile = new File(app.getThumbnailDirPath());
                if (!thumbnailDirFile.exists()) {
                    thumbnailDirFile.mkdirs();
                }
                File topicsDirFile = new File(app.getTopicsDirPath());
                if (!topicsDirFile.exists()) {
                    topicsDirFile.mkdirs();
                }
                mProgressHandler.onProgressed(progress + 6, max_progress);
                // The web pages come from the assets folder initialData/web, not from the archive,
                // and are copied into each language's HTML folder.
                copyFiles(null, "initialData/web", new File(app.getHtmlDirPath()));
                mProgressHandler.onProgressed(progress + 7, max_progress);
                progress += PROGRESS_TASK_NUM;
            }

            // スライドショー用リソース
            AppEnvironment app = new AppEnvironment(mContext);
            // Slideshow folders are shared, not per language. Indices 0, 1 and 2 are created, but
            // only common and music are filled from the archive.
            File slideshowCommonDirFile = new File(app.getSlideshowResourceDirPath(0));
            if (!slideshowCommonDirFile.exists()) {
                slideshowCommonDirFile.mkdirs();
            }
            File slideshowMusicDirFile = new File(app.getSlideshowResourceDirPath(1));
            if (!slideshowMusicDirFile.exists()) {
                slideshowMusicDirFile.mkdirs();
            }
            File slideshowResourceDirFile = new File(app.getSlideshowResourceDirPath(2));
            if (!slideshowResourceDirFile.exists()) {
                slideshowResourceDirFile.mkdirs();
            }
            File cacheSlideshowDirFile = new File(cacheSharedDirFile, "slideshow");
            copyFilesFromCache(cacheSlideshowDirFile.getPath(), "common", slideshowCommonDirFile);
            copyFilesFromCache(cacheSlideshowDirFile.getPath(), "music", slideshowMusicDirFile);
            mProgressHandler.onProgressed(progress, max_progress);
            if (mIsExecCanceled) {
                return true;
            }
            // Also cleared in the finally block, which covers the cancel returns and the
            // IOException path as well.
            FileUtil.deleteFilesRecursive(cacheDownloadedDirFile);
            cacheDownloadedDirFile.delete();

            int versionCode = 0;
            PackageManager packageManager = mContext.getPackageManager();
            try {
                PackageInfo packageInfo;
                packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
                versionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                OGLogUtility.OGLog(e.toString());
            }
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            editor.putInt("keyPrevisousVersionCode", versionCode);
            editor.commit();
            return true;
        } catch (IOException e) {
            OGLogUtility.OGLog(e.toString());
            return false;
        } finally {
            FileUtil.deleteFilesRecursive(cacheDownloadedDirFile);
            cacheDownloadedDirFile.delete();
        }
    }

    /*
     * assets 配下のファイル・ディレクトリを再帰的にコピーする
     */
    private void copyFiles(final String parentPath, final String filename, final File toDir) throws IOException {
        // assetPath is built from parentPath and filename. A directory has each child copied into
        // toDir/child. A file goes inside toDir only if toDir is an existing directory; otherwise
        // toDir itself is the target path. Example: for initialData/web with a child index.html,
        // the recursion passes toDir html/index.html, which is not a directory, so the file is
        // written to html/index.html.
        if (mIsExecCanceled) {
            return;
        }
        String assetPath;
        if (parentPath != null) {
            assetPath = parentPath + File.separator + filename;
        } else {
            assetPath = filename;
        }
        if (isDirectory(assetPath)) {
            if (!toDir.exists()) {
                toDir.mkdirs();
            }
            for (String childName : mContext.getAssets().list(assetPath)) {
                copyFiles(assetPath, childName, new File(toDir, childName));
            }
        } else {
            File toFile = toDir.isDirectory() ? new File(toDir, filename) : new File(toDir.getParentFile(), filename);
            copyData(mContext.getAssets().open(assetPath), new FileOutputStream(toFile));
        }
    }

    /*
     * assets 上のパスがディレクトリかどうか（ファイルでも無い場合は例外）
     */
    private boolean isDirectory(final String path) throws IOException {
        boolean isDir;
        // AssetManager.list returns an empty array for a plain file, so a non-empty listing means
        // a directory. Otherwise opening the path confirms it exists as a file; open throws
        // IOException if it does not.
        if (mContext.getAssets().list(path).length > 0) {
            isDir = true;
        } else {
            mContext.getAssets().open(path).close();
            isDir = false;
        }
        return isDir;
    }

    /**
     * Closes both buffered wrappers after copying, ignoring errors on close. The flush inside try
     * lets write errors surface before the close attempts.
     */
    private void copyData(final InputStream in, final OutputStream out) throws IOException {
        if (mIsExecCanceled) {
            return;
        }
        BufferedInputStream bin = new BufferedInputStream(in);
        BufferedOutputStream bout = new BufferedOutputStream(out);
        try {
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            while (true) {
                int read = bin.read(buffer, 0, DEFAULT_BUFFER_SIZE);
                if (read <= 0) {
                    break;
                }
                bout.write(buffer, 0, read);
            }
            bout.flush();
        } finally {
            try {
                bin.close();
            } catch (IOException e) {
            }
            try {
                bout.close();
            } catch (IOException e) {
            }
        }
    }

    public void extractZipFiles(String zipName, String dest) throws IOException {
        // The default pattern .+$ matches any non-empty path, and every entry path starts with
        // dest, so all entries are extracted.
        extractZipFiles(zipName, dest, ".+$");
    }

    /*
     * assets 上のZIPファイルを展開する（正規表現に一致するエントリのみ）
     */
    public void extractZipFiles(String zipName, String dest, String regular) throws IOException {
        // The pattern is tested with find against dest + "/" + entry name, so it can match
        // anywhere in the full path. File entries create their parent folders first, so the order
        // of entries in the archive does not matter. Existing files are overwritten.
        Pattern pattern = Pattern.compile(regular);
        InputStream in = mContext.getAssets().open(zipName, AssetManager.ACCESS_STREAMING);
        ZipInputStream zipIn = new ZipInputStream(in);
        try {
            for (ZipEntry entry = zipIn.getNextEntry(); entry != null; entry = zipIn.getNextEntry()) {
                // A cancel returns mid-archive; the finally block still closes the stream, and the
                // entries already written stay.
                if (mIsExecCanceled) {
                    return;
                }
                String entryName = entry.getName();
                String entryPath = dest + "/" + entryName;
                if (pattern.matcher(entryPath).find()) {
                    LogEx.d(entryPath);
                    if (!entry.isDirectory()) {
                        new File(dest + File.separator + entryName).getParentFile().mkdirs();
                        FileOutputStream out = new FileOutputStream(entryPath);
                        try {
                            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                            while (true) {
                                int read = zipIn.read(buffer, 0, DEFAULT_BUFFER_SIZE);
                                // ZipInputStream.read returns -1 at the end of the current entry,
                                // so this loop copies exactly one entry.
                                if (read <= -1) {
                                    break;
                                }
                                out.write(buffer, 0, read);
                            }
                        } finally {
                            out.close();
                        }
                    } else {
                        new File(dest + File.separator + entryName).mkdirs();
                    }
                }
                zipIn.closeEntry();
            }
        } finally {
            zipIn.close();
        }
    }

    /*
     * キャッシュ上のファイル・ディレクトリを再帰的にコピーする
     */
    private void copyFilesFromCache(String fromPath, String filename, File toDir) throws IOException {
        // A missing source is skipped without error, so a language without, for example, an icons
        // folder leaves its target untouched. Directories recurse with the same toDir-as-target
        // rule as copyFiles. File contents move through a channel transfer from offset 0 to the
        // source size, and an existing target is overwritten.
        if (mIsExecCanceled) {
            return;
        }
        File fromFile = new File(fromPath, filename);
        if (fromFile.exists()) {
            if (fromFile.isDirectory()) {
                if (!toDir.exists()) {
                    toDir.mkdirs();
                }
                for (String childName : fromFile.list()) {
                    copyFilesFromCache(fromFile.getPath(), childName, new File(toDir, childName));
                }
            } else if (fromFile.isFile()) {
                File toFile = toDir.isDirectory() ? new File(toDir, filename) : new File(toDir.getParentFile(), filename);
                LogEx.d("InitializeData: copyFilesFromCache: from: " + fromPath + ", fileName: " + filename
                        + ", toDir: " + toDir);
                FileChannel srcChannel = new FileInputStream(fromFile).getChannel();
                FileChannel dstChannel = new FileOutputStream(toFile).getChannel();
                srcChannel.transferTo(0L, srcChannel.size(), dstChannel);
                srcChannel.close();
                dstChannel.close();
            }
        }
    }

}
