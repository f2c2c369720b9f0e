/*
 * Loads the list of map areas from an XML file in the app's map directory, turning each point
 * element into a JTBMapData appended to the caller's list. When the file is absent, an
 * asynchronous download is started, and only if it reports success does getJTBMap run again to
 * parse the fresh file into the same list; the first call therefore returns with the list still
 * unfilled. Parse or read errors are logged and swallowed, leaving whatever points were already
 * added.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;

import org.xmlpull.v1.XmlPullParser;

public class MapAreaUtil {
	
	public static void getJTBMap(
		final Context mContext,
		final List<JTBMapData> listArea
	) {
        AppEnvironment environment = new AppEnvironment(mContext);
        XmlPullParser xmlPullParser = Xml.newPullParser();

        String jtbMapAreaFileName = mContext.getResources().getString(R.string.map_area_file_name);
        try {
    	    File jtbMapAreaFile = new File(environment.getJTBmapDirPath() + jtbMapAreaFileName);
        	if (!jtbMapAreaFile.exists()) {
        		downloadJTBMapFile(mContext, jtbMapAreaFile, listArea);
        		
        	} else {
    	        InputStream inputStream = new FileInputStream(jtbMapAreaFile);
    	        try {
    	        xmlPullParser.setInput(inputStream, null);
    	        
    	        JTBMapData _jtbMapAreaItem = new JTBMapData();
    	        int eventType = xmlPullParser.getEventType();
    	        while (eventType != XmlPullParser.END_DOCUMENT) {
    	            String tag = null;
    	            switch (eventType) {
    	            case XmlPullParser.START_TAG:
    	                tag = xmlPullParser.getName();
    	                // The map root has child elements, so it is skipped here before nextText,
    	                // which fails on an element that is not text-only.
    	                if (tag.equals("map")) {
    	                	break;
    	                }
    	                if (tag.equals("point")) {
    	                	// A fresh object per point keeps field values from leaking between
    	                	// areas.
    	                	_jtbMapAreaItem = new JTBMapData();
    	                    break;
    	                }
    	                // Every other start tag is read as a text-only leaf; tags not matched
    	                // below are consumed and ignored.
    	                String value = xmlPullParser.nextText();
    	                if (tag.equals("name")) {
    	                	_jtbMapAreaItem.name = value;
    	                } else if (tag.equals("tag")) {
    	                	_jtbMapAreaItem.tag = value;
    	                } else if (tag.equals("centerlat")) {
    	                	_jtbMapAreaItem.centerlat = Double.parseDouble(value);
    	                } else if (tag.equals("centerlon")) {
    	                	_jtbMapAreaItem.centerlon = Double.parseDouble(value);
    	                } else if (tag.equals("radius")) {
    	                	// The stored value is half the file value, e.g. 400 in the XML becomes
    	                	// 200.
    	                	_jtbMapAreaItem.radius = Double.parseDouble(value) / 2;
    	                } else if (tag.equals("photoURLString")) {
    	                	_jtbMapAreaItem.photoURLString = value;
    	                } else if (tag.equals("photoName")) {
    	                	_jtbMapAreaItem.photoName = value;
    	                }
    	                break;
    	            case XmlPullParser.END_TAG:
    	                // An area joins the list only when its point element closes, so a point
    	                // cut off by an error is never added.
    	                if (xmlPullParser.getName().equals("point")) {
    	                	listArea.add(_jtbMapAreaItem);
    	                }
    	                break;
    	            default:
    	            }
    	            eventType = xmlPullParser.next();
    	        }
    	        } finally {
    	        	inputStream.close();
    	        }
        	}
        	
        } catch (Exception e) {
            // 読み込み時の例外発生
        	OGLogUtility.OGLog(e.toString());
        }
	}

	private static void downloadJTBMapFile(
		final Context mContext,
		File jtbMapAreaFile,
		final List<JTBMapData> listArea
	) {
		final String jtbMapAreaFileURL =
			ServerURLUtil.getServerResorceUrl(mContext) +
					"resources/" + 
				ServerURLUtil.getAreaId(mContext) +
					"/doc/jtbmap/" +
					mContext.getResources().getString(R.string.map_area_file_name);

		AsyncDownloadItem areaXMLDownload = new AsyncDownloadItem(mContext, jtbMapAreaFile);
		areaXMLDownload.setOnCallBack(new AsyncDownloadItem.CallBackTask() {
			@Override
			public void downloaded(boolean result) {
				super.downloaded(result);
				
				if (result) {
					// Re-enters the reader on success; a failed download leaves the list as it is
					// and no retry happens here.
					MapAreaUtil.getJTBMap(mContext, listArea);
				}
			}
		});
		areaXMLDownload.executeEx(jtbMapAreaFileURL);
	}

	public static class JTBMapData {
		public String name;
		public String tag;
		public double centerlat;
		public double centerlon;
		public double radius;
		public String photoURLString;
		public String photoName;
		
		/**
		 * Not set by the parser; it stays 0.0 here.
		 */
		public double distcos;
	}
}
