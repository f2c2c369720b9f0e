/*
 * Shows search results for a query passed in the intent, lets the user page further through the
 * adapter's trailing row, and offers open, retweet, reply and favorite actions on tweets.
 * setupView builds the list and runs the first search. execSearch runs twitter.search in the
 * background and appends each page to the adapter; the isSearching flag lets only one search run
 * at a time. The Twitter client is created lazily in execSearch from stored credentials and reused
 * by retweet and favorite. The logging overrides return the intent's log map with COURSE_ID
 * removed, together with fixed data type, function and screen ids.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.twitter;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger;
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.tool.ToolWebViewActivity;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class TwitterSearchTimelineActivity extends BaseActivity implements TwitterQueryResultListAdapter.ListButtonHandlers {
	ListView listViewContent;
	TwitterQueryResultListAdapter adapter;

	Twitter twitter;

	/**
	 * Set and cleared on the main thread in execSearch. While it is set, list clicks and new
	 * searches are ignored.
	 */
	boolean isSearching;

	HashMap<String, String> mapLogParam;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra may be absent, in which case the log getters below return null.
		mapLogParam = (HashMap<String, String>) getIntent().getSerializableExtra("extraAppLogOptionParamMap");
		// ログ用パラメータから COURSE_ID を外す
		if (mapLogParam != null) {
			mapLogParam.remove("COURSE_ID");
		}
	}

	@Override
	protected void setupView() {
		super.setupView();
		setContentView(R.layout.activity_twitter_search_timeline);
		listViewContent = (ListView)findViewById(R.id.listViewContent);
		adapter = new TwitterQueryResultListAdapter(this, null, this);
		listViewContent.setAdapter(adapter);
		listViewContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Before the first successful search the only row is the loading row, so clicks do
				// nothing.
				if (adapter.getQueryResult() == null) {
					return;
				}
				if (isSearching == true) {
					return;
				}

				// With 30 tweets, position 30 is the trailing row: its message switches to
				// loading, and the next page is requested with nextQuery from the latest result.
				if (position >= adapter.getTweetCount()) {
					((TextView)view.findViewById(R.id.textViewEmptyMessage)).setText(R.string.twitter_loading);
					Query nextQuery = adapter.getQueryResult().nextQuery();
					execSearch(nextQuery);
				} else {
					// Tweet rows open their permalink in ToolWebViewActivity.
					String tweetPermalink = adapter.getTweetPermalink(position);
					Intent intent = new Intent(TwitterSearchTimelineActivity.this, ToolWebViewActivity.class);
					intent.setData(Uri.parse(tweetPermalink));
					startActivity(intent);
				}
			}
		});

		String twitterQuery = getIntent().getStringExtra("extraTwitterSearchQuery");

		Query query = new Query(twitterQuery);
		execSearch(query);

		((Button)findViewById(R.id.tweetListTitleBarButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	protected void execSearch(final Query query) {
		if (isSearching == true) {
			return;
		}
		isSearching = true;
		// Created on the first search and kept for later pages and for the retweet and favorite
		// buttons.
		if (twitter == null) {
			twitter = TwitterCreator.createTwitter(TwitterSearchTimelineActivity.this);
		}
		new AsyncTask<Void, Void, QueryResult>() {
			@Override
			protected QueryResult doInBackground(Void... params) {
				try {
					return twitter.search(query);
				} catch (TwitterException e) {
					// A failure leaves the list unchanged and shows a toast. The flag is still
					// cleared in onPostExecute, so tapping the trailing row retries.
					return null;
				}
			}
			@Override
			protected void onPostExecute(QueryResult result) {
				super.onPostExecute(result);
				if (result != null) {
					adapter.setQueryResult(result);
					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(TwitterSearchTimelineActivity.this, getString(R.string.twitter_search_msg_failed), Toast.LENGTH_SHORT).show();
				}
				isSearching = false;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
	}

	@Override
	public void onClickButtonRetweet(final View v, final int position) {
		// Retweets in the background using the client set up by execSearch. Success shows a toast,
		// failure is silent, and the list is redrawn either way.
		final twitter4j.Status tweet = adapter.getTweet(position);
		new AsyncTask<Void, Void, twitter4j.Status>() {
			@Override
			protected twitter4j.Status doInBackground(Void... params) {
				try {
					return twitter.retweetStatus(tweet.getId());
				} catch (TwitterException e) {
					return null;
				}
			}
			@Override
			protected void onPostExecute(twitter4j.Status result) {
				super.onPostExecute(result);
				if (result != null) {
					Toast.makeText(TwitterSearchTimelineActivity.this, getString(R.string.twitter_retweet_msg_succeeded), Toast.LENGTH_SHORT).show();
				}
				adapter.notifyDataSetChanged();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
	}
	@Override
	public void onClickButtonReply(final View v, final int position) {
		// Passes the Status object itself to TwitterTweetActivity as the reply target.
		final twitter4j.Status tweet = adapter.getTweet(position);
		Intent intent = new Intent(TwitterSearchTimelineActivity.this, TwitterTweetActivity.class);
		intent.putExtra("extraReplyToTweet", tweet);
		startActivity(intent);
	}

	@Override
	public void onClickButtonFavorite(final View v, final int position) {
		// Same flow as retweet, but the call is createFavorite.
		final twitter4j.Status tweet = adapter.getTweet(position);
		new AsyncTask<Void, Void, twitter4j.Status>() {
			@Override
			protected twitter4j.Status doInBackground(Void... params) {
				try {
					return twitter.createFavorite(tweet.getId());
				} catch (TwitterException e) {
					return null;
				}
			}
			@Override
			protected void onPostExecute(twitter4j.Status result) {
				super.onPostExecute(result);
				if(result != null) {
					Toast.makeText(TwitterSearchTimelineActivity.this, getString(R.string.twitter_favorite_msg_succeeded), Toast.LENGTH_SHORT).show();
				}
				adapter.notifyDataSetChanged();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
	}

	/**
	 * 遷移先の画面にログ用のパラメータを渡す<BR>
	 * @return ログ用パラメータのMap
	 */
	@Override
	public Map<String, String> getLogOpenMap(){
		return mapLogParam;
	}

	/**
	 * 戻ってくる時に渡すログ用パラメータを設定する<BR>
	 */
	@Override
	public void saveThisLogInfoBackward(){
		// Hands the logger this screen's three fixed ids and the same log map used for opening and
		// back-button logs.
		AppLogger.getInstance(this).setPrevInfo(getFunctionID(), getScreenID(), getDataType(), mapLogParam);
	}

	/**
	 * 戻るボタン押下時のログ出力パラメータを指定する<BR>
	 * @return ログ用パラメータのMap
	 */
	@Override
	public Map<String, String> getLogBackButtonPressedMap(){
		return mapLogParam;
	}

	@Override
	public int getDataType() {
		// 表示時のDataTypeの値
		return 1;
	}

	@Override
	public int getFunctionID() {
		// 表示時のFunctionIDの値
		return 2;
	}

	@Override
	public int getScreenID() {
		// 表示時のScreenIDの値
		return 39;
	}

}
