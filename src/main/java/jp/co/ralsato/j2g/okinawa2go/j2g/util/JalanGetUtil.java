package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.location.Location;
import android.util.Xml;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsMapData;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.JalanDetailData;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * じゃらん宿泊施設検索 (HotelSearch Advance) の URL 作成と結果の変換。
 * The service answers in XML with coordinates in milliseconds of arc on the Tokyo Datum; results
 * are turned into flat JSONObjects keyed by hotel id, with WGS84 coordinates.
 */
public class JalanGetUtil {
    private static final String TAG = "JalanGetUtil: ";
    private static final String JALAN_API_URL = "http://jws.jalan.net/APIAdvance/HotelSearch/V1/";
    /** searchableType of jalan records in lists, maps and the detail screen. */
    private static final int SEARCHABLE_TYPE_JALAN = 7;

    /**
     * Builds a request for a single hotel by its id.
     */
    static public String createJalanUrl(Context pContext, String pId) {
        StringBuilder buff = new StringBuilder(JALAN_API_URL);
        buff.append("?key=" + pContext.getString(R.string.jalan_api_key));
        buff.append("&h_id=" + pId);
        buff.append("&pict_size=4");
        buff.append("&picts=5");
        LogEx.d(TAG + "createJalanUrl: URL: " + buff.toString());
        return buff.toString();
    }

    /**
     * Builds a search around the given location, from result pOffset on. The service covers Japan
     * in Japanese only, so any language other than "JP" gives null (no request). A null or empty
     * genre searches every hotel type.
     */
    static public String createJalanUrl(
            String pKeyword,
            int pOffset,
            Location pMyLocation,
            String pGenre,
            String pLang,
            Context pContext) {
        if (!"JP".equals(pLang)) {
            return null;
        }
        try {
            double[] tokyoDatumMM = TokyoDatum.tokyoDatumMMFromWGS84(pMyLocation);
            int limit = pContext.getResources().getInteger(R.integer.app_function_list_paging_limit_for_jalan);

            StringBuilder buff = new StringBuilder(JALAN_API_URL);
            buff.append("?key=" + pContext.getString(R.string.jalan_api_key));
            buff.append("&y=" + (long) tokyoDatumMM[0]);
            buff.append("&x=" + (long) tokyoDatumMM[1]);
            buff.append("&range=10");
            if (pKeyword != null && pKeyword.length() > 0) {
                buff.append("&h_name=" + URLEncoder.encode(pKeyword, "UTF-8"));
            }
            buff.append("&h_type=" + (pGenre != null && pGenre.length() > 0 ? pGenre : "0"));
            buff.append("&start=" + (pOffset + 1));
            buff.append("&count=" + limit);
            buff.append("&pict_size=4");
            buff.append("&picts=5");
            LogEx.d(TAG + "createJalanUrl: URL: " + buff.toString());
            return buff.toString();
        } catch (UnsupportedEncodingException e) {
            OGLogUtility.OGLog(e.toString());
            return null;
        }
    }

