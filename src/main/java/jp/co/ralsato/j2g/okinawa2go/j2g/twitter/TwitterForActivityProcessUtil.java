/*
 * Drives the OAuth flow in two halves and then hands off to the search timeline. doTwitterAuth
 * fetches a request token in the background and opens TwitterAuthActivity with its authorization
 * URL under request code 301. After that activity returns, afterAuthProcess exchanges the saved
 * verifier for an access token, stores the token and secret under the keys TwitterCreator reads,
 * and opens the timeline through gotoSearchTimeline. Both halves need the same Twitter instance,
 * because twitter4j keeps the request token inside it. The static isAuthProcessing flag is shared
 * across calls.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.twitter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import java.io.Serializable;
import java.util.Map;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ActivityTaskStackUtil;
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterForActivityProcessUtil {
	// OAuth認証サイト表示のアクティビティ起動処理の多重処理を防ぐためのフラグ(OAuth認証後の戻りでもリセットすること)
	static boolean isAuthProcessing = false;

	/**
	 * The log map travels as a Serializable extra, and TwitterSearchTimelineActivity casts it back
	 * to HashMap, so other Map types would fail there.
	 */
	public static void gotoSearchTimeline(Activity baseActivity, String twitterHashTag, Map<String, String> mapLogParam) {
		Intent intent = new Intent(baseActivity, TwitterSearchTimelineActivity.class);
		intent.putExtra("extraTwitterSearchQuery", twitterHashTag);
		intent.putExtra("extraAppLogOptionParamMap", (Serializable)mapLogParam);
		baseActivity.startActivity(intent);
	}

	/**
	 * OAuth認証画面をTwitterAuthActivityで表示する
	 */
	public static void doTwitterAuth(final Activity baseActivity, final Twitter twitter) {
		// Returns silently while an earlier call is still fetching or within its one-second
		// cooldown.
		if (isAuthProcessing) {
			return;
		}
		new AsyncTask<Void, Void, String>() {
			String className = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Records which activity started the request so a late result can be dropped if
				// the user has navigated away.
				className = baseActivity.getClass().getName();
				isAuthProcessing = true;
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					RequestToken requestToken = twitter.getOAuthRequestToken();
					return requestToken.getAuthorizationURL();
				} catch (TwitterException e) {
					// Any TwitterException becomes null, which onPostExecute reports with the
					// auth-failed toast.
					return null;
				}
			}

			@Override
			protected void onPostExecute(String url) {
				super.onPostExecute(url);
				// Compares against the class currently on top of the task stack. If it differs,
				// the flag is cleared at once, with no cooldown.
				if (!className.equals(ActivityTaskStackUtil.getTopClassName(baseActivity.getApplicationContext()))) {
					// この処理が動き出した時と戻ってきた時でアクティビティが異なっていたら終了
					isAuthProcessing = false;
					return;
				}
				if (url != null) {
					Intent i = new Intent(baseActivity, TwitterAuthActivity.class);
					i.setData(Uri.parse(url));
					baseActivity.startActivityForResult(i, 301);
				} else {
					Toast.makeText(baseActivity, baseActivity.getString(R.string.twitter_auth_failed), Toast.LENGTH_SHORT).show();
				}
				// 連打しても連続処理されないようにフラグ解除まで時間差を入れる
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						isAuthProcessing = false;
					}
				}, 1 * 1000);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
	}

	public interface AfterAuthProcessFailedHandler {
		public void onAfterAuthProcessFailed();
	}
	
	/**
	 * OAuth認証後の処理をする
	 * @param failedHandler OAuth後の処理で失敗した場合の独自処理ハンドラ、nullの場合は何もしない
	 */
	public static void afterAuthProcess(final BaseActivity baseActivity, final Twitter twitter, final String twitterHashTag, final Map<String, String> mapLogParam, final AfterAuthProcessFailedHandler failedHandler) {
		new AsyncTask<Void, Void, AccessToken>() {
			@Override
			protected AccessToken doInBackground(Void... params) {
				try {
					// If no verifier was saved, the empty default is what gets sent.
					String oauthVerifier = baseActivity.getPrefs().getString("oauth_verifier", "");
					return twitter.getOAuthAccessToken(oauthVerifier);
				} catch (TwitterException e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(AccessToken accessToken) {
				super.onPostExecute(accessToken);
				if (accessToken != null) {
					// 認証成功、アクセストークンを取得、保存する
					SharedPreferences.Editor edit = baseActivity.getPrefs().edit();
					edit.putString("keyTwitterAccessToken", accessToken.getToken());
					edit.putString("keyTwitterAccessTokenSecret", accessToken.getTokenSecret());
					// These are the keys TwitterCreator checks, so clients created afterwards
					// carry the user's token.
					edit.commit();

					gotoSearchTimeline(baseActivity, twitterHashTag, mapLogParam);
				} else {
					// This method shows nothing on failure; any user feedback comes from the
					// handler.
					if (failedHandler != null) {
						failedHandler.onAfterAuthProcessFailed();
					}
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
	}

}
