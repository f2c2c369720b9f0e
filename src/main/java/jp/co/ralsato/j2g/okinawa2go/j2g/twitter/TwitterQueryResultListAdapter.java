/*
 * Adapts twitter4j search results to a ListView of tweet cells plus, when needed, one trailing
 * loading or more row. setQueryResult appends each page's tweets to a growing statusList but keeps
 * only the latest QueryResult, whose hasNext decides whether the trailing row appears. A tweet row
 * fills names, relative time, text, permalink and a hidden icon URL, wires its three buttons to
 * ListButtonHandlers with the row position, and asks TwitterIconDownloader for the icon. Any
 * position at or past the tweet count renders as the loading row.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.twitter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.ralsato.j2g.okinawa2go.R;

import twitter4j.QueryResult;
import twitter4j.Status;

public class TwitterQueryResultListAdapter extends BaseAdapter {
	Context context;
	LayoutInflater inflater;
	QueryResult queryResult;
	/**
	 * Stays null until the first non-null result arrives. getCount and getView use that null to
	 * tell an initial search apart from a list that already has tweets.
	 */
	ArrayList<Status> statusList;
	ListButtonHandlers listButtonHandlers;

	public TwitterQueryResultListAdapter(Context _context, QueryResult _queryResult, ListButtonHandlers _listButtonHandlers) {
		context = _context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setQueryResult(_queryResult);
		listButtonHandlers = _listButtonHandlers;
	}

	/**
	 * Pages accumulate rather than replace: for example, a page of 15 followed by another 15
	 * leaves 30 tweets, while queryResult holds only the second page.
	 */
	public void setQueryResult(QueryResult _queryResult) {
		queryResult = _queryResult;
		if (queryResult != null) {
			if (statusList == null) {
				statusList = new ArrayList<Status>();
			}
			statusList.addAll(_queryResult.getTweets());
		}
	}

	public QueryResult getQueryResult() {
		return queryResult;
	}

	/**
	 * Counts tweets only, without the trailing row. The search activity compares clicked positions
	 * against this to detect the trailing row.
	 */
	public int getTweetCount() {
		return statusList.size();
	}

	/**
	 * Out-of-range positions such as the trailing row give null.
	 */
	public Status getTweet(int position) {
		if (statusList == null || statusList.size() <= position) {
			return null;
		}
		return statusList.get(position);
	}

	/**
	 * Before any result the list shows a single loading row, so the count is 1. With 30 tweets and
	 * hasNext true it is 31, the extra being the more row; with no next page it is 30.
	 */
	@Override
	public int getCount() {
		if (statusList == null) {
			return 1;
		}
		if (queryResult.hasNext() == true) {
			return statusList.size() + 1;
		} else {
			return statusList.size();
		}
	}

	@Override
	public Object getItem(int position) {
		if (statusList == null || statusList.size() <= position) {
			return null;
		}
		return statusList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The trailing row and the pre-result row report id -1.
		if (statusList == null || statusList.size() <= position) {
			return -1;
		}
		return statusList.get(position).getId();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			view = inflater.inflate(R.layout.item_twitter_search_timeline_cell, null);
		} else {
			view = convertView;
		}

		View viewContent = view.findViewById(R.id.viewContent);
		View viewLoading = view.findViewById(R.id.viewLoading);

		TextView textViewNames = (TextView)view.findViewById(R.id.textViewNames);
		TextView textViewSince = (TextView)view.findViewById(R.id.textViewSince);
		TextView textViewTweet = (TextView)view.findViewById(R.id.textViewTweet);
		TextView textViewTweetURL = (TextView)view.findViewById(R.id.textViewTweetURL);
		TextView textViewHiddenImageURL = (TextView)view.findViewById(R.id.textViewHiddenImageURL);
		TextView textViewEmptyMessage = (TextView)view.findViewById(R.id.textViewEmptyMessage);
		Button buttonRetweet = (Button)view.findViewById(R.id.buttonRetweet);
		Button buttonReply = (Button)view.findViewById(R.id.buttonReply);
		Button buttonFavorite = (Button)view.findViewById(R.id.buttonFavorite);
		ImageView imageViewIcon = (ImageView)view.findViewById(R.id.imageViewIcon);

		textViewNames.setHorizontallyScrolling(true);           // 横スクロール可能
		textViewNames.setEllipsize(TextUtils.TruncateAt.END);   // 右側をAbbreviate

		// Every other position, including the only row before the first result, takes the loading
		// branch.
		if (statusList != null && position < statusList.size()) {
			// ツイート表示
			viewContent.setVisibility(View.VISIBLE);
			viewLoading.setVisibility(View.GONE);

			Status status = statusList.get(position);

			// Shown as display name, a space, then @ and the screen name.
			textViewNames.setText(status.getUser().getName() + " " + "@" + status.getUser().getScreenName());
			textViewSince.setText(TwitterTimeUtil.getTimeString(context, status.getCreatedAt()));
			textViewTweet.setText(status.getText());
			textViewTweetURL.setText(getTweetPermalink(status));
			// Stored for TwitterIconDownloader, which compares it after downloading to detect a
			// recycled cell.
			textViewHiddenImageURL.setText(status.getUser().getProfileImageURL());

			// Listeners are replaced on every bind, so a recycled cell always reports the position
			// it currently shows.
			buttonRetweet.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listButtonHandlers != null) {
						listButtonHandlers.onClickButtonRetweet(v, position);
					}
				}
			});
			buttonReply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listButtonHandlers != null) {
						listButtonHandlers.onClickButtonReply(v, position);
					}
				}
			});
			buttonFavorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listButtonHandlers != null) {
						listButtonHandlers.onClickButtonFavorite(v, position);
					}
				}
			});

			// A new downloader per bind still shares the static bitmap cache.
			TwitterIconDownloader iconDownloader = new TwitterIconDownloader();
			iconDownloader.downloadTwitterIcon(view, status.getUser().getProfileImageURL());
		} else {
			// ローディング表示
			viewContent.setVisibility(View.GONE);
			viewLoading.setVisibility(View.VISIBLE);

			// Removes any icon left on a cell that previously showed a tweet.
			imageViewIcon.setImageBitmap(null);
			if (statusList == null) {
				// まだ何もなければ検索のため待ちメッセージ
				textViewEmptyMessage.setText(R.string.twitter_loading);
			} else {
				// すでにツイートがあるなら更に続けるかどうか
				textViewEmptyMessage.setText(R.string.str12_1);
			}
		}
		return view;
	}

	public interface ListButtonHandlers {
		public void onClickButtonRetweet(final View v, final int position);
		public void onClickButtonReply(final View v, final int position);
		public void onClickButtonFavorite(final View v, final int position);
	}

	/**
	 * Builds the status permalink from the author's screen name and numeric id. A null status, as
	 * for the trailing row, gives null.
	 */
	public String getTweetPermalink(Status status) {
		if (status == null) {
			return null;
		}
		return "http://twitter.com/" + status.getUser().getScreenName() + "/status/" + status.getId();
	}
	public String getTweetPermalink(int position) {
		return getTweetPermalink(getTweet(position));
	}

}