    /**
     * Reads the XML response and turns each Hotel element into a flat JSONObject keyed by hotel id,
     * in response order. An error response (no Hotel elements) gives an empty map, a broken
     * response null.
     */
    static public Map<String, JSONObject> getJalanObject(HttpURLConnection pUrlConnection) {
        try (BufferedInputStream in = new BufferedInputStream(pUrlConnection.getInputStream())) {
            Map<String, JSONObject> map = new LinkedHashMap<String, JSONObject>();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");

            JSONObject hotel = null;
            int pictureCount = 0;
            StringBuilder access = new StringBuilder();
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("Hotel".equals(name)) {
                        hotel = new JSONObject();
                        pictureCount = 0;
                        access.setLength(0);
                    } else if (hotel != null && "LastUpdate".equals(name)) {
                        hotel.put("update_date", String.format(java.util.Locale.US, "%s-%02d-%02d",
                                parser.getAttributeValue(null, "year"),
                                Integer.parseInt(parser.getAttributeValue(null, "month")),
                                Integer.parseInt(parser.getAttributeValue(null, "day"))));
                    } else if (hotel != null && "PictureURL".equals(name)) {
                        pictureCount++;
                        if (pictureCount <= 5) {
                            hotel.put("photo" + pictureCount, parser.nextText().trim());
                        }
                    } else if (hotel != null && "AccessInformation".equals(name)) {
                        if (access.length() > 0) {
                            access.append("\n");
                        }
                        access.append(parser.nextText().trim());
                    } else if (hotel != null) {
                        String key = getJsonKey(name);
                        if (key != null) {
                            hotel.put(key, parser.nextText().trim());
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && "Hotel".equals(parser.getName()) && hotel != null) {
                    hotel.put("access", access.toString());
                    // X and Y are milliseconds of arc on the Tokyo Datum.
                    LatLng latLng = TokyoDatum.coordinateFromTokyoDatumMM(
                            Float.parseFloat(hotel.getString("y")), Float.parseFloat(hotel.getString("x")));
                    hotel.put("latitude", latLng.latitude);
                    hotel.put("longitude", latLng.longitude);
                    hotel.put("searchableType", SEARCHABLE_TYPE_JALAN);
                    hotel.put("tags", "jalan");
                    map.put(hotel.getString("id"), hotel);
                    hotel = null;
                }
            }
            return map;

        } catch (JSONException | IOException | XmlPullParserException | RuntimeException e) {
            OGLogUtility.OGLog(e.toString());
            return null;
        }
    }

    /**
     * Builds list rows in map order, each with its detail data for the detail screen. Any
     * exception, including a null map or location, makes the whole result null.
     */
    static public ArrayList<ContentsListData> makeJalanContentsList(
            Map<String, JSONObject> pJalanObject,
            Location pMyLocation) {
        try {
            ArrayList<ContentsListData> listContentsData = new ArrayList<>();
            for (Map.Entry<String, JSONObject> entry : pJalanObject.entrySet()) {
                JSONObject json = entry.getValue();
                ContentsListData aData = new ContentsListData();
                aData.itemId = json.getString("id");
                aData.searchableType = SEARCHABLE_TYPE_JALAN;
                aData.title = json.optString("name");
                aData.address = json.optString("address");
                aData.detail = getExplain(json);
                aData.photo1 = removeQuery(json.optString("photo1"));
                aData.tags = json.getString("tags");
                aData.lastModified = json.optString("update_date");
                aData.latitude = json.getDouble("latitude");
                aData.longitude = json.getDouble("longitude");
                aData.distcos = getDistcos(pMyLocation, aData.latitude, aData.longitude);
                aData.jalanDetailData = makeDetailData(json, "");
                listContentsData.add(aData);
            }
            return listContentsData;
        } catch (Exception e) {
            OGLogUtility.OGLog(e.toString());
            return null;
        }
    }

    /**
     * Same mapping as the list version, for map markers with the "jalan" icon.
     */
    static public ArrayList<ContentsMapData> makeJalanContentsMap(
            Map<String, JSONObject> pJalanObject,
            Location pLocate) {
        try {
            ArrayList<ContentsMapData> listContentsData = new ArrayList<>();
            for (Map.Entry<String, JSONObject> entry : pJalanObject.entrySet()) {
                JSONObject json = entry.getValue();
                ContentsMapData aData = new ContentsMapData();
                aData.title = json.optString("name");
                aData.detail = getExplain(json);
                aData.latlng = new LatLng(json.getDouble("latitude"), json.getDouble("longitude"));
                aData.photo1 = removeQuery(json.optString("photo1"));
                aData.tagId = json.getString("tags");
                aData.icon = "jalan";
                aData.itemId = json.getString("id");
                aData.searchableType = SEARCHABLE_TYPE_JALAN;
                aData.isGPS = true;
                listContentsData.add(aData);
            }
            return listContentsData;
        } catch (Exception e) {
            OGLogUtility.OGLog(e.toString());
            return null;
        }
    }

