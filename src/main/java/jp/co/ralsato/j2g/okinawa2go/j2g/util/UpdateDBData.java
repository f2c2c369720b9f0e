/*
 * Brings the local SQLite content database up to date with the server's change log. UpdateDataTask
 * runs in the background under a partial wake lock. It downloads new change entries into
 * update_log, applies pending deletions, then downloads and stores each pending added or updated
 * item through an AbstractRecordData handler picked by server table name. After that it refreshes
 * the per-language map files, rebuilds the searchable table, copies function flags into shared
 * preferences and, when forced, downloads RSS photos. The outer class's context, environment,
 * table map and wake lock are shared with the task, and progress is reported through
 * ProgressHandler as a running finished/total count.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.AbstractRecordData;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.RecordDataModelCourse;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.RecordDataSlideshowResource;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.RecordDataSpot;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.RecordDataSpotCategory;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.RecordDataTag;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.RecordDataTopicMenu;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.RecordDataTour;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.RecordDataTourCategory;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.RecordDataUpdateLog;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.rss.RSSParser;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.toplauncher.LauncherItem;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.toplauncher.LauncherItemDataUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateDBData {

	protected Context mContext;
	protected AppEnvironment mEnv;
	protected ProgressHandler mProgressHandler;
	/**
	 * Extra step added to the total for the searchable rebuild; it is added at the start of the
	 * apply phase and completed after initializeSearchable.
	 */
	static int PROGRESS_TASK = 1;
	/**
	 * Progress types passed as the third argument of onProgressed, so a handler can tell
	 * update-log progress from RSS photo progress.
	 */
	public static int PROGRESS_TYPE_UPDATELOG = 1;
	public static int PROGRESS_TYPE_RSSIMAGE  = 2;
	/**
	 * Rows of {server table name, local table name}, searched by getTableName.
	 */
	protected String[][] mDatabaseMap;
	/**
	 * Created in the constructor, acquired in onPreExecute and released in onPostExecute or
	 * onCancelled.
	 */
	private PowerManager.WakeLock mWakeLock;

	public UpdateDBData(Context context,final ProgressHandler progressHandler) {
		mContext = context;
		mEnv = new AppEnvironment(mContext);
		mProgressHandler = progressHandler;
		// Lookup is by the first column; a server name missing from this table maps to an empty
		// local name.
		mDatabaseMap = new String[][] {
			    {"contents", "spot"},
			    {"tour", "tour"},
			    {"c_category", "spot_category"},
			    {"t_category", "tour_category"},
			    {"imgandsound", "slideshow_resource"},
			    {"topic", "topic_menu"},
			    {"tag", "tag"},
			    {"model", "modelcourse"},
			    {"updatelog", "update_log"},
		};

		// A partial wake lock keeps the CPU running while the screen is off, so a long download is
		// not suspended; it is tagged with the class name.
		PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
	}

	/** Fills the cos/sin columns of the searchable table from latitude and longitude. */
	public static void updateSearchableAddColumn(SQLiteDatabase db) {
		// Reads every searchable row; the compiled UPDATE below is reused for each row by
		// rebinding its five parameters.
		Cursor oCursor = db.rawQuery("SELECT id, latitude, longitude FROM searchable", null);
		SQLiteStatement oStmt = db.compileStatement("UPDATE searchable SET cosLatitude=?, sinLatitude=?, cosLongitude=?, sinLongitude=? WHERE id=?");

		for (boolean hasNext = oCursor.moveToFirst();hasNext;hasNext=oCursor.moveToNext())
		{
			long id = oCursor.getLong(0);
			// Stored values are degrees and Math.cos/sin take radians, e.g. latitude 26.2 becomes
			// 0.4573 rad, giving cosLatitude 0.8973 and sinLatitude 0.4415.
			double dLatitude = Math.toRadians(oCursor.getDouble(1));
			double dLongitude = Math.toRadians(oCursor.getDouble(2));
			oStmt.bindDouble(1,  Math.cos(dLatitude));
			oStmt.bindDouble(2,  Math.sin(dLatitude));
			oStmt.bindDouble(3,  Math.cos(dLongitude));
			oStmt.bindDouble(4,  Math.sin(dLongitude));
			oStmt.bindLong(5,  id);
			oStmt.execute();
		}
		oCursor.close();
	}

	//DBデータ更新状況を通知するためのプログレス
	public static abstract class ProgressHandler {
		/**
		 * Receives the finished count, the current total and one of the PROGRESS_TYPE_* values.
		 */
		public abstract void onProgressed(int finishContentsNum,int contentsAllNum,int progressType);
	}

	public class UpdateDataTask extends AsyncTask<Void,Void,Void> {

		/**
		 * Baseline date read by getLastModified and sent in every server URL; it is not reassigned
		 * later in the run.
		 */
		String mLastModified;
		long mLastUpdaeDate = 0;

		boolean mIsForced;
		/**
		 * Set when latest_update_log already has a row, so updateLastModified picks UPDATE instead
		 * of INSERT.
		 */
		boolean mIsExistLatestUpdateLog = false;
		boolean mIsFirstStart;

		protected int contentsAllNum = 0;
		protected int finishContentsNum = 0;
		ProgressHandler mUpdateDataTaskProgressHandler;

		/**
		 * Passed only to the update log download, not to per-item downloads.
		 */
		String mLimit = null;

		public UpdateDataTask(ProgressHandler handler,boolean forceFlag,boolean isFirstStart,long lastUpdaeDate,String limit){

			// A null handler is replaced by a no-op, so every progress call below can skip a null
			// check.
			if (handler != null) {
				this.mUpdateDataTaskProgressHandler = handler;
			} else {
				this.mUpdateDataTaskProgressHandler = new ProgressHandler(){
					@Override
					public void onProgressed(int finishContentsNum,int contentsAllNum,int progressType) {
					}
				};
			}

			this.mIsForced = forceFlag;
			this.mIsFirstStart = isFirstStart;
			this.mLastUpdaeDate = lastUpdaeDate;
			mLimit = limit;
		}

		protected void onPreExecute() {
			super.onPreExecute();

			// Held for the whole doInBackground and released in onPostExecute or onCancelled.
			mWakeLock.acquire();

			mEnv = new AppEnvironment(mContext);
			// Reapplies the current language code to the fresh environment before the background
			// work starts.
			mEnv.setLangCode(mEnv.getLangCode());
		}
		protected Void doInBackground(Void... params) {
			boolean isUpdateTopic = false;


			// Must run before updateUpdateLog, because createDownloadURL puts mLastModified into
			// the URL.
			getLastModified();
			// number of pending update_log entries
			int updateinfo_num = getUpdatingContents();
			// The total starts with the entries already pending in update_log; updateUpdateLog
			// then adds the number of entries it downloads.
			this.contentsAllNum += updateinfo_num;

			// download and store the update log
			updateUpdateLog(mLimit);

			SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);
			// Checked before the apply steps, which mark topic entries applied; the flag later
			// decides whether the top launcher is told to reload topics.
			Cursor c = db.rawQuery("SELECT lastmodified FROM update_log WHERE tablename='topic' AND update_type='Upd' AND (applied is null or applied=0) ", null);
			if(c.getCount() > 0){
				isUpdateTopic = true;
			}
			c.close();

			if(isCancelled()) return null;
			// Counts the searchable rebuild as one more step, finished by the increment after
			// initializeSearchable.
			contentsAllNum = contentsAllNum + PROGRESS_TASK;
			mUpdateDataTaskProgressHandler.onProgressed(finishContentsNum, contentsAllNum,
					PROGRESS_TYPE_UPDATELOG);

			// Deletions run before additions and updates; both act only on the newest pending
			// entry per item.
			applyDeleteLogInDb();

			applyAddAndUpdateLogInDb();

			// 既に更新済みの場合は更新する必要がない
			if (mIsFirstStart || checkJTBmap()) {
				//１版のダウンロード後、JTBmapダウンロードが中途半端の場合
				updateJTBmap();
				// Marks the map entries applied after the download attempt, whether or not the
				// files arrived, so they are removed by the final cleanup.
				db.execSQL("UPDATE update_log SET applied = 1 WHERE tablename='jtbmap' AND update_type='Upd' AND (applied is null or applied=0)");
			}else{
				// When every map file exists, maps are fetched again only if an unapplied map
				// update entry is pending.
				db = DatabaseUtil.getDataBase(mEnv);
				c = db.rawQuery("SELECT lastmodified FROM update_log WHERE tablename='jtbmap' AND update_type='Upd' AND (applied is null or applied=0) ", null);
				if(c.getCount() > 0){
					c.moveToLast();
					//更新済みMAPを取得
					//更新（ファイル削除）し、更新試行した結果ないの場合　次回からJTBMAP更新しないため
					updateJTBmap();
					db.execSQL("UPDATE update_log SET applied = 1 WHERE tablename='jtbmap' AND update_type='Upd' AND (applied is null or applied=0)");
				}
				c.close();
			}

			if(isCancelled()) return null;
			// Runs after all content changes, so the rebuilt index reflects the new spot and tour
			// rows.
			initializeSearchable();
			mUpdateDataTaskProgressHandler.onProgressed(++finishContentsNum, contentsAllNum,
					PROGRESS_TYPE_UPDATELOG);

			if(isCancelled()) return null;
			checkFunction(mContext);

			if (isCancelled()) return null;

			// Photo downloads and the topic reload happen only on a forced update.
			if(mIsForced){
				downloadPersonalPhoto();
				if (isCancelled()) return null;

				if(isUpdateTopic){
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
					SharedPreferences.Editor editor = prefs.edit();
					// Sets a preference key and broadcasts an app-specific action, so the top
					// launcher can reload its topic icons.
					editor.putBoolean("keyTopLauncherRefreshFlag", true);
					editor.commit();

					//トップランチャートォピック更新
					Intent topLauncherIntent = new Intent(mContext.getPackageName()+".UPDATE_TOPIC_ICON_RELOAD");
					mContext.sendBroadcast(topLauncherIntent);
				}


			}

			// Stores the baseline read at the start of this run, not the newer date that
			// updateUpdateLog writes to latest_update_log.
			DatabaseUtil.setSharedPreferenceDBLastModified(mContext, mLastModified);

			// drop applied and one-shot entries from update_log
			db.execSQL("DELETE FROM update_log WHERE tablename='jtbmap' OR tablename='ver' OR applied=1");

			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mEnv = new AppEnvironment(mContext);
			// App-specific broadcast announcing that the update finished; it is sent only when the
			// task was not cancelled.
			Intent finishIntent = new Intent(mContext.getPackageName()+".UPDATE_DATA_UPDATE_COMPLETED");
			mContext.sendBroadcast(finishIntent);

			mWakeLock.release();
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A cancelled task gets onCancelled instead of onPostExecute, so the lock is released
			// exactly once on either path.
			mWakeLock.release();
		}

		/**
		 * Reads the last modified date from latest_update_log, or from the content tables if none is stored.
		 */
		private void getLastModified(){
			SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);
			// A stored date wins; the content tables are scanned only when latest_update_log has
			// no row.
			Cursor c = db.rawQuery("SELECT lastmodified FROM latest_update_log",null);
			if(c.getCount() > 0){
				c.moveToFirst();
				mLastModified = c.getString(0);
				mIsExistLatestUpdateLog = true;
			}else{
				// Takes the maximum lastmodified across all content tables; on an empty database
				// the aggregate yields one row holding null, so mLastModified becomes null.
				Cursor c1 = db.rawQuery("SELECT MAX(date) as date FROM "
						+ "(SELECT MAX(lastmodified) as date from spot "
						+ "UNION " +

						"SELECT MAX(lastmodified) as date from spot_category "
						+ "UNION " +
						"SELECT MAX(lastmodified) as date from tour "
						+ "UNION " +
						"SELECT MAX(lastmodified) as date from tour_category "
						+ "UNION " +
						"SELECT MAX(lastmodified) as date from slideshow_resource "
						+ "UNION " +
						"SELECT MAX(lastmodified) as date from topic_menu "
						+ "UNION " +
						"SELECT MAX(lastmodified) as date from tag "
						+ "UNION " +
						"SELECT MAX(lastmodified) as date from modelcourse"
						 + ")",null);
				if(c1.getCount() > 0){
					c1.moveToFirst();
					mLastModified = c1.getString(0);
				}
				c1.close();
			}
			c.close();

		}

		/**
		 * Stores the newest update_log date in latest_update_log.
		 */
		private void updateLastModified(SQLiteDatabase db){
			String lastModified = "";
			// Function entries are excluded, so they do not move the stored baseline date.
			String query = "SELECT MAX(lastmodified) FROM update_log WHERE tablename!='function'";
			Cursor c = db.rawQuery(query, null);
			if(c.getCount() > 0){
				c.moveToFirst();
				lastModified = c.getString(0);
			}
			c.close();

			String insertSQL = null;
			// An aggregate query always returns one row, whose value is null when update_log has
			// no matching entries; in that case nothing is written.
			if( lastModified != null ){
				if( !mIsExistLatestUpdateLog ){
					insertSQL = "INSERT INTO latest_update_log(lastmodified) VALUES (?)";
				}else{
					// No WHERE clause, so every row of latest_update_log gets the new date.
					insertSQL = "UPDATE latest_update_log SET lastmodified = ?";
				}
				db.execSQL(insertSQL, new Object[] {lastModified});
			}

		}

		/**
		 * Downloads the update log and stores it in the DB.
		 */
		private void updateUpdateLog(String limit){
			// The update log request has no item id; the limit value is passed through to the URL
			// builder.
			String strUrl = createDownloadURL("updatelog",null,limit);
			OutputStream response = HttpRequestUtil.getHttpData(mContext,strUrl);
			if(response != null){
				SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);
				// Parsing, counting and storing the newest date share one transaction; an
				// exception skips setTransactionSuccessful, so endTransaction rolls back all rows
				// inserted from this response.
				db.beginTransaction();
				try {
					int nCount = ParseXML(response.toString(),
							new RecordDataUpdateLog(mContext, mEnv), db);
					// ParseXML returns -1 when cancelled, which lowers the total by one.
					contentsAllNum += nCount;
					LogEx.d("updateUpdateLog:"+contentsAllNum );
					updateLastModified(db);
					db.setTransactionSuccessful();
				} catch (Exception e) {
					OGLogUtility.OGLog(e.toString());
				}
				db.endTransaction();
			}

		}

		/**
		 * Downloads one record set and writes it to the DB through the given record data.
		 */
		private void updateTable(AbstractRecordData data,String strUrl){
			// Exceptions are logged and swallowed, so callers learn whether the item was stored
			// only through data.getDateUpdated().
			OutputStream response = HttpRequestUtil.getHttpData(mContext,strUrl);
			if(response != null){
				SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);
				try {
					ParseXML(response.toString(),data,db);
				} catch (Exception e) {
					OGLogUtility.OGLog(e.toString());
				}
			}
		}

		private String createDownloadURL(String srvTableName,String itemId,String limit){
			// Every request carries the run's baseline date next to the table name, optional item
			// id and limit.
			return mEnv.createServerApiURL(srvTableName, itemId, mLastModified, limit);
		}

		/**
		 * Linear search over mDatabaseMap; an unknown server name yields an empty table name.
		 */
		private String getTableName(String srvDb){
			for(int i=0;i<mDatabaseMap.length;i++){
				if(mDatabaseMap[i][0].equals(srvDb)){
					return mDatabaseMap[i][1];
				}
			}
			return "";
		}

		/**
		 * Returns the record data handler for a server table name, or null if there is none.
		 */
		private AbstractRecordData chooseRecordData(String srvDb){
			// Returns null for any name without a handler, including updatelog; callers then skip
			// the handler step.
			AbstractRecordData data = null;
			if( srvDb.equals("contents") ){
				data = new RecordDataSpot(mContext, mEnv);
			}else if(srvDb.equals("tour")){
				data = new RecordDataTour(mContext, mEnv);
			}else if(srvDb.equals("c_category")){
				data = new RecordDataSpotCategory(mContext, mEnv);
			}else if(srvDb.equals("t_category")){
				data = new RecordDataTourCategory(mContext, mEnv);
			}else if(srvDb.equals("imgandsound")){
				data = new RecordDataSlideshowResource(mContext, mEnv);
			}else if(srvDb.equals("topic")){
				data = new RecordDataTopicMenu(mContext, mEnv);
			}else if(srvDb.equals("tag")){
				data = new RecordDataTag(mContext, mEnv);
			}else if(srvDb.equals("model")){
				data = new RecordDataModelCourse(mContext, mEnv);
			}
			return data;
		}

		/**
		 * Counts the newest unapplied update_log entry per item.
		 */
		private int getUpdatingContents(){
			SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);
			// The NOT EXISTS keeps a row only when no other row for the same table and item has a
			// later-or-equal date and a higher id. Example: item 5 of contents with id 10 (Upd)
			// and id 12 (Del, same or later date) counts once, as id 12.
			Cursor c = db.rawQuery("SELECT count(*) id FROM update_log as c1 WHERE NOT EXISTS ( " +
					"  SELECT * FROM update_log as c2 " +
					"  WHERE c1.tablename = c2.tablename " +
					"  AND   c1.lastmodified <= c2.lastmodified " +
					"  AND   c1.itemid = c2.itemid " +
					"  AND   c1.id < c2.id ) " +
					"AND (applied is null or applied=0)",null);
			int count = c.getCount();
			int retNum = 0;
			if(count > 0){
				c.moveToFirst();
				retNum = c.getInt(0);
			}
			c.close();
			return retNum;
		}

		/**
		 * Applies the pending delete entries of update_log to the DB.
		 */
		private void applyDeleteLogInDb(){
			SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);
			// Uses the same newest-per-item filter, limited to Del, so an item re-added by a later
			// entry is not deleted.
			Cursor c = db.rawQuery("SELECT itemid, tablename,id FROM update_log as c1 WHERE NOT EXISTS ( " +
					"  SELECT * FROM update_log as c2 " +
					"  WHERE c1.tablename = c2.tablename " +
					"  AND   c1.lastmodified <= c2.lastmodified " +
					"  AND   c1.itemid = c2.itemid " +
					"  AND   c1.id < c2.id ) " +
					"AND update_type='Del' " +
					"AND (applied is null or applied=0)",null);
			int count = c.getCount();
			boolean hasNext = false;
			if(count > 0){
				hasNext = c.moveToFirst();
			}

			// One transaction per entry, so a failure rolls back only that item and leaves its
			// entry unapplied for a later run.
			while(hasNext){
				db.beginTransaction();
				try {
					String itemId = c.getString(0);
					String srvTableName = c.getString(1);
					String tableName = getTableName(srvTableName);
					long dbId = c.getLong(2);

					AbstractRecordData data = chooseRecordData(srvTableName);
					if(data != null){
						// The handler removes the item's related data before the row itself is
						// removed from the mapped local table.
						data.execDeleteData(db,itemId);
					}

					String execStr = "DELETE FROM %s WHERE itemid=?";
					execStr = StringUtil.format(execStr,tableName);
					// With an empty mapped table name this statement fails; the exception is
					// caught below, and the entry stays unapplied.
					db.execSQL(execStr, new Object[] {itemId});

					// Marks this entry and all older entries of the same item applied, including
					// superseded ones that the filter skipped.
					markAppliedInDb(db, itemId, srvTableName, dbId);

					mUpdateDataTaskProgressHandler.onProgressed(++finishContentsNum,
							contentsAllNum,PROGRESS_TYPE_UPDATELOG);

					db.setTransactionSuccessful();
				} catch (Exception e) {
					OGLogUtility.OGLog(e.toString());
				}
				db.endTransaction();
				hasNext = c.moveToNext();
			}
			c.close();
		}

		/**
		 * Downloads and applies the pending add and update entries of update_log.
		 */
		private void applyAddAndUpdateLogInDb(){
			SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);
			Cursor c = db.rawQuery("SELECT itemid, tablename, id FROM update_log as c1 WHERE NOT EXISTS ( " +
					"  SELECT * FROM update_log as c2 " +
					"  WHERE c1.tablename = c2.tablename " +
					"  AND   c1.lastmodified <= c2.lastmodified " +
					"  AND   c1.itemid = c2.itemid " +
					"  AND   c1.id < c2.id ) " +
					"AND update_type in ('Add','Upd') " +
					"AND (applied is null or applied=0)", null);

			int count = c.getCount();
			if(count > 0){
				for(boolean hasNext = c.moveToFirst();hasNext;hasNext = c.moveToNext())
				{
					// Items not yet reached stay unapplied and are picked up by the next run.
					if(isCancelled()) {
						c.close();
						return;
					}

					db.beginTransaction();
					try {
						String itemId = c.getString(0);
						String srvTableName = c.getString(1);
						long dbId = c.getLong(2);
						// Item-specific request without a limit.
						String strUrl = createDownloadURL(srvTableName,itemId, null);
						boolean isFinish = false;
						AbstractRecordData data = chooseRecordData(srvTableName);
						if(data != null){
							updateTable(data, strUrl);
							// The entry is marked applied only when the handler reports the item
							// was updated; otherwise it stays pending and is retried later.
							isFinish = data.getDateUpdated();
						}
						if(isFinish){
							markAppliedInDb(db, itemId, srvTableName, dbId);
						}

						// Progress advances for every entry, whether or not it was applied.
						mUpdateDataTaskProgressHandler.onProgressed(++finishContentsNum,
								contentsAllNum,PROGRESS_TYPE_UPDATELOG);
						db.setTransactionSuccessful();
					} catch (Exception e) {
						OGLogUtility.OGLog(e.toString());
					}
					db.endTransaction();
				}
			}
			c.close();
		}

		/**
		 * Returns true if the JTBmap file of any server language is missing.
		 */
		private boolean checkJTBmap(){
			boolean anyMapMissing = false;
			// server language codes
			String[] language_list = mContext.getResources().getStringArray(
					R.array.language_list_server);

			String TARGET_MAP_FILE = "jtbmap_EN.xml";
			// indexOf("_") is 6, so the prefix is "jtbmap_" and language EN gives "jtbmap_EN.xml".
			int NO_LANG_LENGTH = TARGET_MAP_FILE.indexOf("_") + 1;
			String mapFileWithoutLanguage = TARGET_MAP_FILE.substring(0, NO_LANG_LENGTH);
			String serverFileLanguage;
			String mapFileNameWithLanguage;



			for (int i = 0, n = language_list.length; i < n; i++) {
				serverFileLanguage = language_list[i];
				mapFileNameWithLanguage = mapFileWithoutLanguage + serverFileLanguage + ".xml";

				File mapFile = new File(mEnv.getJTBmapDirPath()
						+ mapFileNameWithLanguage);
				boolean mapExists = false;
				if(mapFile.exists()){
					mapExists = true;
				}

				// Returns true at the first missing file; with an empty language list it returns
				// false.
				if(!mapExists){
					anyMapMissing = true;
					return anyMapMissing;
				}
			}
			return anyMapMissing;
		}

		/**
		 * Replaces the JTBmap file of every server language with a fresh download.
		 */
		private void updateJTBmap()
		{
			// server language codes
			String[] language_list = mContext.getResources().getStringArray(
					R.array.language_list_server);

			String TARGET_MAP_FILE = "jtbmap_EN.xml";
			String MAP_FILE_CODE = "jtbmap";
			int NO_LANG_LENGTH = TARGET_MAP_FILE.indexOf("_") + 1;
			String mapFileWithoutLanguage = TARGET_MAP_FILE.substring(0, NO_LANG_LENGTH);
			String serverFileLanguage;
			String mapFileNameWithLanguage;

			for (int i = 0, n = language_list.length; i < n; i++) {
				serverFileLanguage = language_list[i];
				mapFileNameWithLanguage = mapFileWithoutLanguage + serverFileLanguage + ".xml";

				File mapFile = new File(mEnv.getJTBmapDirPath()
						+ mapFileNameWithLanguage);

				if (mapFile.exists()) {
					// The old file is deleted first; if the download does not create the file,
					// checkJTBmap reports it missing and the next run fetches it again.
					mapFile.delete();
				}

				StringBuilder sb = new StringBuilder(
						ServerURLUtil.getServerResorceUrl(mContext));
				sb.append("resources/").append(ServerURLUtil.getAreaId(mContext));
				sb.append("/doc/").append(MAP_FILE_CODE);
				sb.append("/").append(mapFileNameWithLanguage);
				HttpRequestUtil.getServerFile(mContext, sb.toString(), mapFile);
			}
		}

		/**
		 * Downloads the photos of every launcher item that has an RSS URL.
		 */
		private void downloadPersonalPhoto(){

			List<LauncherItem> launcherItemList = LauncherItemDataUtil.getLauncherItemList(mContext, false, true);
			// The total counts every launcher item, but progress advances only for items with a
			// usable RSS URL, so the final count can stay below the total.
			int maxProgressNum = launcherItemList.size();
			int startProgress = 0;
			this.mUpdateDataTaskProgressHandler.onProgressed(startProgress, maxProgressNum, PROGRESS_TYPE_RSSIMAGE);

			for (LauncherItem item : launcherItemList) {
				if (isCancelled()) return;
				String urlString = item.getRssurl();
				if ((urlString != null) && (! urlString.toLowerCase().startsWith("ogapp://"))) {
					downloadPersonalPhotoFromLauncherItem(urlString);
					this.mUpdateDataTaskProgressHandler.onProgressed(++startProgress, maxProgressNum, PROGRESS_TYPE_RSSIMAGE);
				}
			}
		}

		public void downloadPersonalPhotoFromLauncherItem(String urlString) {
			RSSParser parser = new RSSParser(mContext, urlString, null);
			parser.parseRSSData();          // parse RSS file
			for (RSSParser.RSSItem rssItem : parser.getArrayRSSItem()) {
				if (isCancelled()) return;
				String photoUrl = rssItem.contentUrl;
				if (photoUrl == null) continue;

				// The local file name is derived from the photo URL by DatabaseUtil, and files go
				// to the slideshow resource directory selected by 2.
				String filename = DatabaseUtil.getSlideShowPersonalItemId(mEnv, photoUrl);
				File photoFile = new File(mEnv.getSlideshowResourceDirPath(
						2), filename);
				HttpRequestUtil.getServerFile(mContext, photoUrl, photoFile);
				// The resource row is written only when the file exists after the download.
				if (photoFile.exists()) {
					DatabaseUtil.setSlideShowResourcePersonal(mEnv, filename, rssItem);
				}
			}
		}


		/**
		 * Rebuilds the searchable table from spots and tours.
		 */
		private void initializeSearchable(){

			SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);
			try {
				db.beginTransaction();
				// Full rebuild: the table is emptied and refilled inside one transaction, so a
				// failure rolls back to the previous contents.
				db.execSQL("DELETE FROM searchable");

				// spots
				db.execSQL("insert into searchable (searchable_type, itemid, title, category1, "
						   + "category2, latitude, longitude, detail, photo1, search_text, tagid, lastmodified)"
						   + " select 1, itemid, spotname, category1, category2, latitude,"
						   + " longitude, spotexplain, photo1,"
						   + " (spotname || ';' || searchkeyword "
						   + " || ';' || (select name from spot_category where itemId=category1)), tagid, lastmodified from spot"
						   + " where (course = 0 OR course is null)");

				// tours
				db.execSQL("insert into searchable (searchable_type, itemid, title, category1, "
						   + "detail, photo1, search_text, tagid, lastmodified)"
						   + " select 2, itemid, title, category, tourexplain, photo1,"
						   + " title || ';' || (select name from tour_category where itemId=category), tagid, lastmodified "
						   + " from tour");

				// Trigonometric columns are filled after both inserts, in the same transaction.
				updateSearchableAddColumn(db);

				db.setTransactionSuccessful();
			} catch (Exception e) {
				OGLogUtility.OGLog(e.toString());
			} finally {
				db.endTransaction();
			}
		}


		/**
		 * Marks the update_log entries of an item up to the given id as applied.
		 */
		private void markAppliedInDb(SQLiteDatabase db, String itemId,
				String tableName, long dbId){
			// id <= dbId covers the given entry and older ones for the same item, while newer
			// entries stay pending.
			String execStr = "UPDATE update_log SET applied = 1 WHERE itemid = ? AND tablename=? AND id <= ?";
			db.execSQL(execStr, new Object[] {itemId, tableName, dbId});
		}

		/**
		 * Parses the XML response and writes each item to the DB; returns the item count, or -1 if cancelled.
		 */
		public int ParseXML(String responseStr,AbstractRecordData data,SQLiteDatabase db) throws XmlPullParserException, IOException {

			XmlPullParser xmlPullParser = Xml.newPullParser();

			// The text is encoded with the platform default charset; a null input encoding lets
			// the parser detect it from the stream.
			InputStream input = new ByteArrayInputStream(responseStr.getBytes());
			xmlPullParser.setInput(input, null);
			int event = xmlPullParser.getEventType();

			String tag, text;
			int updateContents = 0;
			while (event != XmlPullParser.END_DOCUMENT) {


				if(isCancelled())
				{
					// Cancellation stops parsing at once and returns -1; items already written
					// stay in the database.
					updateContents = -1;
					break;
				}

				switch (event) {
				case XmlPullParser.START_TAG:
					tag = xmlPullParser.getName();
					if (tag.equals("ctts") || tag.equals("items")) {
						// container tags carry no data
						;
					} else if (tag.equals("item")) {
						// Each item start clears the handler, so values from the previous item do
						// not leak into the next.
						data.clearData();
					} else {
						// nextText reads the element's text and moves to its end tag, so child end
						// tags never reach the item check below.
						text = xmlPullParser.nextText();
						if (tag.equals("totalnum")) {
							// the total count is not stored
						} else {
							data.setData(tag, text);
						}
					}
					break;

				case XmlPullParser.END_TAG:
					tag = xmlPullParser.getName();
					if (tag.equals("item")) {
						// The record is written when its item ends, and one is counted per item.
						data.execUpdateData(db);
						updateContents++;
					}
					break;
				}
				event = xmlPullParser.next();
			}
			return updateContents;
		}

		/**
		 * Copies the pending function flags from update_log to the shared preferences.
		 */
		private void checkFunction(Context context){

			// Keeps the key of each pending entry, so it can be marked applied after the cursor is
			// closed.
			class RecordHolder{

				private String mItemId;
				private String mSrvTableName;
				private long mId;

				public RecordHolder(String itemId,String tableName,long id){
					this.mItemId = itemId;
					this.mSrvTableName = tableName;
					this.mId = id;
				}
				public String getItemId(){
					return this.mItemId;
				}
				public String getSrvTableName(){
					return this.mSrvTableName;
				}
				public long getId(){
					return this.mId;
				}
			}

			HashMap<String,String> record = new HashMap<String,String>();
			ArrayList<RecordHolder> idList = new ArrayList<RecordHolder>();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			AppEnvironment env = new AppEnvironment(context);
			SQLiteDatabase db = DatabaseUtil.getDataBase(env);

			// Sorted oldest first; the positional reads below depend on the column order of
			// update_log.
			Cursor c = db.rawQuery("SELECT * FROM update_log WHERE tablename='function' " +
					"AND (applied is null or applied=0) " +
					" ORDER BY lastmodified ASC ",null);

			boolean hasNext = c.moveToFirst();
			while(hasNext){
				long id = c.getLong(0);
				String itemId = c.getString(2);
				String srvTableName = c.getString(3);
				String value = c.getString(4);
				// Later entries for the same key overwrite earlier ones, so the newest value wins.
				record.put(itemId, value);

				RecordHolder holder = new RecordHolder(itemId,srvTableName,id);
				idList.add(holder);
				hasNext = c.moveToNext();
			}
			c.close();

			// Entries are marked applied before the preferences are written.
			for(RecordHolder holder : idList){
				markAppliedInDb(db,holder.getItemId(),holder.getSrvTableName(),holder.getId());
			}

			// With no pending function entries, the preferences are left unchanged.
			if (record.isEmpty()) return;

			// functions without an entry are switched off
			SharedPreferences.Editor editor = prefs.edit();

			// Every key in Const.FUNCTION_LIST is written, and keys not in the list are ignored.
			// Example: a list {A, B} with a record {A: "1"} stores A="1" and B="0".
			for(int i=0,n=Const.FUNCTION_LIST.length;i<n;i++){
				String key = Const.FUNCTION_LIST[i];
				if(record.containsKey(key)){
					editor.putString(key, record.get(key));
				} else{
					editor.putString(key, "0");
				}
			}
			editor.commit();
		}

	}

}
