/*
 * Asks a server for the opt state and keeps the local opt-in flag in sync. checkOptType signs a
 * JWT on a background coroutine and sends it with the service name. It gives null when signing
 * fails, the response is unsuccessful or any exception occurs. makeJWT creates and stores a UUID
 * install ID the first time one is needed and uses it as the token subject. updateOptState writes
 * the flag only when it differs from the stored one, and then sends a local broadcast.
 */
package jp.co.ralsato.j2g.okinawa2go.model.repository

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.auth0.jwt.exceptions.JWTCreationException
import com.google.gson.GsonBuilder
import java.util.UUID
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.model.data.OptState
import jp.co.ralsato.j2g.okinawa2go.model.service.OptTypeCheckService
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * オプト種別チェック
 */

class OptTypeCheckRepositoryImpl(val context: Context) : OptTypeCheckRepository {

    private val optTypeCheckService: OptTypeCheckService = createOptTypeCheckService(OptTypeCheckService::class.java)

    override fun checkOptType(serviceName: String): Deferred<OptState?> {
        return GlobalScope.async {
            val jwtToken = makeJWT()

            // An empty token means makeJWT caught a JWTCreationException, so no request is sent.
            if(jwtToken.isEmpty()) {
                return@async null
            }
            try {
                val response = optTypeCheckService.optTypeCheck(jwtToken, serviceName).execute()

                // A success with a null body makes the !! throw, and the catch returns null.
                if (response?.isSuccessful == false) {
                    null
                } else {
                    response.body()!!
                }
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * SharedPreferencesのOPT状態の更新
     * @param isOptin オプト状態
     */
    override fun updateOptState(isOptin: Boolean) {
        // SharedPreferencesのインスタンス取得
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        // 前回のオプト情報を取得
        val prevOptState: Boolean = pref.getBoolean("keyIsOptin",false)

        // 前回と異なるOpt情報の場合
        if(prevOptState != isOptin) {
            // オプト情報をSharedPreferenceに保存する
            val editor = pref.edit()
            editor.putBoolean("keyIsOptin",isOptin)
            // commit writes synchronously, so the new value is stored before receivers get the
            // broadcast.
            editor.commit()

            // 前回情報(SharedPreference)と通信の結果からopt変更通知のintentを送る
            val intent = Intent(OPT_CHANGE)
            // The extra is always true, so receivers learn that the state changed but not its new
            // value; they must read the preference for that.
            intent.putExtra(CHANGE_OPT_TYPE, true)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    /**
     * JWT作成(署名にHS256アルゴリズム使用)
     *
     * @return JWT
     */
    private fun makeJWT(): String {
        // The issued-at claim is in whole seconds; 5999 ms becomes 5.
        val iatLong = System.currentTimeMillis() / 1000

        // アプリロガーIDの取得
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        // アプリロガーIDが未設定の場合UUIDを発行
        if(!pref.contains(KEY_APPLOGGER_INSTALL_ID) || pref.getString(KEY_APPLOGGER_INSTALL_ID, "").isNullOrEmpty()) {
            val editor = pref.edit()
            editor.putString(KEY_APPLOGGER_INSTALL_ID, UUID.randomUUID().toString())
            editor.commit()
        }
        // The dashes are removed, turning the 36-character UUID into 32 hex characters. The !!
        // holds because a value was just ensured.
        val installId = pref.getString(KEY_APPLOGGER_INSTALL_ID, "")!!.replace("-", "")

        val secretkey = "YOUR_API_KEY"

        try {
            val algo = Algorithm.HMAC256(secretkey)
            val builder = JWT.create()
            builder.withClaim("sub", installId)
            builder.withClaim("iat", iatLong)
            return builder.sign(algo)
        } catch (e: JWTCreationException) {
           return ""
        }
    }

    private lateinit var retrofit: Retrofit

    /**
     * Gson変換ファクトリと[Retrofit]のインスタンスを保持します。
     *
     * @param serviceClass ServiceのClass
     * @return Service
     */
    private fun <S> createOptTypeCheckService(serviceClass: Class<S>): S {
        // The lenient parser accepts loosely formed JSON, and serializeNulls keeps null fields
        // when serializing.
        val gson = GsonBuilder()
            .serializeNulls()
            .setLenient()
            .create()

        val client = OkHttpClient.Builder()
        // One URL and a plain client are used in every deploy mode, unlike the notice repository.
        val url  = context.resources.getString(R.string.server_optin_check)

        val builder: Retrofit.Builder = Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(gson))
            .baseUrl(url)
            .client(client.build())
        retrofit = builder.build()
        return retrofit.create(serviceClass)
    }

    companion object {
        const val CHANGE_OPT_TYPE = "Change_Opt_Type"
        const val KEY_APPLOGGER_INSTALL_ID:String = "keyAppLoggerInstallID"
        /**
         * Receivers must register for this action with LocalBroadcastManager to hear opt changes.
         */
        const val OPT_CHANGE = "jp.co.ralsato.j2g.okinawa2go.model.repository.OPT_CHANGE"
    }
}