    /**
     * Builds the detail record for one hotel id, or null if the id is not in the map.
     */
    static public JalanDetailData makeJalanData(
            Context pContext,
            Map<String, JSONObject> pJalanObject,
            String pId) {
        try {
            JSONObject json = pJalanObject.get(pId);
            String label = json.optString("url").length() > 8
                    ? pContext.getResources().getString(R.string.related_site_text_jalan) : "";
            return makeDetailData(json, label);
        } catch (Exception e) {
            OGLogUtility.OGLog(e.toString());
            return null;
        }
    }

    static private JalanDetailData makeDetailData(JSONObject json, String label) throws JSONException {
        JalanDetailData aData = new JalanDetailData();
        aData.tags = json.getString("tags");
        aData.id = json.getString("id");
        aData.appid = "JALAN";
        aData.itemid = json.getString("id");
        aData.category1 = "99";
        aData.category2 = json.optString("hoteltype");
        aData.spotname = json.optString("name");
        aData.latitude = json.getDouble("latitude");
        aData.longitude = json.getDouble("longitude");
        aData.photo1 = json.optString("photo1");
        aData.photo2 = json.optString("photo2");
        aData.photo3 = json.optString("photo3");
        aData.photo4 = json.optString("photo4");
        aData.photo5 = json.optString("photo5");
        aData.spotexplain = getExplain(json);
        aData.postalcode = json.optString("postcode");
        aData.administrative_area_name = json.optString("address");
        aData.label1 = label;
        aData.site1 = json.optString("url");
        // Check-in and check-out times take the place of business hours.
        if (json.optString("checkin").length() > 0 || json.optString("checkout").length() > 0) {
            aData.businesshour = "IN " + json.optString("checkin") + " / OUT " + json.optString("checkout");
        }
        aData.access = json.optString("access");
        aData.note = json.optString("onsen");
        aData.tagid = "jalan";
        aData.lastmodified = json.optString("update_date");
        return aData;
    }

    /**
     * The element names of a Hotel that are kept, and their keys in the JSONObject.
     */
    static private String getJsonKey(String pElementName) {
        switch (pElementName) {
            case "HotelID": return "id";
            case "HotelName": return "name";
            case "PostCode": return "postcode";
            case "HotelAddress": return "address";
            case "HotelType": return "hoteltype";
            case "HotelDetailURL": return "url";
            case "HotelCatchCopy": return "catchcopy";
            case "HotelCaption": return "caption";
            case "CheckInTime": return "checkin";
            case "CheckOutTime": return "checkout";
            case "X": return "x";
            case "Y": return "y";
            case "OnsenName": return "onsen";
            default: return null;
        }
    }

    /**
     * The caption, or the catch copy when there is no caption.
     */
    static private String getExplain(JSONObject json) {
        String caption = json.optString("caption");
        return caption.length() > 0 ? caption : json.optString("catchcopy");
    }

    /**
     * Drops the query string from a photo URL. Example: "a.jpg?w=1" gives "a.jpg".
     */
    static private String removeQuery(String pUrl) {
        int index = pUrl.indexOf("?");
        return index == -1 ? pUrl : pUrl.substring(0, index);
    }

    /**
     * Same measure as the other sources: the cosine of the central angle (spherical law of cosines).
     */
    static private double getDistcos(Location pMyLocation, double latitude, double longitude) {
        double mlatrad = Math.toRadians(pMyLocation.getLatitude());
        double mlonrad = Math.toRadians(pMyLocation.getLongitude());
        double platrad = Math.toRadians(latitude);
        double plonrad = Math.toRadians(longitude);
        return Math.sin(mlatrad) * Math.sin(platrad) + Math.cos(mlatrad) * Math.cos(platrad)
                * (Math.sin(mlonrad) * Math.sin(plonrad) + Math.cos(mlonrad) * Math.cos(plonrad));
    }
}
