/*
 * Maps slideshow resource records onto the slideshow_resource table and keeps a downloaded copy of
 * each resource file. The local path and the server URL both depend on the filename and the
 * numeric kbn value. An update deletes the old file named in the existing row and then downloads
 * the file named in the new data.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.data;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.HttpRequestUtil;

/**
 * スライドショーリソーステーブルの処理クラス
 * 
 */
public class RecordDataSlideshowResource extends AbstractRecordData {

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public RecordDataSlideshowResource(Context context, AppEnvironment env) {
		super(context, env);

		mCheckTagNames = new String[] { "id", "appid", "language", "kbn",
				"filename", "label", "linkurl", "lastmodified" };
		mTableName = "slideshow_resource";
		mGetCulumn = ",filename,kbn";
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * jp.co.ralsato.j2g.okinawa2go.j2g.util.data.AbstractRecordData
	 * #insertContentsFile()
	 */
	@Override
	protected void insertContentsFile() {
		// リソースファイル生存確認を省略（日付が同じでも更新されるため）
		//
		String filename = getNdValue("filename");

		// kbn must be an integer string, or Integer.parseInt throws NumberFormatException.
		int kbn = Integer.parseInt(getNdValue("kbn"));

		// ファイルを作成
		File file = new File(mEnv.getSlideshowResourceFilePath(filename, kbn));

		// ファイルをダウンロード
		HttpRequestUtil.getServerFile(mContext, mEnv.getServerSlideshowResourceURL(filename, kbn), file);

		// ダウンロードできた場合
		mIsDataUpdated = file.exists();
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * jp.co.ralsato.j2g.okinawa2go.j2g.util.data.AbstractRecordData
	 * #updateContentsFile(android.database.Cursor)
	 */
	@Override
	protected void updateContentsFile(Cursor c) {
		// UPDATE時メディアファイルを削除
		deleteContentsFile(c);

		// リソースを取得
		insertContentsFile();
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * jp.co.ralsato.j2g.okinawa2go.j2g.util.data.AbstractRecordData
	 * #deleteContentsFile
	 * (android.database.Cursor)
	 */
	@Override
	protected void deleteContentsFile(Cursor c) {

		// カーソルは一意なので最初のデータを取得
		c.moveToFirst();

		// ファイルを取得
		String filename = c.getString(1);

		// Column 1 is filename and kbn is found by name; the pair must match what
		// insertContentsFile used so that the same path is rebuilt.
		int kbn = c.getInt(c.getColumnIndex("kbn"));

		// ファイルを削除
		File deletefile = new File(mEnv.getSlideshowResourceFilePath(filename, kbn));
		deletefile.delete();
		// File.delete on a directory succeeds only when the directory is empty, so the folder is
		// removed only if nothing else is left in it.
		deletefile.getParentFile().delete();
	}
}
