package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsMapData;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.SpotDetailData;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;
import jp.co.ralsato.j2g.okinawa2go.model.data.Property;
import jp.co.ralsato.j2g.okinawa2go.model.data.Station;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class serves as a Free Wi-Fi Passport utility.
 * 
 */
public class FreeWiFiPassportGetUtil {

    /*==================================================
     * CONST / static VARIABLES
     *==================================================*/
	// API
    public static final String LOCAL_SEARCH_API_URL = "http://search.olp.yahooapis.jp/OpenLocalPlatform/V1/localSearch";
    // Category ID
    public static final String CID_FOR_JAPANESE = "0fb198d275a5a1f75700287ddb201e80";
    public static final String CID_FOR_ENGLISH = "8e2a60cf58059e24cd764d215a5878da";
    public static final String CID_FOR_CHINESE_TW = "8e2a60cf58059e24cd764d215a5878da";
    public static final String CID_FOR_CHINESE_CN = "8e2a60cf58059e24cd764d215a5878da";
    public static final String CID_FOR_KOREAN = "8e2a60cf58059e24cd764d215a5878da";
    public static final String CID_FOR_OTHERS = "8e2a60cf58059e24cd764d215a5878da";

    private static final String TAGID_FREE_WIFI_PASSPORT = "free_wifi_passport";

    /*==================================================
     * PUBLIC METHODS
     *==================================================*/

	public static String createYolpUrl(Context context, String lang, String uid) {
		
		Map<String, String> params = new HashMap<String, String>();

		// Application ID for API
		String applicationId = context.getResources().getString(R.string.yolp_application_id);
		String url = LOCAL_SEARCH_API_URL;
		params.put("appid", applicationId);
        // UID for detail
        params.put("uid", uid);
        // Category for language
        params.put("cid", FreeWiFiPassportGetUtil.getCidForLang(lang));
        // Sort by Distance
        params.put("sort", "dist");
        // Search for prefix match
        params.put("start",  "match");
        // Return one result
        params.put("results", "1");
        // Use user defined location
        params.put("loco_mode", "false");

        // Returns as Json format
        params.put("output", "json");

        // Encode parameters with UTF-8, add those to URL string
        try {
        	// Parameter order in the URL follows HashMap iteration, so it is unspecified and may
        	// differ between runs.
        	url = makeUrlWithParams(LOCAL_SEARCH_API_URL, params);
		} catch (UnsupportedEncodingException e) {
			OGLogUtility.OGLog(e.toString());
		}
    	LogEx.d("FreeWiFiPassportGetUtil: createYolpUrl: URL: " + url);
    	return url;
	}
	
    /**
     * Create a YOLP API URL for a local search.
     * 
     * @param Context context - caller context
     * @param String query - search text, may be null
     * @param int counter - unused
     * @param Location myLocate - the user's location, may be null
     * @param String lang - language code
     * @param String gcParam - industry code, may be null
     */
	public static String createYolpUrl(Context context, String query, int counter, Location myLocate, String lang, String gcParam) {
		// API URL for distance sort
		String url = LOCAL_SEARCH_API_URL;
        // Create URL query
        Map<String, String> params = new HashMap<String, String>();
        // Application ID
        String applicationId = context.getResources().getString(R.string.yolp_application_id);
        params.put("appid", applicationId);
        // Always set mobile
        params.put("device", "mobile");
        if( null != query && query.length()>0 ){
            params.put("query", query);
        }
        // Category may depend on language
        params.put("cid", FreeWiFiPassportGetUtil.getCidForLang(lang));
        if( null != gcParam ){
            params.put("gc", gcParam);
        }
        // Sort by distance
        params.put("sort", "dist");
        // Start offset
        params.put("start", "0");
        // Get from resources
        int limit = context.getResources().getInteger(R.integer.app_function_list_paging_limit_for_wifi);
        // The page size comes from resources, and the start offset is fixed at 0, so only the
        // first page is ever requested.
        params.put("results", String.valueOf(limit));
        // Use user defined location
        params.put("loco_mode", "false");
        // Returns as Json format
        params.put("output", "json");
        
        // Specify location parameter
        if (null != myLocate) {
            // Latitude, longitude and the radius "20" are sent together or not at all. Without a
            // location, the search is not bounded by distance.
            params.put("lat", String.valueOf(myLocate.getLatitude()));
            params.put("lon", String.valueOf(myLocate.getLongitude()));
            // Search radius
            params.put("dist", "20");
        }
        // Encode parameters with UTF-8, add those to URL string
        try {
			url = makeUrlWithParams(LOCAL_SEARCH_API_URL, params);
		} catch (UnsupportedEncodingException e) {
			Log.e("FreeWiFiPassportUtil", "URLEncoding error", e);
		}
        return url;
	}
	
