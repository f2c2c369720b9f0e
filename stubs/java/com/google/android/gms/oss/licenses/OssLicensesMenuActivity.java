// Stand-in for com.google.android.gms.oss.licenses.OssLicensesMenuActivity (play-services-oss-licenses),
// which no registry serves. The app only starts it, with the screen title in the "title" extra.
package com.google.android.gms.oss.licenses;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lists the open source libraries the app is built with, with their licences.
 */
public class OssLicensesMenuActivity extends AppCompatActivity {

    private static final String[] LIBRARIES = {
            "AndroidX (Apache License 2.0)",
            "Material Components for Android (Apache License 2.0)",
            "Kotlin and kotlinx.coroutines (Apache License 2.0)",
            "Retrofit, OkHttp, Picasso (Apache License 2.0)",
            "Gson (Apache License 2.0)",
            "Simple XML (Apache License 2.0)",
            "Twitter4J (Apache License 2.0)",
            "ZXing (Apache License 2.0)",
            "java-jwt (MIT License)",
            "ImageViewTouch (Apache License 2.0)",
            "osmdroid (Apache License 2.0)",
            "Apache HttpComponents (Apache License 2.0)",
            "PageIndicatorView (Apache License 2.0)",
            "LoopingViewPager (Apache License 2.0)",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, LIBRARIES));
        setContentView(listView);
    }
}
