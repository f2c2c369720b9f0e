/*
 * Maps tour records onto the tour table, renaming company, reservation and home page tags to their
 * columns. It stores no media files on insert. On update or delete it removes the files named in
 * the existing row: up to five photos, a thumbnail of the first photo and a video. After each file
 * it tries to remove the parent directory, which succeeds only if that directory is now empty.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.data;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;

public class RecordDataTour extends AbstractRecordData {

	/**
	 * コンストラクタ
	 *
	 * @param context
	 */
	public RecordDataTour(Context context, AppEnvironment env) {
		super(context, env);

		mCheckTagNames = new String[] { "appid", "id", "language",
				"category", "title", "photo1", "photo2", "photo3", "photo4",
				"photo5", "tourexplain", "videoname", "servicemenu", "note",
				"company_name", "telno", "tel_reserve", "mailaddress",
				"hp_url", "url_reserve", "label1", "label2", "label3",
				"site1", "site2", "site3", "snsurl", "tagid", "hashtag",
				"seqid", "subcolumn5", "lastmodified" };
		mTagToColumns = new String[][] {
				{ "company_name", "companyname" },
				{ "tel_reserve", "telreserve" }, { "hp_url", "hpurl" },
				{ "url_reserve", "urlreserve" } };
		mTableName = "tour";
		// Cursor positions 1 to 6 follow this list, photo1 to photo5 then videoname, as
		// deleteContentsFile reads them by index.
		mGetCulumn = ",photo1,photo2,photo3,photo4,photo5,videoname";
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * jp.co.ralsato.j2g.okinawa2go.j2g.util.data.AbstractRecordData
	 * #updateContentsFile
	 * (android.database.Cursor)
	 */
	@Override
	protected void updateContentsFile(Cursor cursor) {
		//新規登録はファイル保存なし
		deleteContentsFile(cursor);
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

		//カーソルは一意なので最初のデータを取得
		c.moveToFirst();

		//各写真ファイルを削除
		int columncnt = 6;
		String delfilename = "";
		File deletefile;
		for (int index = 1; index < columncnt; index++) {

			//既存ファイル名取得
			delfilename = c.getString(index);

			if (delfilename.length() > 0) {
				//ファイル名から削除用ファイルオブジェクトを作成
				deletefile = new File(mEnv.getImageFilePath(delfilename));
				//写真ファイル削除
				deletefile.delete();
				//空ディレクトリのため親ディレクトリ削除
				deletefile.getParentFile().delete();

				//サムネイルを削除（1枚目のみ）
				if (index == 1) {
					// Only photo1 has a thumbnail, so one is deleted only when index is 1.
					deletefile = new File(mEnv.getThumbnailFilePath(delfilename));
					//写真ファイル削除
					deletefile.delete();
					//空ディレクトリのため親ディレクトリ削除
					deletefile.getParentFile().delete();
				}
			}
		}

		// Index 6 is videoname; its file is under the video path rather than the image path.
		delfilename = c.getString(6);
		if (delfilename.length() > 0) {
			//ファイル名から削除用ファイルオブジェクトを作成
			deletefile = new File(mEnv.getVideoFilePath(delfilename));
			//ビデオファイル削除
			deletefile.delete();
			//空ディレクトリのため親ディレクトリ削除
			deletefile.getParentFile().delete();
		}
	}
}
