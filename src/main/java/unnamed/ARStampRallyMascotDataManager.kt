/*
 * Reads a cached JSON array of stamp rally courses from app storage and looks up a stamp image URL
 * by stamp rally ID and spot ID. It also offers HTTP downloads with Basic authentication for the
 * mascot JSON and for images. getStampImageURL drives the read path: it loads the file through
 * getMascotJsonFile and loadJsonFile, then initMascotDataArray groups MascotData lists by
 * stampRallyID. Each lookup re-reads and re-parses the file, and no parsed result is kept in
 * memory. DownloadImageURL fetches one bitmap off the main thread and passes the result, possibly
 * null, to its callback.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.util.Base64
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ServerURLUtil
import jp.co.ralsato.j2g.okinawa2go.j2g.util.StringUtil
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility
import jp.co.ralsato.j2g.okinawa2go.ui.camera.MascotDataManager
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

class ARStampRallyMascotDataManager {
    private val TAG = "ARStampRallyMascotDataManager: "

    val AR_STAMP_RALLY_MASCOT_JSON_FILE_NAME = "ar_stamprally_mascot.json"
    val AR_STAMP_RALLY_RECEIVER = "__ARStampRallyReceiver__"

    private val KEY_AR_STAMP_RALLY_MASCOT_LAST_DOWNLOAD_DATE = "keyARStampRallyMascotLastDownloadDate"

    companion object {
        private var instance: ARStampRallyMascotDataManager? = null

        fun getInstance(): ARStampRallyMascotDataManager {
            // The outer check returns an existing instance without locking. The check inside the
            // lock is repeated so that only the first caller to enter creates the instance.
            return instance ?: synchronized(this) {
                instance ?: ARStampRallyMascotDataManager().also { instance = it }
            }
        }
    }

    /**
     * マスコット取得APIのURL
     */
    private fun apiUrlString(context: Context): String {
        // No separator is inserted after the base URL, so it must end with a slash. For example,
        // base B plus "/" and area 3 give B/resources/3/doc/mascot/ar_stamprally_mascot.json.
        return StringUtil.format("%sresources/%d/doc/mascot/ar_stamprally_mascot.json", ServerURLUtil.getServerBaseUrl(context), ServerURLUtil.getAreaId(context))
    }

    /**
     * Basic認証付きでマスコットJSONをダウンロードする
     */
    suspend fun downloadMascotJson(context: Context, url: String) {
        val mascotUser = context.getString(R.string.server_basicauth_user_mascot)
        val mascotPass = context.getString(R.string.server_basicauth_password_mascot)

        val authorization = "$mascotUser:$mascotPass"
        // The credentials are joined as user:password and Base64-encoded with NO_WRAP. This keeps
        // the Authorization header value on a single line.
        val encodeAuthorization = Base64.encodeToString(authorization.toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)

        downloadWithBasicAuth(encodeAuthorization, url)
    }

    private fun downloadWithBasicAuth(encodeAuthorization: String, urlString: String) {
        var connection: HttpURLConnection? = null
        try {
            val url = URL(urlString)
            connection = url.openConnection() as HttpURLConnection
            connection.setRequestProperty("Authorization", "Basic $encodeAuthorization")
            connection.requestMethod = "GET"
            // For HttpURLConnection, a timeout of 0 means waiting without limit. This applies to
            // both the read and the connect.
            connection.readTimeout = 0
            connection.connectTimeout = 0
            connection.connect()
            BufferedInputStream(connection.inputStream).use { inputStream ->
                ByteArrayOutputStream().use { outputStream ->
                    val buffer = ByteArray(1024)
                    var len: Int
                    // Copies the body in 1024-byte chunks until read returns -1 at end of stream.
                    // Zero-length reads write nothing.
                    while (inputStream.read(buffer).also { len = it } != -1) {
                        if (len > 0) {
                            outputStream.write(buffer, 0, len)
                        }
                    }
                    // Decoded with the platform default charset, not with an explicit UTF-8.
                    val jsonString = String(outputStream.toByteArray(), Charset.defaultCharset())
                }
            }
        } catch (e: Exception) {
            // 通信エラーは無視する
        } finally {
            // Runs whether or not the request succeeded, so the connection is released on every
            // path.
            connection?.disconnect()
        }
    }

    fun getStampImageURL(
        context: Context,
        stampId: String,
        spotId: String?
    ): String {
        // This empty string is returned in several cases: the cache file is missing or unparsable,
        // stampId has no course, or no item matches spotId.
        val stampImagesTo = ""
        val mascotListTo: HashMap<String, ArrayList<MascotDataManager.MascotData>>? = mascotListFromJson(context)
        if(mascotListTo != null) {
            val stampListTo = mascotListTo[stampId]
            if( stampListTo != null)
            {
                for(stampTo in stampListTo)
                {
                    // The first match wins. For example, a course whose items have spotIDs "1" and
                    // "2", queried with "2", returns the second item's STAMPurl. Parsed itemIds
                    // are never null, so a null spotId matches nothing.
                    if(stampTo.itemId.equals(spotId))
                    {
                        return stampTo.stampImageURLString
                    }
                }
            }
        }
        return stampImagesTo
    }

    /**
     * マスコットJSON取得
     */
    private fun getMascotJson(context: Context): JSONArray? {
        return loadJsonFile(getMascotJsonFile(context))
    }

    /**
     * キャッシュされたJSONファイルオブジェクトを取得
     */
    private fun getMascotJsonFile(context: Context): File {
        // The cached file is named AR_STAMP_RALLY_MASCOT_JSON_FILE_NAME and sits directly under
        // AppEnvironment's mascot JSON directory.
        return File(String.format("%s/%s", AppEnvironment(context).mascotJsonFilePath, AR_STAMP_RALLY_MASCOT_JSON_FILE_NAME))
    }

    /**
     * JSONファイルの読み込み
     */
    private fun loadJsonFile(file: File): JSONArray? {
        // A missing file yields null. Callers treat this as "no data" rather than as an error.
        if (!file.exists()) {
            LogEx.d(TAG + "loadJsonFile: ファイルが存在しない")
            return null
        }
        try {
            FileInputStream(file).use { fis ->
                InputStreamReader(fis, "UTF-8").use { inputStreamReader ->
                    BufferedReader(inputStreamReader).use { reader ->
                        val stringBuilder = StringBuilder()
                        while (true) {
                            // readLine strips line terminators, so lines are concatenated
                            // directly. This is acceptable for JSON because line breaks only
                            // appear between tokens.
                            val line = reader.readLine() ?: break
                            stringBuilder.append(line)
                        }
                        LogEx.d(TAG + "loadJsonFile: JSONファイル読み込み 成功")
                        // Returning from inside the nested use blocks still closes the reader, the
                        // stream reader and the file stream. Text that is not a JSON array makes
                        // this constructor throw, and that failure is handled below.
                        return JSONArray(stringBuilder.toString())
                    }
                }
            }
        } catch (e: Exception) {
            // Any read or parse failure is logged and falls through to the null return.
            OGLogUtility.OGLog(TAG + e)
        }
        return null
    }

    /**
     * ダウンロードしたJSONからスタンプラリーIDごとのマスコットのリストを取得します
     */
    private fun mascotListFromJson(context: Context): HashMap<String, ArrayList<MascotDataManager.MascotData>>? {
        val mascotJson = getMascotJson(context) ?: return null
        return initMascotDataArray(mascotJson)
    }

    /**
     * JSONからスタンプラリーIDごとのマスコットデータを生成します
     */
    private fun initMascotDataArray(stampRallyJsonArray: JSONArray): HashMap<String, ArrayList<MascotDataManager.MascotData>>? {
        val mascotDataMap = HashMap<String, ArrayList<MascotDataManager.MascotData>>()
        try {
            // Entries with no StampCourse, an empty stampRallyID or no Stamp array are skipped.
            for (i in 0 until stampRallyJsonArray.length()) {
                val jsonObject: JSONObject = stampRallyJsonArray.getJSONObject(i)
                // has is checked first because getJSONObject throws on a missing key. However, a
                // StampCourse that is not an object, or a Stamp that is not an array, still throws
                // and makes the whole map null.
                val stampCourse: JSONObject? = if (jsonObject.has("StampCourse")) jsonObject.getJSONObject("StampCourse") else null
                if (stampCourse == null) continue
                val stampID = stampCourse!!.optString("stampRallyID", "")
                if (stampID.isNotEmpty()) {
                    val stampArray: JSONArray? = if (stampCourse.has("Stamp")) stampCourse.getJSONArray("Stamp") else null
                    if (stampArray != null) {
                        val mascotDataArray = ArrayList<MascotDataManager.MascotData>()
                        for (j in 0 until stampArray.length()) {
                            val data = MascotDataManager.MascotData()
                            val stampObject: JSONObject = stampArray.getJSONObject(j)
                            // optString defaults every missing field to an empty string, never
                            // null. When extendImage is absent, the ex fields keep whatever value
                            // MascotData starts with.
                            data.itemId = stampObject.optString("spotID", "")
                            data.imageURLString = stampObject.optString("ARurl", "")
                            data.imageFrame = stampObject.optString("imageFrame", "")
                            data.stampImageURLString = stampObject.optString("STAMPurl", "")
                            val extendImage: JSONObject? = stampObject.optJSONObject("extendImage")
                            if (extendImage != null) {
                                data.exImageURLString = extendImage.optString("url", "")
                                data.exImageFrame = extendImage.optString("imageFrame", "")
                            }
                            mascotDataArray.add(data)
                        }
                        // If two courses share a stampRallyID, the later one replaces the earlier
                        // list.
                        mascotDataMap[stampID] = mascotDataArray
                    }
                }
            }
            return mascotDataMap
        } catch (e: JSONException) {
            // Any JSONException discards courses that were already parsed; no partial map is
            // returned.
            return null
        }
    }

    fun loadMascot(context: Context) {
    }

    /**
     * Basic認証付きで画像をダウンロードする
     */
    class DownloadImageURL(
        context: Context,
        var mEncodeAuthorization: String,
        private val mCallback: AsyncTaskCallback
    ) : AsyncTask<String, Void, Bitmap>() {
        /**
         * Both timeouts come from the same integer resource and are interpreted in milliseconds.
         */
        var mReadTimeout: Int = context.resources.getInteger(R.integer.contents_connection_timeout)
        var mConnectTimeout: Int = context.resources.getInteger(R.integer.contents_connection_timeout)

        interface AsyncTaskCallback {
            fun postExecute(bitmap: Bitmap?)
        }

        override fun doInBackground(vararg params: String): Bitmap? {
            var connection: HttpURLConnection? = null
            var bitmap: Bitmap? = null
            try {
                // Only the first execute argument is used as the image URL.
                connection = URL(params[0]).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.readTimeout = mReadTimeout
                connection.connectTimeout = mConnectTimeout
                connection.setRequestProperty("Authorization", "Basic $mEncodeAuthorization")
                connection.connect()
                // Any status other than HTTP_OK leaves the bitmap null and the body unread.
                // decodeStream also gives null for data it cannot decode.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    // use closes the stream once decoding finishes.
                    bitmap = BufferedInputStream(connection.inputStream).use { inputStream ->
                        BitmapFactory.decodeStream(inputStream)
                    }
                }
            } catch (e: Exception) {
                // 取得失敗時はnullを返す
            } finally {
                connection?.disconnect()
            }
            return bitmap
        }

        /**
         * AsyncTask runs onPostExecute on the main thread, so the callback can update the UI
         * directly.
         */
        override fun onPostExecute(bitmap: Bitmap?) {
            super.onPostExecute(bitmap)
            mCallback.postExecute(bitmap)
        }
    }
}
