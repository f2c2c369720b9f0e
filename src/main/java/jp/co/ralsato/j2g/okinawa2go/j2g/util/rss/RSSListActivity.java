package jp.co.ralsato.j2g.okinawa2go.j2g.util.rss;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.Connectivity;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ErrorDialogUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ViewScaleUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.WindowSizeUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger;
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.webviewer.WebViewerActivity;

/**
 * Shows the items of one RSS feed whose URL arrives as the intent's data URI. Tapping a row opens
 * that item's link in WebViewerActivity.
 */
public class RSSListActivity extends BaseActivity
        implements RSSParser.OnRSSFetchFinishedHandler {

    String topicID, topicName;
    TextView textViewTitle;
    ListView listViewContent;
    ViewGroup viewErrorDialogContainer;
    ProgressBar rssListProgressBar;
    RSSListArrayAdapter arrayAdapter;
    String rssURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // パラメータ取得
        Intent intent = getIntent();
        // The topic extras are used only for the log map below. Either may be null, and HashMap
        // keeps the null.
        topicID = intent.getStringExtra("extraTopicID");
        topicName = intent.getStringExtra("extraTopicName");
    }

    @Override
    protected void setupView() {
        super.setupView();

        this.setContentView(R.layout.activity_rss_list);

        textViewTitle = (TextView)findViewById(R.id.textViewTitle);
        listViewContent = (ListView)findViewById(R.id.listViewContent);
        viewErrorDialogContainer = (ViewGroup)findViewById(R.id.viewErrorDialogContainer);
        rssListProgressBar = (ProgressBar)findViewById(R.id.rssListProgressBar);

        // タイトルバー設定
        textViewTitle.setHorizontallyScrolling(true);
        textViewTitle.setEllipsize(TextUtils.TruncateAt.END);

        Button button = (Button)findViewById(R.id.rssListTitleBarButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // When offline no adapter is made, so onRSSFetchFinished is never called and arrayAdapter
        // stays null.
        if (!Connectivity.isOnline(this)) {
            // インターネットに繋がっていない場合
            rssListProgressBar.setVisibility(View.GONE);
            ErrorDialogUtil.showInternetConnectionError(this, viewErrorDialogContainer, null);
        } else {
            rssListProgressBar.setVisibility(View.VISIBLE);

            Intent intent = getIntent();
            // Without a data URI nothing is fetched and the progress bar stays visible.
            if (intent.getData() != null) {
                rssURL = intent.getDataString();

                // This activity is the fetch handler, so onRSSFetchFinished runs once the parser's
                // background task ends. The list is given the adapter only then, as the task fills
                // the parser's list that the adapter reads.
                arrayAdapter = new RSSListArrayAdapter(RSSListActivity.this,
                        rssURL,
                        WindowSizeUtil.getWindowWidth(RSSListActivity.this),
                        this);

                // 各行選択時の処理
                listViewContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Positions index straight into the parser's list because the adapter's
                        // getCount is that list's size.
                        RSSParser.RSSItem rssItem =
                                arrayAdapter.getRSSParser().getArrayRSSItem().get(position);

                        Intent i = new Intent(RSSListActivity.this, WebViewerActivity.class);
                        i.setData(Uri.parse(rssItem.link));
                        i.putExtra("extraScreenID", -1);
                        i.putExtra("extraDataType", 0);
                        i.putExtra("extraIsLogBrowserOperation", true);
                        startActivity(i);
                    }
                });

                // RSS取得開始（完了時に onRSSFetchFinished が呼ばれる）
                arrayAdapter.getRSSParser().fetchRSS();
            }
        }
    }

    @Override
    public void onRSSFetchFinished(Exception e, RSSParser rssParser) {
        // e is the failure parseRSSData caught: a failed fetch shows the connection error and
        // whatever items were parsed before the failure, with no channel title.
        if (e == null) {
            textViewTitle.setText(rssParser.getChannelTitle());
        } else {
            ErrorDialogUtil.showInternetConnectionError(this, viewErrorDialogContainer, null);
        }
        rssListProgressBar.setVisibility(View.GONE);
        // Items were added off the UI thread and getCount reads the list size live, so the list
        // view gets the adapter only now, with the fetch done.
        listViewContent.setAdapter(arrayAdapter);
        arrayAdapter.notifyDataSetChanged();
    }

    @Override
    public void adjustViewScale(View viewTarget) {
        // Runs before super.adjustViewScale so the error container's setting is in place when the
        // base scaling runs.
        ViewScaleUtil.getInstance(this).setViewChildScalableFalse(viewErrorDialogContainer);

        super.adjustViewScale(viewTarget);
    }

    /**
     * Fixed IDs read by saveThisLogInfoForward for AppLogger.
     */
    @Override
    public int getScreenID() {
        return 41;
    }

    @Override
    public int getFunctionID() {
        return 10;
    }

    @Override
    public int getDataType() {
        return 5;
    }

    // 画面起動ログ
    @Override
    public void saveThisLogInfoForward() {
        AppLogger.getInstance(RSSListActivity.this).setPrevInfo(
                getFunctionID(), getScreenID(), getDataType(), getLogOpenMap());
    }

    @Override
    public void saveThisLogInfoBackward() {
        // Returning to this screen records the same entry as opening it.
        saveThisLogInfoForward();
    }

    // 画面起動ログの追加情報
    @Override
    public Map<String, String> getLogOpenMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("CONTENT_NAME", topicName);
        map.put("REMARKS_CODE", topicID);
        return map;
    }

    @Override
    public Map<String, String> getLogBackButtonPressedMap() {
        // Back-button logging carries the same topic name and ID as the open log.
        return getLogOpenMap();
    }

    // 戻るボタン操作ログ
    @Override
    public int getActionIDForBackButtonPressed() {
        return 89;
    }
    @Override
    public int getLogTypeForBackButtonPressed() {
        return 1;
    }
}
