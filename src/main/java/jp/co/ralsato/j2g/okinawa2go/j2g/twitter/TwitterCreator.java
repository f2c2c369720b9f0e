/*
 * Builds a twitter4j client from the consumer key and secret string resources. When a token has
 * been saved, it also adds the access token and secret stored in default shared preferences.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.co.ralsato.j2g.okinawa2go.R;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterCreator {

	public static Twitter createTwitter(Context context) {
		ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
		configurationBuilder.setOAuthConsumerKey(context.getString(R.string.twitter_consumer_key));
		configurationBuilder.setOAuthConsumerSecret(context.getString(R.string.twitter_consumer_secret));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Only the token key is checked; a missing secret falls back to an empty string. Without a
		// saved token the client carries consumer credentials only, which is what the
		// request-token step needs.
		if (prefs.contains("keyTwitterAccessToken")) {
			configurationBuilder.setOAuthAccessToken(prefs.getString("keyTwitterAccessToken", ""));
			configurationBuilder.setOAuthAccessTokenSecret(prefs.getString("keyTwitterAccessTokenSecret", ""));
		}
		Configuration configuration = configurationBuilder.build();
		TwitterFactory twitterFactory = new TwitterFactory(configuration);
		return twitterFactory.getInstance();
	}

}
