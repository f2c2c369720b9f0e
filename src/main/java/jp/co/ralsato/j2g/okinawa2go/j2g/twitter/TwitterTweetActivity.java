/*
 * Screen for composing and posting a tweet, either new or as a reply. setupView binds the views
 * and keeps the remaining-character counter and the send button in step with each edit. If the
 * launching Intent carries a tweet under "extraReplyToTweet", it also prefills an @mention.
 * Pressing send builds the status on the UI thread and posts it in an AsyncTask behind a modal
 * progress dialog. It then shows a success or failure toast and closes the screen in both cases.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.twitter;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ViewEnabledUtil;
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class TwitterTweetActivity extends BaseActivity {
    EditText editTextTweet;
    TextView textViewRemainingChars;
    Button buttonExecTweet;

    /**
     * Created on the first send and reused for later sends within this activity instance.
     */
    Twitter twitter;
    /**
     * Set only when the Intent carries a reply target; its id is attached to the outgoing status.
     */
    twitter4j.Status inReplyToTweet;
    ProgressDialog progressDialog;
    
    @Override
    protected void setupView() {
        super.setupView();
        
        setContentView(R.layout.activity_twitter_tweet);

        editTextTweet = (EditText)findViewById(R.id.editTextTweet);
        textViewRemainingChars = (TextView)findViewById(R.id.textViewRemainingChars);
        buttonExecTweet = (Button)findViewById(R.id.buttonExecTweet);

        editTextTweet.addTextChangedListener(new TextWatcher() {

            // Fires on every edit, including the programmatic prefill below, because the listener
            // is registered before setText runs.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, 
                    int count) {
                updateRemainingChars();
                updateButtonEnabled();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, 
                    int after) {
                // ignore.
            }

            @Override
            public void afterTextChanged(Editable s) {
                // ignore.
            }
            
        });

        buttonExecTweet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonExecTweet(v);
            }
        });

        // Intentチェック.
        if (getIntent().hasExtra(
                "extraReplyToTweet")) {
            inReplyToTweet = (twitter4j.Status)getIntent().getSerializableExtra(
                    "extraReplyToTweet");
            // Prefills "@screenName " and then moves the cursor to the end, so the user types
            // after the mention.
            editTextTweet.setText(
                    new StringBuilder()
                            .append("@")
                            .append(inReplyToTweet.getUser().getScreenName())
                            .append(" ").toString());
            // カーソルを文章の最後に持っていく.
            editTextTweet.setSelection(editTextTweet.getText().length());
        }

        // Sets the counter and button for the starting text, since an empty field never triggers
        // the listener.
        updateRemainingChars();
        updateButtonEnabled();
    }

    protected void onClickButtonExecTweet(View v) {
        if (twitter == null) {
            twitter = TwitterCreator.createTwitter(this);
        }

        // The text is read here on the UI thread; the background task only uses the finished
        // StatusUpdate.
        final StatusUpdate statusUpdate = 
                new StatusUpdate(editTextTweet.getText().toString());

        if (inReplyToTweet != null) {
            statusUpdate.setInReplyToStatusId(inReplyToTweet.getId());
        }

        new AsyncTask<Void, Void, twitter4j.Status>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Not cancelable, so the user cannot dismiss the dialog while the request is
                // running.
                progressDialog = new ProgressDialog(TwitterTweetActivity.this);
                progressDialog.setMessage(
                        getString(R.string.twitter_tweet_msg_updating_tweet));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            
            @Override
            protected twitter4j.Status doInBackground(Void... params) {
                try {
                    // Any TwitterException becomes null, which onPostExecute reports as a failure.
                    return twitter.updateStatus(statusUpdate);
                } catch (TwitterException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(twitter4j.Status status) {
                super.onPostExecute(status);
                // Dismissal is skipped if the activity is already finishing or the dialog is no
                // longer showing.
                if (progressDialog != null && progressDialog.isShowing() 
                        && !isFinishing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (status != null) {
                    Toast.makeText(TwitterTweetActivity.this, 
                            getString(R.string.twitter_tweet_msg_update_succeeded),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(TwitterTweetActivity.this, 
                            getString(R.string.twitter_tweet_msg_update_failed),
                            Toast.LENGTH_SHORT).show();
                }
                // The screen closes after success and after failure alike.
                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
    }

    protected void updateRemainingChars() {
        // The count can go negative: with a limit of 140 and 150 characters typed, the label shows
        // -10.
        int remainingChars = 
            getResources().getInteger(
                R.integer.twitter_tweet_character_limit) 
                - editTextTweet.getText().length();
        textViewRemainingChars.setText(Integer.toString(remainingChars));
    }
    
    protected void updateButtonEnabled() {
        // The button depends only on whether the text is empty, not on the remaining count.
        boolean enabled = (editTextTweet.getText().length() > 0);
        ViewEnabledUtil.setViewEnabled(buttonExecTweet, enabled);
    }

}
