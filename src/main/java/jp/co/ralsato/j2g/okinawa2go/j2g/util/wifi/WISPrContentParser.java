/*
 * Pulls the WISPr gateway parameters out of an HTML or XML page into a flat map from element name
 * to trimmed text. parseContent has to run first and replaces the map on each call; the readers
 * treat a missing map as empty.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi;

import android.util.Xml;

import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * WISPr pre/post login xmltext parse
 */
public class WISPrContentParser {

	/**
	 * Elements nested at any depth share this one map, so a repeated name keeps its last value.
	 */
	HashMap<String, String> paramWISPrMap;

	public void parseContent(String content) {
		paramWISPrMap = new HashMap<String, String>();
		
		// Try to search '<WISPAccessGatewayParam'
	    int tag_pos = content.indexOf("<WISPAccessGatewayParam");
	    if (tag_pos < 0)
	    	return;
	    
	    // Cutting off everything before the tag lets the relaxed pull parser start at the WISPr
	    // block even inside an HTML page.
	    content = content.substring(tag_pos);
	    
	    XmlPullParser xpp;
	    int eventType = 0;
	    boolean inParam = false;
	    String tag = "";
	    try {
	    	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	    	xpp = factory.newPullParser();
	    	xpp.setFeature(Xml.FEATURE_RELAXED, true);
			xpp.setInput(new StringReader(content));
		    
			while ((eventType = xpp.next()) != XmlPullParser.END_DOCUMENT) {
			    if (eventType == XmlPullParser.START_TAG) {
			    	tag = xpp.getName();
			    	if (tag.equals("WISPAccessGatewayParam")) {
			    		inParam = true;
			    		// The root is stored with an empty value, so isWISPrDetected succeeds even
			    		// when no child text follows.
			    		paramWISPrMap.put(tag, "");
			    	}
			    }
			    else if (eventType == XmlPullParser.TEXT) {
			    	// Text directly inside the root tag is stored under its own name
			    	if (inParam && tag != null) {
			    		// Line breaks are removed before trimming, so a LoginURL split across two
			    		// lines is joined into one value.
			    		paramWISPrMap.put(tag, (xpp.getText().replace("\r\n", "")).replace("\r", "").replace("\n", "").trim());
					}
			    }
			    else if (eventType == XmlPullParser.END_TAG) {
			    	if (xpp.getName().equals("WISPAccessGatewayParam")) {
			    		break;
			    	}
			    	// Clearing tag makes the whitespace between a closing tag and the next opening
			    	// tag get ignored rather than overwrite the previous value.
			    	tag = null;
			    }
			}
	    } catch(Exception e) {
	    	// A parse error is only logged, and pairs read before it stay in the map.
	    	OGLogUtility.OGLog(e.toString());
	    }
    }
	
	// Get value by pre-known KEY
	public String get(String key) {
		if (paramWISPrMap == null)
			return null;
		return paramWISPrMap.get(key);
	}
	
	// Get KEYs
	public Set<String> keySet() {
		if (paramWISPrMap == null)
			return new HashSet<String>();
		return paramWISPrMap.keySet();
	}
	
	// Check whether response is WISPr or not
	public boolean isWISPrDetected() {
		if (paramWISPrMap == null)
			return false;
		return paramWISPrMap.containsKey("WISPAccessGatewayParam");
	}

}