    /**
     * Returns a JSON object parsed from http.
     * 
     * @param HttpURLConnection pConnection - HTTP connection
     * @return Map<String, JSONObject> Parsed map of JSON Object
     */
	public static Map<String, JSONObject> getFreeWiFiPassportObject(HttpURLConnection pConnection) {
		BufferedInputStream inputStream = null;
		try {
            // Reads the whole response body into memory before parsing. The bytes are decoded with
            // the platform default charset.
            inputStream = new BufferedInputStream(pConnection.getInputStream());
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int length = -1;
            while ((length = inputStream.read(b)) != -1) {
                if (length > 0) {
                    buffer.write(b, 0, length);
                }
            }
            JSONObject response = new JSONObject(new String(buffer.toByteArray()));
            // LinkedHashMap keeps the API's feature order. A repeated Uid replaces the stored
            // feature but keeps the position of its first occurrence.
            Map<String, JSONObject> map = new LinkedHashMap<String, JSONObject>();
            // Make sure the response is valid (contains "Feature" array", not "Error")
            if (response.toString().indexOf("Error") == -1) {
                JSONArray jsonArray = response.getJSONArray("Feature");
                // Map each feature by its Uid
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    JSONObject propertyObj = object.getJSONObject("Property");
                    // A feature without Property or Uid throws. The whole call then returns null,
                    // not a partial map.
                    map.put(propertyObj.getString("Uid"), object);
                }
            }
            return map;
        } catch (Exception e) {
            LogEx.d("Exception：" +e);
            // Callers must tell null (read or parse failure) apart from an empty map (no features
            // or an error response).
            return null;
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogEx.d("Exception：" +e);
                }
            }
        }
	}

    /**
     * Creates an ArrayList of {@link ContentsListData} from a {@link Map} which contains Free Wi-Fi
     * Passport data. 
     * 
     * @param Map<String, JSONObject> pMap - map which has Free Wi-Fi Passport data
     * @param Location myLocate - the user's location
     * @return a list of {@link ContentsListData}
     */
	public static ArrayList<ContentsListData> makeFreeWiFiPassportContentsList(Map<String, JSONObject> pMap, Location myLocate){
		try {
            // Entries are produced in map order. A null pMap, a null myLocate or a feature missing
            // Name, Property, Uid or Geometry makes the whole method return null.
            Iterator<String> iterator = pMap.keySet().iterator();
            ArrayList<ContentsListData> contentsList = new ArrayList<ContentsListData>();
            ContentsListData contentsListData = new ContentsListData();
            // Loop through to set data 
            while (iterator.hasNext()) {
                contentsListData = new ContentsListData();
                String key = iterator.next();
                JSONObject features = pMap.get(key);
                JSONObject propertyObj = features.getJSONObject("Property");
                contentsListData.itemId = propertyObj.getString("Uid");
                // Type 5 marks Free Wi-Fi Passport items. makeData uses the same value.
                contentsListData.searchableType = 5;
                contentsListData.title = decodeHTMLEntitiesForApostrophe(features.getString("Name"));
                String copy;
                try {
                    copy = propertyObj.getString("CatchCopy");
                } catch (JSONException jex) {
                    // CatchCopy is optional, and a missing one becomes an empty detail.
                    copy = "";
                }
                contentsListData.detail = copy;
                // Photo
                contentsListData.photo1 = FreeWiFiPassportGetUtil.getImageUrl(propertyObj);
                // Tag
                contentsListData.tags = TAGID_FREE_WIFI_PASSPORT;
                // Leave Last modified value blank
                contentsListData.lastModified = "";
                // Geometry
                double latitude = 0.0;
                double longitude = 0.0;
                JSONObject geoObj = features.getJSONObject("Geometry");
                // Only "point" geometry is parsed. Any other type leaves the item at 0.0, 0.0.
                if (geoObj.getString("Type").equals("point")) {
                    // Coordinates come as "longitude,latitude", so index 1 is latitude. For
                    // example, "127.68,26.21" gives latitude 26.21 and longitude 127.68.
                    String[] dataAry = geoObj.getString("Coordinates").split(",");
                    latitude = Double.parseDouble(dataAry[1]);
                    longitude = Double.parseDouble(dataAry[0]);
                }
                double phi = Math.toRadians(myLocate.getLatitude());
                double lambda = Math.toRadians(myLocate.getLongitude());
                double sinPhi = Math.sin(phi);
                double cosPhi = Math.cos(phi);
                double sinLambda = Math.sin(lambda);
                double cosLambda = Math.cos(lambda);
                
                double phi1 = Math.toRadians(latitude);
                double lambda1 = Math.toRadians(longitude);
                double sinPhi1 = Math.sin(phi1);
                double cosPhi1 = Math.cos(phi1);
                double sinLambda1 = Math.sin(lambda1);
                double cosLambda1 = Math.cos(lambda1);

                // Distance from my location is required for sorting 
                double distance = sinPhi * sinPhi1 + cosPhi * cosPhi1 * (sinLambda * sinLambda1 + cosLambda * cosLambda1);
                contentsListData.distcos = distance;
                contentsListData.latitude = latitude;
                contentsListData.longitude = longitude;
                // Leaves update date blank
                contentsListData.showDetailDate = "";
                contentsList.add(contentsListData);
            }
            return contentsList;
        } catch (Exception e) {
            LogEx.d("Exception：" +e);
            return null;
        }
	}
	
    /**
     * Creates an ArrayList of {@link ContentsMapData} from a {@link Map} which contains Free Wi-Fi
     * Passport data. 
     * 
     * @param Map<String, JSONObject> pMap - map which has Free Wi-Fi Passport data
     * @param Location pLocate - the user's location
     * @return a list of {@link ContentsMapData}
     */
    public static ArrayList<ContentsMapData> makeFreeWiFiPassportContentsMap(Map<String, JSONObject> pMap, Location pLocate){
        // Same per-feature rules as the list version: a missing required key or a null pMap
        // returns null for the whole list. pLocate is never read.
        try {
            // Loop through to set data 
            Iterator<String> iterator = pMap.keySet().iterator();
            ArrayList<ContentsMapData> contentsList = new ArrayList<ContentsMapData>();
            ContentsMapData contentsMapData = new ContentsMapData();
            while (iterator.hasNext()) {
                contentsMapData = new ContentsMapData();
                String key = iterator.next();
                JSONObject features = pMap.get(key);
                contentsMapData.title = decodeHTMLEntitiesForApostrophe(features.getString("Name"));
                JSONObject propertyObj = features.getJSONObject("Property");
                // copy
                String copy;
                try {
                    copy = propertyObj.getString("CatchCopy");
                } catch (JSONException jex) {
                    copy = "";
                }
                contentsMapData.detail = copy;
                // Coordinates
                double latitude = 0.0;
                double longitude = 0.0;
                JSONObject geoObj = features.getJSONObject("Geometry");
                // Coordinates are "longitude,latitude"; a non-point geometry leaves the marker at
                // 0.0, 0.0.
                if (geoObj.getString("Type").equals("point")) {
                    String[] dataAry = geoObj.getString("Coordinates").split(",");
                    latitude = Double.parseDouble(dataAry[1]);
                    longitude = Double.parseDouble(dataAry[0]);
                }
                contentsMapData.latlng = new LatLng(latitude, longitude);
                // Photo
                contentsMapData.photo1 = FreeWiFiPassportGetUtil.getImageUrl(propertyObj);
                contentsMapData.tagId = TAGID_FREE_WIFI_PASSPORT;
                contentsMapData.icon = "free_wifi";
                contentsMapData.itemId = propertyObj.getString("Uid");
                // GPS flag = true
                contentsMapData.isGPS = true;
                contentsList.add(contentsMapData);
                
            }
            return contentsList;
        } catch (Exception e) {
            LogEx.d("Exception：" +e);
            return null;
        }
    }

    /**
     * Only the "&#39;" entity is turned back into an apostrophe. Other HTML entities stay as they
     * are.
     */
    private static String decodeHTMLEntitiesForApostrophe(String text) {
        text = text.replace("&#39;", "'");
        return text;
    }
	
    /**
     * Returns Free Wi-Fi Passport data
     * 
     * @param Map<String, JSONObject> pMap - map which has Free Wi-Fi Passport data
     * @param String itemId - item Id
     * @return JSONObject if successful, null otherwise
     */
	public static JSONObject makeFreeWiFiPassportData(Map<String, JSONObject> pMap, String itemId){
		// Returns the whole feature for itemId, not only its Property. It returns null when the id
		// is absent or pMap is null.
		JSONObject feature;
		try {
			feature = pMap.get(itemId);
		} catch (Exception e) {
            feature = null;
		}
		return feature;
	}

    /**
     * Creates URL string with encoded parameters.
     * 
     * @param String baseUrl - Base URL
     * @param Map<String, String> params - parameters
     * @return baseUrl with encoded parameters (UTF-8) 
     * @throws UnsupportedEncodingException
     */
	private static String makeUrlWithParams(String baseUrl,
			Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder strBuilder = new StringBuilder();

		// Base URL: {scheme}://{authority}{path} 
        strBuilder.append(baseUrl);

        // Append parameters
        strBuilder.append("?");
        boolean first = true;
        // A null value still writes "key=" with an empty value. URLEncoder turns spaces into "+",
        // so {"query":"a b"} becomes "?query=a+b".
        for (java.util.Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                strBuilder.append("&");
            }
            strBuilder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            strBuilder.append("=");
            if (null != entry.getValue()){
                strBuilder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));                    
            }
        }
        
		return strBuilder.toString();
	}
	
	/**
	 * Matching is exact and case-sensitive. Null or empty input gives the Japanese category, while
	 * any other unknown code such as "jp" gives CID_FOR_OTHERS, which has the same value as the
	 * non-Japanese constants.
	 */
	private static String getCidForLang(String lang){
		LogEx.d(lang);
		String cid = CID_FOR_JAPANESE;
		if (null != lang && lang.length() > 0) {
			if (lang.equals("JP")){
				cid = CID_FOR_JAPANESE;
			}else if (lang.equals("KR")){
				cid = CID_FOR_KOREAN;
			}else if (lang.equals("zh-TW")){
				cid = CID_FOR_CHINESE_TW;
			}else if (lang.equals("zh-CN")){
				cid = CID_FOR_CHINESE_CN;
			}else if (lang.equals("EN")){
				cid = CID_FOR_ENGLISH;
			}else {
				cid = CID_FOR_OTHERS;
			}
		}
		return cid;		            
	}

	/**
	 * Returns the information of the nearest stations as a string
	 * that can be embedded in a HTML content.
	 * 
	 * @param Context pContext - caller context
	 * @param JSONObject pJsonObj - JSON object
	 * @return the information of the nearest stations as a string
	 */
	public static String getNearStationString(Context pContext, JSONObject pJsonObj) {
		JSONArray jsonStations;
		String ret = "";
		try {
			jsonStations = pJsonObj.getJSONArray("Station");
			StringBuilder strBuilder = new StringBuilder();
			String format;
			
			// Stations are joined with "<br />" because the result is embedded in HTML. The fields
			// themselves are not escaped.
			for (int i = 0; i < jsonStations.length(); i++) {
				if (0 != i) {
				    // Concatenate a linefeed code except for the first station
				    strBuilder.append("<br />");	
				}
				JSONObject jsonStation = jsonStations.getJSONObject(i);
				String name = jsonStation.getString("Name");
				String railway  = jsonStation.getString("Railway");
				String exit = jsonStation.getString("Exit");
				String distance;
				// Distances of 1000 or more are shown in km with one decimal, for example 1500
				// gives "1.5km" and 850 gives "850m". Locale.JAPAN keeps "." as the decimal
				// separator on every device.
				int realDistance = jsonStation.getInt("Distance");
				if (realDistance >=1000) {
					format = String.format(Locale.JAPAN, "%.1fkm", (float)(realDistance) / 1000);
					distance = format;
				} else {
					format = String.format(Locale.JAPAN, "%dm", realDistance);
					distance = format;
				}
				int walkTime = jsonStation.getInt("Time");
				// "%d分", walkTime
				format = String.format(Locale.JAPAN, "%d%s", walkTime, pContext.getString(R.string.free_wifi_minute));
				String walkTimeMin = format;
				strBuilder.append(railway + " " + name + " " + exit + " " + distance + " " + walkTimeMin);
				ret = strBuilder.toString();
			}
		} catch (JSONException e) {
			Log.i("FreeWiFiPassportUtil" , "No station info", e);
			ret = "";
		}
		return ret;
	}
	
    /**
     * Returns the information of the nearest stations as a string
     * that can be embedded in a HTML content.
     * 
     * @param Context pContext - caller context
     * @param Property pProperty - Property object
     * @return the information of the nearest stations as a string
     */	
	public static String getNearStationString(Context pContext, Property pProperty) {
		String distance = "";
		String walkTimeMin = "";
		// A null station list gives "". An empty list also gives "", because the loop never runs.
		List<Station> stations = pProperty.getStation();

		if (null == stations) {
			return "";
		}
		
		StringBuilder strBuilder = new StringBuilder();
		String format;
		
		for (int i = 0; i < stations.size(); i++) {
			
			if (0 != i) {
			    // Concatenate a linefeed code except for the first station
			    strBuilder.append("<br />");	
			}
			
			String name = stations.get(i).getName();
			String railway  = stations.get(i).getRailway();
			String exit = stations.get(i).getExit();
			// Distance and time are numeric strings. A non-numeric value throws
			// NumberFormatException to the caller, since nothing here catches it.
			int realDistance = Integer.parseInt(stations.get(i).getDistance());
			if (realDistance >=1000) {
				format = String.format(Locale.JAPAN, "%.1fkm", (float)(realDistance) / 1000);
				distance = format;
			} else {
				format = String.format(Locale.JAPAN, "%dm", realDistance);
				distance = format;
			}
			int walkTime = Integer.parseInt(stations.get(i).getTime());
			// "%d分", walkTime
			format = String.format(Locale.JAPAN, "%d%s", walkTime, pContext.getString(R.string.free_wifi_minute));
			walkTimeMin = format;
			strBuilder.append(railway + " " + name + " " + exit + " " + distance + " " + walkTimeMin);
		}
		return strBuilder.toString();
	}
		
	// Returns "LeadImage", or "Detail"/"Image1" if that is empty
	public static String getImageUrl(JSONObject propertyObj) {
        // A missing LeadImage and an empty LeadImage both fall back to Detail.Image1. If neither
        // exists, the result is "", never null.
        String imageUrl="";
        try {
        	imageUrl = propertyObj.getString("LeadImage");
        } catch (JSONException jex) {
        	imageUrl="";
        }
        if (0 == imageUrl.length()) {
	        try {
	        	JSONObject detail = propertyObj.getJSONObject("Detail");
	        	imageUrl = detail.getString("Image1");
	        } catch (JSONException jex) {
	        	imageUrl ="";
	        }
        }
        return imageUrl;
	}
	
	/**
     * Inserts data to DB for visit history. 
     * 
     * @param Context context - an application context 
	 * @param JSONObject - JSON object parsed from Yahoo! Local Search API's result
	 * @param String - spot JSON data
	 */
	public void saveDataForFootPrint(Context context, JSONObject data, String spotJsonData) {
		// The visit history row is built from the app's own spot JSON keys, not the raw API
		// feature.
		insertApiSearchable(context, data, spotJsonData);
	}

    /**
     * Inserts data to DB for visit history. 
     * 
     * @param Context context - an application context 
	 * @param JSONObject - JSON object parsed from Yahoo! Local Search API's result
	 * @param String - spot JSON data
	 */
	private void insertApiSearchable(Context context, JSONObject data,
			String spotJsonData) {
		AppEnvironment appEnvironment = new AppEnvironment(context);
		DatabaseUtil.insertToAPISearchableTable(appEnvironment,
				makeData(data), spotJsonData);
	}
	
    /**
     * Converts JSON object to {@link SpotDetailData}. 
     * 
     * @param JSONObject object - JSON object parsed from Yahoo! Local Search API's result
     * @return SpotDetailData if successful, null otherwise
     */
	protected SpotDetailData makeData(JSONObject object) {
		SpotDetailData data;
		try {
			data = new SpotDetailData();
			data.setItemid(object.getString("itemid"));
			data.setSearchableType(5);
			data.setSpotname(object.getString("spotname"));
			data.setCategory1(object.getString("category1"));
			data.setCategory2(object.getString("category2"));
			data.setLatitude(object.getDouble("latitude"));
			data.setLongitude(object.getDouble("longitude"));
			data.setSpotexplain(object.getString("spotexplain"));
			data.setPhoto1(object.getString("photo1"));
			data.setTagid(TAGID_FREE_WIFI_PASSPORT);

			data.setSeqid(object.getString("seqid"));
			data.setLastmodified(object.getString("lastmodified"));
			data.setSearchkeyword(object.getString("searchkeyword"));
			data.setLanguage(object.getString("language"));
			return data;
		} catch (Exception e) {
		}
		return null;
	}
		
}
