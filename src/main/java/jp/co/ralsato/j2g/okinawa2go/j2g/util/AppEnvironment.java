/*
 * Builds local storage paths and server URLs for the app's downloaded content, most of them split
 * per language code. getLangCode supplies that code either from an explicit override or from the
 * in-app locale matched against lists held by the ApplicationShare instance. Both the database
 * root and the files root end in an "app" directory, and the per-type directories hang off them.
 * Local resource file names keep the last two segments of a URL, and server URLs only get spaces
 * encoded. A static helper also checks whether a given package has an enabled launcher activity.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.io.File;
import java.util.List;
import java.util.Locale;

import jp.co.ralsato.j2g.okinawa2go.ApplicationShare;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;

public class AppEnvironment {
    /**
     * ............/app
     */
    private static final String DIRNAME_APP = "app";

    private Context mContext = null;

    /**
     * Holds the override set through setLangCode. The flag, not the string, decides whether it is
     * used, so even an empty code set this way wins over the locale lookup.
     */
    private String mLangCode = "";
    private boolean isSetLangCode = false;
    
    public AppEnvironment(Context context) {
        mContext = context;
    }
    
    public Context getContext() {
        return mContext;
    }
    
    public void setLangCode(String langCode) {
        this.mLangCode = langCode;
        this.isSetLangCode = true;
    }

    public String getLangCode() {
        String langCode = "";
        String tmplangCode = "";
        
        //制約：表示時の言語に設定されている適切な"言語コード"を返すこと。
        if(isSetLangCode){
            langCode = mLangCode;
        }else{
            // Matches the in-app locale against mLangListAndroidLocale and returns the server code
            // at the same index, so the two arrays must stay parallel.
            Locale curLocale = InAppLocaleUtil.getLocaleFromPreference(mContext);
            ApplicationShare appShare = null;
            appShare = ((ApplicationShare)mContext.getApplicationContext());
            
            for (int i = 0; i < appShare.mLangListAndroidLocale.length; i++) {
                if (appShare.mLangListAndroidLocale[i].equals(curLocale)) {
                    return appShare.mLangListServer[i];
                }
            }
            
            //取得できなかった場合はデフォルト値を適用
            tmplangCode = appShare.mLangListServer[appShare.mDefaltLocaleIndex];
            // Only this fallback drops the text after the first hyphen: a default entry such as
            // "xx-YY" gives "xx", while a code matched above is returned whole.
            String[] tmpList = tmplangCode.split("-");
            langCode = tmpList[0];
        }
        
        return langCode;
    }

    /**
     * ベースとなるデータベースディレクトリパスを取得する.
     * 
     * @return "ベースとなるデータベースディレクトリパス" + "/app/"
     */
    public String getDatabaseRootDirPath() {
        // The database path is requested for the literal name "%s%s", and the placeholders are
        // then filled in. The result is the databases directory plus "app" and a trailing
        // separator.
        String dbPath = mContext.getDatabasePath("%s%s").getPath();
        return StringUtil.format(dbPath, DIRNAME_APP, File.separator);
    }

    /**
     * ベースとなるファイルディレクトリパスを取得する.
     * 
     * @return "アプリのファイルディレクトリパス" + "/app"
     */
    public String getFilesRootDirPath() {
        // No trailing separator is added here, unlike the database root; each subdirectory format
        // below adds its own slash.
        return StringUtil.format("%s%s%s", mContext.getFilesDir(), File.separator, DIRNAME_APP);
    }

    public String getDatabaseFilePath() {
        // getDatabaseDirPath already ends with a separator, so the name is appended directly,
        // giving databases/app/lang/sqlite3.db.
        return getDatabaseDirPath() + "sqlite3.db";
    }

    public String getDatabaseDirPath() {
        return StringUtil.format("%s%s%s", 
                getDatabaseRootDirPath(), getLangCode(), File.separator);                
    }

    public String getIconsDirPath() {
        return StringUtil.format("%s/%s/icons/", getFilesRootDirPath(),
                getLangCode());
    }

    public String getIconFilePath(String icon_path) {
        String filename = getFileNameFromURLforResource(icon_path);
        return getIconsDirPath() + filename;
    }

    public String getMessagesDirPath() {
        return StringUtil.format("%s/%s/messages/", getFilesRootDirPath(),
                getLangCode());
    }
    
    public String getVideoDirPath() {
        return StringUtil.format("%s/%s/video/", getFilesRootDirPath(),
                getLangCode());
    }

    public String getVideoFilePath(String video_path) {
        String filename = getFileNameFromURLforResource(video_path);
        return getVideoDirPath() + filename;
    }
    
    public String getImagesDirPath() {
        return StringUtil.format("%s/%s/images/", getFilesRootDirPath(),
                getLangCode());
    }

    public String getImageFilePath(String image_path) {
        String filename = getFileNameFromURLforResource(image_path);
        return getImagesDirPath() + filename;
    }

    public String getThumbnailDirPath() {
        return StringUtil.format("%s/%s/thumbnails/", getFilesRootDirPath(),
                getLangCode());
    }

    public String getThumbnailFilePath(String thumbnail_path) {
        String filename = getFileNameFromURLforResource(thumbnail_path);

        // loc-navi.jp のコンテンツは拡張子を .png に置き換えて扱う
        int pos = filename.lastIndexOf(".");
        // For URLs containing loc-navi.jp the extension is swapped, so "shop/photo.jpg" becomes
        // "shop/photo.png". The pos > 0 test leaves names with no dot, or a dot only at the start,
        // unchanged.
        boolean isLocNaviExt = thumbnail_path.indexOf("loc-navi.jp") != -1;
        if (pos > 0 && isLocNaviExt) {
            filename = filename.substring(0, pos) + ".png";
        }

        return getThumbnailDirPath() + filename;
    }

    public String getHtmlDirPath() {
        return StringUtil.format("%s/%s/web/", getFilesRootDirPath(),
                getLangCode());
    }

    public String getHtmlTemplateFilePath(String classification) {
        // Only the exact string "1" selects index.html; null or any other value gets the iPhone
        // detail template.
        if ("1".equals(classification)) {
            return getHtmlDirPath() + "html/index.html";
        } else {
            return getHtmlDirPath() + "html/detail.html.tmpl_iPhone";
        }
    }
    
    public String getHtmlDetailFilePath() {
        return getHtmlDirPath() + "html/detail.html";
    }

    /**
     * 動的マップにおけるスライドショー用の各種ファイルの格納ディレクトリを返す.<br>
     * 
     * @param type : 種別
     * @return 格納ディレクトリパス
     */
    public String getSlideshowResourceDirPath(int type) {
        String dirPath = null;

        // Types 0 to 2 map to the common, music and personal folders, which carry no language
        // code; any other type returns null.
        switch (type) {
        // 共通
        case 0:
            dirPath = StringUtil.format("%s/slideshow/common/", getFilesRootDirPath());
            break;
            
        // BGM
        case 1:
            dirPath = StringUtil.format("%s/slideshow/music/", getFilesRootDirPath());
            break;
            
        // 個別
        case 2:
            dirPath = StringUtil.format("%s/slideshow/personal/", getFilesRootDirPath());
            break;
            
        default:
            break;
        }

        return dirPath;
    }

    /**
     * 動的マップにおけるスライドショー用の各種ファイルのフルパスを返す.<br>
     * 
     * @param url : urlカラムの値
     * @param type : 種別
     * @return 
     */
    public String getSlideshowResourceFilePath(String url, int type) {
        String filename = getFileNameFromURLforResource(url);
        return getSlideshowResourceDirPath(type) + filename;
    }

    public String getTopicsDirPath() {
        return StringUtil.format("%s/%s/topics/", getFilesRootDirPath(),
                getLangCode());
    }

    public String getTopicsFilePath(String topics_path) {
        String filename = getFileNameFromURLforResource(topics_path);
        return getTopicsDirPath() + filename;
    }

    public String getSeasonsInfoCategoriesFilePath(){
        return StringUtil.format("%s/%s/seasonsInfo/categories.json",
                getFilesRootDirPath(), getLangCode());
    }
    
    /**
     * The embassy, ingress, mascot and JTB map paths leave out the language code and are shared by
     * all languages.
     */
    public String getEmbassyFilePath(){
        return StringUtil.format("%s/embassy/embassies.json",
                getFilesRootDirPath());
    }
    
    public String getIngressRestrictFilePath(){
        return StringUtil.format("%s/function/ingress.json",
                getFilesRootDirPath());
    }
    
    // 背景画像再生時に利用する.
    public String getTopBackgroundImageFilePath(){
        // Unlike the directory getters above, this path has no trailing slash.
        return StringUtil.format("%s/%s/topimages",
                getFilesRootDirPath(), getLangCode());
    }
    
    public String getMascotJsonFilePath(){
        return StringUtil.format("%s/mascot", getFilesRootDirPath());
    }
    
    /**
     * 各APIを利用するためのURLを作成する.
     * 
     * @param table
     * @param id
     * @param lastmodified
     * @param limit
     * @return
     */
    public String createServerApiURL(String table, String id,
            String lastmodified, String limit) {
        StringBuilder urlApi = new StringBuilder();
        
        // "api/..." is appended with no separator, so any slash between the host and "api" has to
        // come from the base URL.
        urlApi.append(StringUtil.format("%s", ServerURLUtil.getServerBaseUrl(mContext)));
        urlApi.append(StringUtil.format("api/downloadJ2G/v%s/?app=%s&lang=%s&table=%s", 
                ServerURLUtil.getAPIVersion(mContext),
                ServerURLUtil.getServerApiAppName(mContext),
                getLangCode(),
                table));

        // An id takes precedence: when it is given, lastmodified and limit are left out of the
        // query.
        if (id == null) {
            if (lastmodified != null) {
                urlApi.append(StringUtil.format("&lastmodified=%s", lastmodified));
            }

            if (limit != null) {
                urlApi.append(StringUtil.format("&limit=%s", limit));
            }
        } else {
            urlApi.append(StringUtil.format("&id=%s", id));
        }

        PackageManager pm = mContext.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(
                mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
            String versionCode = pi.versionCode + "";

            // バージョンコードを a1.0.02 のような形式に変換する.
            StringBuilder versionBuilder = new StringBuilder();
            versionBuilder.append("a");
            // Splits the version code into a leading part, a two-digit middle and a two-digit end.
            // For example, 10002 gives a1.00.02 and 123456 gives a12.34.56. Codes of four digits
            // or fewer, such as 302, are appended unsplit as a302.
            if (versionCode.length() > 4) {
                versionBuilder.append(versionCode.substring(0,
                        versionCode.length() - 4));
                versionBuilder.append(".");
                versionBuilder.append(versionCode.substring(
                        versionCode.length() - 4, versionCode.length() - 2));
                versionBuilder.append(".");
                versionBuilder.append(versionCode.substring(
                        versionCode.length() - 2, versionCode.length()));
            } else {
                versionBuilder.append(versionCode);
            }
            
            urlApi.append(StringUtil.format("&ver=%s", versionBuilder.toString()));
        } catch (PackageManager.NameNotFoundException e) {
            OGLogUtility.OGLog(e.toString());
        }

        // Only spaces are replaced; the other query values are inserted as given.
        return EncodeServerURL(urlApi.toString());
    }

    public String getServerIconURL(String icon_path) {
        return EncodeServerURL(icon_path);
    }

    public String getServerImageURL(String image_path) {
        return EncodeServerURL(image_path);
    }

    /**
     * サーバーURLに実際にアクセスするURLを生成する.
     * 
     * @param url
     * @return
     */
    public String getServerThumbnailURL(String url) {
        String urlServerBase = ServerURLUtil.getServerResorceUrl(mContext);
        StringBuilder urlThumbnail = new StringBuilder();
        urlThumbnail.append(urlServerBase);
        urlThumbnail.append("resources/");
        // The URL is built from the resource base, "resources/", an area id derived from the URL,
        // "/thumbnail/" and the URL's last two segments.
        urlThumbnail.append(ServerURLUtil.getRealAreaId(mContext, url));
        urlThumbnail.append("/thumbnail/");
        urlThumbnail.append(getFileNameFromURLforResource(url));

        return EncodeServerURL(urlThumbnail.toString());
    }

    public String getServerVideoURL(String video_path) {
        return EncodeServerURL(video_path);
    }

    /**
     * 
     * @param url
     * @param urlKbn
     *            : スライドショーの種別.
     * @return
     */
    public String getServerSlideshowResourceURL(String url, int urlKbn) {
        return EncodeServerURL(url);
    }

    public String EncodeServerURL(String url) {
        // replaceAll takes a regex, but a single space matches literally, so each space becomes
        // %20.
        return url.replaceAll(" ", "%20");
    }

    public String getFileNameFromURL(String url) {
        File path = new File(url);
        // File.getName returns the text after the last separator, or the whole string when there
        // is none.
        return path.getName();
    }
    
    /**
     * 表示用リソースのURLからファイル名を取り出す.
     * 
     * @param url
     * @return
     */
    public String getFileNameFromURLforResource(String url) {
        int end = url.lastIndexOf('/');
        end = url.lastIndexOf('/', end - 1);
        if(end == -1){
            return getFileNameFromURL(url);
        }
        return url.substring(end + 1);
    }
    
    /**
     * JTBマップ用 データディレクトリパスを取得する.
     * 
     * @return "ベースとなるファイルディレクトリパス" + "/jtbmap/" 
     */
    public String getJTBmapDirPath() {
        return StringUtil.format("%s/jtbmap/", getFilesRootDirPath());
                
    }
    
    /**
     * 起動するアプリケーションがインストールされ、有効になっているかの確認.
     * 引数のIntentに一致するLAUNCHERアクティビティの中から、
     * 指定パッケージのものが有効状態であるかを返す
     * @param pm
     * @param it 起動対象のアプリの情報を渡す
     * @param packagename 対象アプリのパッケージ名
     * @return true：起動可  false：起動不可
     */
    public static boolean  chkInstallApp(PackageManager pm, Intent it, String packagename){
    	
    	 Boolean install = false;
    	 
	    // Androidターゲットのインストール済みアプリからLAUNCHERインテントで一致するものを取得
	    it.addCategory(Intent.CATEGORY_LAUNCHER);
	    // The launcher category added above changes the caller's Intent itself before the query
	    // runs.
	    List<ResolveInfo> linfo = pm.queryIntentActivities(it, 0);
	    
	    if (linfo != null) {
	        for (ResolveInfo rinfo : linfo) {
	            // 名称チェック
	            if (packagename.equals(rinfo.activityInfo.packageName)) {
	                // アプリが無効化されてないかのチェック
	                int enabledSetting = pm.getApplicationEnabledSetting(packagename);
	                // A matching activity counts only while its package is in the default or
	                // enabled state; any disabled state leaves the result false.
	                if (enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || 
	                    enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
	                	install = true;
	                	break;
	                }
	            }
	        }
	    }
	    
    	return install;
    }
}
