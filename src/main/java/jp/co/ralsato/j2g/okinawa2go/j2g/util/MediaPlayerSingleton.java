/*
 * One shared MediaPlayer that plays background music for the slideshow. getInstance creates it on
 * first use, swaps in the latest Context on every call, and runs initiate when no sound is loaded
 * or a reload is forced. initiate looks up the newest sound file in the slideshow database and
 * loads it through a content provider URI. start then plays only if permission is on, the screen
 * is not locked and a file is loaded.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;

public final class MediaPlayerSingleton extends MediaPlayer {

	private static MediaPlayerSingleton singletonInstance;
	private String soundFileName;
	private String prevSoundFileName;
	private Context context;

	private MediaPlayerSingleton() {
	}

	@Override
	public void start() {
		// Every gate must pass; otherwise the call is silently ignored.
		if (!isPlaying() && 
				isSoundStartPermission &&
				!isScreenLocked &&
				soundFileName != null)
		{
			super.start();
		}
	}

	public void initiate() {

		// 読み込み用ファイル名の取得
		AppEnvironment environment = new AppEnvironment(context);
		// スライドショーDBファイルの存在
		boolean isExists = new File(environment.getDatabaseFilePath()).exists();
		if (isExists) {
			SQLiteDatabase db = DatabaseUtil.getDataBase(environment);
			Cursor cursor = null;
			// Cleared only when the database file exists; otherwise the previous name carries into
			// the load step below.
			soundFileName = null;
			try {
				cursor = 
					db.rawQuery(
						"SELECT fileName " +
						"FROM slideshow_resource " +
						"WHERE kbn = 1 " +
						"ORDER BY lastmodified desc",
						null);
				// Rows are sorted newest first, so the first row is the most recently modified
				// sound resource.
				if (cursor.moveToFirst()) {
					soundFileName = cursor.getString(0);
				}

			} catch (SQLiteException e) {
		    	OGLogUtility.OGLog(e.toString());

			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		try {
			if( soundFileName == null ){
				// BGMファイルなし
				prevSoundFileName = null;
				super.reset();

			} else if( !soundFileName.equals(prevSoundFileName) ||
					   !super.isPlaying() ){
				// ファイルが変わった、または再生中でない時はsetDataSource(=ロード)する
				prevSoundFileName = soundFileName;
				// reset returns the player to its idle state, which setDataSource requires;
				// prepare then loads synchronously on the calling thread.
				super.reset();
				super.setDataSource(
					context,
					Uri.parse(
						"content://" +
						context.getString(R.string.sound_content_provider_authorities) +
						"/" + soundFileName));
				super.prepare();
			}
		} catch (Exception ex) {
			LogEx.d("initiate: " + ex);
			// Clearing both names makes the next getInstance call retry initiate.
			soundFileName = null;
			prevSoundFileName = null;
		}
	}

	public static MediaPlayerSingleton getInstance(Context mContext) {
		return getInstance(mContext, false);
	}

	public static MediaPlayerSingleton getInstance(Context mContext, boolean forceInitiate) {
		if (singletonInstance == null) {
			singletonInstance = new MediaPlayerSingleton();
		}
		singletonInstance.context = mContext;

		if (singletonInstance.soundFileName == null || forceInitiate) {
			singletonInstance.initiate();
		}
		return singletonInstance;
	}

	//	音声再生の可否
	private boolean isSoundStartPermission = true;
	//	画面の表示状態
	private boolean isScreenLocked = false;

	public String getUseSoundFileName() {
		return soundFileName;
	}

	public boolean isSoundStartPermission() {
		return isSoundStartPermission;
	}

	public void setSoundStartPermission(boolean isSoundStartPermission) {
		this.isSoundStartPermission = isSoundStartPermission;
	}

	public static final String PLAY_ACTIVITY = "jp.co.softbank.j2g.omotenashiIoT.SlideshowActivity";
	/**
	 * 	trueの間はstart()で再生を開始しない。
	 * @param screenLocked
	 */
    public void setScreenLocked(boolean screenLocked) {
		this.isScreenLocked = screenLocked;
	}
}
