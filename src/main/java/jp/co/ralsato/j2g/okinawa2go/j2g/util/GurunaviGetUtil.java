/*
 * Builds Gurunavi restaurant-search and category-list URLs, reads their JSON responses from an
 * open HttpURLConnection, and turns them into the app's list, map and detail models. Search
 * results first go through getGurunaviObject, which flattens each entry into a JSONObject keyed by
 * id. makeGurunaviContentsList, makeGurunaviContentsMap and makeGurunaviData then read only those
 * flattened keys. makeGurunaviData also keeps the chosen spot's JSON text in a static field that
 * saveDataForFootPrint later writes to the database, so a detail must be built before it is saved.
 * Category names are fetched on a background AsyncTask that fills a caller-owned list and reports
 * through a CallBackTask.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsMapData;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.GurunaviDetailData;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.SpotDetailData;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mostly static helpers, plus three instance methods that save a footprint; those keep no state of
 * their own and read the static mSpotJsonData.
 */
public class GurunaviGetUtil {
    private static final String TAG = "GurunaviGetUtil: ";
    /**
     * JSON text of the last entry passed through makeGurunaviData; being static, it is shared by
     * every instance, overwritten on each call, and read by insertApiSearchable when a footprint
     * is saved.
     */
    private static String mSpotJsonData;

    /**
     * Builds a single-restaurant lookup URL from the API key resource, the mapped language and the
     * id; the id is appended as given, without URL encoding.
     */
    static public String createGurunaviUrl(Context pContext, String pLang, String pId) {
        String keyId = pContext.getString(R.string.gurunavi_api_key);
        String lang = getGurunaviLang(pLang);

        StringBuilder buff = new StringBuilder();
        buff.append("https://api.gnavi.co.jp/ForeignRestSearchAPI/v3/");
        buff.append("?keyid=" + keyId);
        buff.append("&lang=" + lang);
        buff.append("&id=" + pId);
        LogEx.d(TAG + "createGurunaviUrl: URL: " + buff.toString());
        return buff.toString();
    }

    /**
     * Builds a nearby free-word search URL centred on pMyLocation. The radius is fixed at range=5
     * and the page size comes from an integer resource. Only the keyword is URL-encoded as UTF-8;
     * category_l is appended raw and only when it is non-null. Returns an empty string if UTF-8 is
     * reported unsupported, so callers treat "" as no URL.
     */
    static public String createGurunaviUrl(
            String pKeyword,
            int pRange,
            Location pMyLocation,
            String category_l,
            String pLang,
            Context pContext) {
        String url = "";
        try {
            String keyId = pContext.getString(R.string.gurunavi_api_key);
            String lat = String.valueOf(pMyLocation.getLatitude());
            String lng = String.valueOf(pMyLocation.getLongitude());
            String lang = getGurunaviLang(pLang);
            String search = pKeyword;
            int limit = pContext.getResources().getInteger(R.integer.app_function_list_paging_limit_for_gurunavi);

            StringBuilder buff = new StringBuilder("https://api.gnavi.co.jp/ForeignRestSearchAPI/v3/");
            buff.append("?keyid=" + keyId);
            buff.append("&latitude=" + lat);
            buff.append("&longitude=" + lng);
            buff.append("&range=5");
            buff.append("&lang=" + lang);
            buff.append("&hit_per_page=" + limit);
            // URLEncoder turns spaces into + and non-ASCII text into percent escapes, e.g. the
            // keyword soba noodle becomes soba+noodle.
            buff.append("&freeword=" + URLEncoder.encode(search, "UTF-8"));

            if (category_l != null) {
                buff.append("&category_l=" + category_l);
            }

            url = buff.toString();

        } catch (UnsupportedEncodingException e) {
            OGLogUtility.OGLog(e.toString());
            return "";
        }
        return url;
    }

    /**
     * Reads the whole response body, parses it and flattens each element of its rest array into a
     * new JSONObject holding only the keys the make methods read. The result is a LinkedHashMap
     * keyed by restaurant id, so iteration follows response order; a repeated id replaces the
     * earlier value but keeps its first position. A top-level error key yields an empty map, and
     * any JSONException or IOException, including one from a missing key, yields null.
     */
    static public Map<String, JSONObject> getGurunaviObject(HttpURLConnection pUrlConnection) {
        try (
                BufferedInputStream oBufferedInputStream = new BufferedInputStream(pUrlConnection.getInputStream());
                ByteArrayOutputStream oByteArrayOutputStream = new ByteArrayOutputStream()
        ) {
            // Copies the stream in 1 KB chunks until read returns -1; the bytes are decoded only
            // once complete, so a multibyte UTF-8 character split across two chunks stays intact.
            byte[] bBuff = new byte[1024];
            int iReadSize;

            while (true) {
                iReadSize = oBufferedInputStream.read(bBuff);

                if (iReadSize == -1) {
                    break;
                }
                if (iReadSize > 0) {
                    oByteArrayOutputStream.write(bBuff, 0, iReadSize);
                }
            }

            Map<String, JSONObject> map = new LinkedHashMap<String, JSONObject>();
            JSONObject json = new JSONObject(new String(oByteArrayOutputStream.toByteArray(), "utf-8"));
            // When the response has an error key, the branch below adds nothing, so the caller
            // gets an empty map rather than null.
            String error = "error";

            // json->mapへ
            if (json.has(error)) {
            } else {
                // getJSONArray throws if rest is absent, which sends control to the catch and
                // returns null.
                JSONArray jsonArray = json.getJSONArray("rest");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    JSONObject mapobj = new JSONObject();
                    // GurunaviのデーターをListの形式に変換
                    String strId = obj.getString("id");
                    // The id is both the map key and a field of the flattened object, so later
                    // code can read it from the value alone.
                    mapobj.put("id", obj.getString("id"));
                    // Each string field passes through repBracket, which strips one wrapping brace
                    // pair, e.g. {Closed} becomes Closed.
                    mapobj.put("update_date", repBracket(obj.getString("update_date")));
                    // Every flattened entry gets searchableType 3 and tags gurunavi; the list
                    // builder and makeData set the same value 3 again.
                    mapobj.put("searchableType", 3);
                    mapobj.put("tags", "gurunavi");
                    // getString on the name object returns its JSON text, so contains tests that
                    // text; the name_sub and name_kana checks below use the same test to see
                    // whether the key appears before reading it.
                    if (obj.getJSONObject("name").getString("name") != null
                            && obj.getString("name").contains("name")) {
                        mapobj.put("name", repBracket(obj.getJSONObject("name").getString("name")));
                    } else {
                        mapobj.put("name", "");
                    }
                    if (obj.getString("name").contains("name_sub")
                            && obj.getJSONObject("name").getString("name_sub") != null) {
                        mapobj.put("name_sub", repBracket(obj.getJSONObject("name").getString("name_sub")));
                    } else {
                        mapobj.put("name_sub", "");
                    }
                    if (obj.getString("name").contains("name_kana")
                            && obj.getJSONObject("name").getString("name_kana") != null) {
                        mapobj.put("name_kana", repBracket(obj.getJSONObject("name").getString("name_kana")));
                    } else {
                        mapobj.put("name_kana", "");
                    }
                    if (obj.getString("business_hour") != null) {
                        mapobj.put("business_hour", repBracket(obj.getString("business_hour")));
                    } else {
                        mapobj.put("business_hour", "");
                    }
                    if (obj.getString("holiday") != null) {
                        mapobj.put("holiday", repBracket(obj.getString("holiday")));
                    } else {
                        mapobj.put("holiday", "");
                    }
                    // Fields read from nested objects (contacts, sales_points, location.area,
                    // image_url) need that parent object present; otherwise getJSONObject throws
                    // and the whole parse returns null.
                    if (obj.getJSONObject("contacts").getString("address") != null) {
                        mapobj.put("address", repBracket(obj.getJSONObject("contacts").getString("address")));
                    } else {
                        mapobj.put("address", "");
                    }
                    if (obj.getJSONObject("contacts").getString("tel") != null) {
                        mapobj.put("tel", repBracket(obj.getJSONObject("contacts").getString("tel")));
                    } else {
                        mapobj.put("tel", "");
                    }
                    if (obj.getJSONObject("contacts").getString("fax") != null) {
                        mapobj.put("fax", repBracket(obj.getJSONObject("contacts").getString("fax")));
                    } else {
                        mapobj.put("fax", "");
                    }
                    if (obj.getJSONObject("sales_points").getString("pr_short") != null) {
                        mapobj.put("pr_short", repBracket(obj.getJSONObject("sales_points").getString("pr_short")));
                    } else {
                        mapobj.put("pr_short", "");
                    }
                    if (obj.getJSONObject("sales_points").getString("pr_long") != null) {
                        mapobj.put("pr_long", repBracket(obj.getJSONObject("sales_points").getString("pr_long")));
                    } else {
                        mapobj.put("pr_long", "");
                    }
                    if (obj.getString("access") != null) {
                        // access is also passed through repNewLine, so each space becomes a line
                        // break.
                        mapobj.put("access", repNewLine(repBracket(obj.getString("access"))));
                    } else {
                        mapobj.put("access", "");
                    }
                    if (obj.getJSONObject("location").getJSONObject("area").getString("prefname") != null) {
                        mapobj.put("prefname", repBracket(obj.getJSONObject("location").getJSONObject("area").getString("prefname")));
                    } else {
                        mapobj.put("prefname", "");
                    }
                    if (obj.getJSONObject("location").getJSONObject("area").getString("areaname_s") != null) {
                        // The small-area name is stored under locality_name, not under its
                        // response key.
                        mapobj.put("locality_name", repBracket(obj.getJSONObject("location").getJSONObject("area").getString("areaname_s")));
                    } else {
                        mapobj.put("locality_name", "");
                    }
                    if (obj.getString("budget") != null) {
                        mapobj.put("budget", repBracket(obj.getString("budget")));
                    } else {
                        mapobj.put("budget", "");
                    }
                    if (obj.getString("credit_card") != null) {
                        mapobj.put("credit_card", repBracket(obj.getString("credit_card")));
                    } else {
                        mapobj.put("credit_card", "");
                    }
                    //カテゴリー処理
                    JSONArray category_array = obj.getJSONObject("categories").getJSONArray("category_name_l");
                    // Joins category_name_l values with ", ", skipping any value already found as
                    // a substring of the joined text and any value wrapped in braces. For example
                    // Izakaya, {}, Izakaya, Cafe gives Izakaya, Cafe; since the check is on
                    // substrings, Bar would be skipped after Sushi Bar, and an empty value is
                    // always skipped.
                    final StringBuilder categories = new StringBuilder();
                    for (int j = 0; j < category_array.length(); j++) {
                        String category = category_array.getString(j);
                        String check_category = categories.toString();
                        if(!check_category.contains(category)){
                            if (category.startsWith("{") && category.endsWith("}")) {
                                continue;
                            }
                            if (categories.length() > 0){
                                categories.append(", ");
                            }
                            categories.append(category);
                        }
                    }
                    mapobj.put("category_name_l", categories.toString());
                    // The flags are read with getInt and kept as numbers; a non-numeric flag
                    // throws and ends the parse.
                    mapobj.put("mobile_site", obj.getJSONObject("flags").getInt("mobile_site"));
                    mapobj.put("mobile_coupon", obj.getJSONObject("flags").getInt("mobile_coupon"));
                    mapobj.put("pc_coupon", obj.getJSONObject("flags").getInt("pc_coupon"));
                    // Both the plain and the _wgs84 coordinates are copied; the list, map and
                    // detail builders read only the _wgs84 pair.
                    mapobj.put("latitude", obj.getJSONObject("location").getDouble("latitude"));
                    mapobj.put("longitude", obj.getJSONObject("location").getDouble("longitude"));
                    mapobj.put("latitude_wgs84", obj.getJSONObject("location").getDouble("latitude_wgs84"));
                    mapobj.put("longitude_wgs84", obj.getJSONObject("location").getDouble("longitude_wgs84"));
                    if (obj.getJSONObject("location").getJSONObject("area").getString("district") != null) {
                        mapobj.put("district", repBracket(obj.getJSONObject("location").getJSONObject("area").getString("district")));
                    } else {
                        mapobj.put("district", "");
                    }
                    if (obj.getJSONObject("location").getJSONObject("area").getString("prefname") != null) {
                        mapobj.put("prefname", repBracket(obj.getJSONObject("location").getJSONObject("area").getString("prefname")));
                    } else {
                        mapobj.put("prefname", "");
                    }
                    if (obj.getString("url") != null) {
                        mapobj.put("url", repBracket(obj.getString("url")));
                    } else {
                        mapobj.put("url", "");
                    }
                    // The thumbnail is stored under two keys, thumbnail and gurunaviPhoto, with
                    // the same value.
                    if (obj.getJSONObject("image_url").getString("thumbnail") != null) {
                        mapobj.put("thumbnail", repBracket(obj.getJSONObject("image_url").getString("thumbnail")));
                        mapobj.put("gurunaviPhoto", repBracket(obj.getJSONObject("image_url").getString("thumbnail")));
                    } else {
                        mapobj.put("thumbnail", "");
                        mapobj.put("gurunaviPhoto", "");
                    }
                    // JSONObjectをマップに設定
                    map.put(strId, mapobj);
                }
            }
            return map;

        } catch (JSONException | IOException e) {
            // Both exception kinds are logged and turned into null, so callers must tell null
            // (failure) apart from an empty map (error response or no hits).
            OGLogUtility.OGLog(e.toString());
            return null;
        }
    }

    /**
     * Turns the flattened map into list rows in map order. Each row gets the first line of the
     * name as title, a PR text as detail, the thumbnail without its query string, and distcos, a
     * closeness value to pMyLocation. Any exception, such as a missing key or a null location, is
     * logged and makes the whole result null rather than a partial list.
     */
    static public ArrayList<ContentsListData> makeGurunaviContentsList(
            Map<String, JSONObject> pGurunaviObject,
            Location pMyLocation) {
        try {
            ArrayList<ContentsListData> listContentsData = new ArrayList<>();
            for (Map.Entry<String, JSONObject> entry : pGurunaviObject.entrySet()) {
                ContentsListData aData = new ContentsListData();
                aData.itemId = entry.getValue().getString("id");
                aData.searchableType = 3;
                // split keeps only the first line; a name without a newline is kept whole, and an
                // empty name gives an empty title.
                aData.title = entry.getValue().getString("name").split("\n")[0];

                String detail = "";

                // pr_short wins when it has more than one character, otherwise pr_long with more
                // than one character; a one-character value counts as empty, and if both fail
                // detail stays empty.
                if (entry.getValue().getString("pr_short").length() > 1) {
                    detail = entry.getValue().getString("pr_short");

                } else if (entry.getValue().getString("pr_long").length() > 1) {
                    detail = entry.getValue().getString("pr_long");
                }
                if(detail.length()>0){
                    detail=repBracket(detail);
                }
                aData.detail = detail;

                String photo = entry.getValue().getString("thumbnail");
                if(photo.length()>0){
                    photo=repBracket(photo);
                }

                // Everything from the first ? on is dropped, e.g. a.jpg?v=2 becomes a.jpg; a URL
                // without ? is kept as is.
                int index = photo.indexOf("?");
                if (index == -1) {
                    aData.photo1 = photo;
                } else {
                    aData.photo1 = photo.substring(0, index);
                }
                aData.tags = entry.getValue().getString("tags");
                aData.lastModified = entry.getValue().getString("update_date");

                // The six sine and cosine values per point feed the spherical law of cosines
                // below.
                double myLatRad = Math.toRadians(pMyLocation.getLatitude());
                double myLonRad = Math.toRadians(pMyLocation.getLongitude());
                double mySinLat = Math.sin(myLatRad);
                double myCosLat = Math.cos(myLatRad);
                double mySinLon = Math.sin(myLonRad);
                double myCosLon = Math.cos(myLonRad);

                double shopLatRad = Math.toRadians(entry.getValue().getDouble("latitude_wgs84"));
                double shopLonRad = Math.toRadians(entry.getValue().getDouble("longitude_wgs84"));
                double shopSinLat = Math.sin(shopLatRad);
                double shopCosLat = Math.cos(shopLatRad);
                double shopSinLon = Math.sin(shopLonRad);
                double shopCosLon = Math.cos(shopLonRad);

                // distcos is the cosine of the angle between the two points on a sphere:
                // sinφ1·sinφ2 + cosφ1·cosφ2·cos(λ1−λ2), with cos(λ1−λ2) expanded as sinλ1·sinλ2 +
                // cosλ1·cosλ2. It is 1 for the same point and falls as the points move apart, so a
                // larger value means nearer; it is not a distance in metres.
                aData.distcos = mySinLat*shopSinLat+myCosLat*shopCosLat*(mySinLon*shopSinLon+myCosLon*shopCosLon);
                aData.latitude = entry.getValue().getDouble("latitude_wgs84");
                aData.longitude = entry.getValue().getDouble("longitude_wgs84");
                aData.showDetailDate=entry.getValue().getString("business_hour");
                listContentsData.add(aData);
            }
            return listContentsData;
        } catch (Exception e) {
            OGLogUtility.OGLog(e.toString());
            return null;
        }
    }

    /**
     * Builds map markers in map order with the same title and photo rules as the list builder. The
     * detail has each space turned into a line break, then one leading { and one trailing }
     * stripped, the same result as repBracket after repNewLine. Every marker is flagged isGPS with
     * icon gurunavi. Any exception gives null.
     */
    static public ArrayList<ContentsMapData> makeGurunaviContentsMap(
            Map<String, JSONObject> pGurunaviObject,
            Location pLocate) {
        try {
            ArrayList<ContentsMapData> listContentsData = new ArrayList<>();

            for (Map.Entry<String, JSONObject> entry : pGurunaviObject.entrySet()) {
                ContentsMapData aData = new ContentsMapData();

                aData.title = entry.getValue().getString("name").split("\n")[0];

                String detail = "";
                if (entry.getValue().getString("pr_short").length() > 1) {
                    detail = repNewLine(entry.getValue().getString("pr_short"));
                } else if (entry.getValue().getString("pr_long").length() > 1) {
                    detail = repNewLine(entry.getValue().getString("pr_long"));
                }
                if (detail.length() > 0) {
                    if (detail.substring(0, 1).equals("{")) {
                        detail = detail.substring(1, detail.length());
                    }
                    if (detail.substring(detail.length() - 1, detail.length()).equals("}")) {
                        detail = detail.substring(0, detail.length() - 1);
                    }
                }
                aData.detail = detail;
                aData.latlng = new LatLng(
                        entry.getValue().getDouble("latitude_wgs84"),
                        entry.getValue().getDouble("longitude_wgs84")
                );

                String photo = entry.getValue().getString("thumbnail");
                if(photo.length()>0){
                    photo=repBracket(photo);
                }

                int index = photo.indexOf("?");
                if (index == -1) {
                    aData.photo1 = photo;
                } else {
                    aData.photo1 = photo.substring(0, index);
                }

                aData.tagId = entry.getValue().getString("tags");
                aData.icon = "gurunavi";
                aData.itemId = entry.getValue().getString("id");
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
     * Builds the full detail model for one id from the flattened map. It first stores the entry's
     * JSON text in mSpotJsonData for a later saveDataForFootPrint. An unknown id gives a null
     * entry, so mSpotJsonData becomes the text null and the first getString throws, returning
     * null. Fields with no Gurunavi source are set to empty strings, and language, category and
     * tag fields get constants.
     */
    static public GurunaviDetailData makeGurunaviData(
            Context pContext,
            Map<String,
            JSONObject> pGurunaviObject,
            String pId) {
        try {
            JSONObject json = pGurunaviObject.get(pId);
            mSpotJsonData = String.valueOf(json);

            GurunaviDetailData aData = new GurunaviDetailData();

            if (json.getString("tags") != null) {
                aData.setTags(json.getString("tags"));
            }else{
                aData.setTags("");
            }

            if (json.getString("id") != null) {
                aData.setId(json.getString("id"));
            }else{
                aData.setId("");
            }

            aData.setAppid("GURUNAVI");

            if (json.getString("id") != null) {
                aData.setItemid(json.getString("id"));
            }else{
                aData.setItemid("");
            }

            aData.setLanguage("");
            aData.setCategory1("99");
            aData.setCategory2("99");
            // category2 ends up as the joined category names with ", " turned into " / ", e.g.
            // Izakaya, Cafe becomes Izakaya / Cafe.
            aData.setCategory2(json.getString("category_name_l").replace(", "," / "));

            if (json.getString("name") != null) {
                aData.setSpotname(json.getString("name"));
            }else{
                aData.setSpotname("");
            }

            if (json.getString("name_sub") != null) {
                aData.setSpotname_sub(json.getString("name_sub"));
            }else{
                aData.setSpotname_sub("");
            }

            aData.setLatitude(json.getDouble("latitude_wgs84"));
            aData.setLongitude(json.getDouble("longitude_wgs84"));

            if (json.getString("thumbnail") != null) {
                aData.setPhoto1(json.getString("thumbnail"));
            }else{
                aData.setPhoto1("");
            }

            aData.setPhoto2("");
            aData.setPhoto3("");
            aData.setPhoto4("");
            aData.setPhoto5("");

            // Unlike the list builder, the explanation prefers pr_long and falls back to pr_short,
            // then to empty.
            if (json.getString("pr_long") != null
                    && json.getString("pr_long").length()>0) {
                aData.setSpotexplain(json.getString("pr_long"));
            } else if (json.getString("pr_short") != null
                    && json.getString("pr_short").length()>0) {
                aData.setSpotexplain(json.getString("pr_short"));
            }else{
                aData.setSpotexplain("");
            }

            aData.setVideoname("");
            aData.setServicemenu("");
            aData.setPostalcode("");
            aData.setCountry_name("");
            // The full address goes into the administrative area field; the finer address fields
            // stay empty.
            if (json.getString("address") != null) {
                aData.setAdministrative_area_name(json.getString("address"));
            }else{
                aData.setAdministrative_area_name("");
            }

            aData.setSub_administrative_area_name("");
            aData.setLocality_name("");
            aData.setDependent_locality_name("");
            aData.setThoroughfare_name("");
            aData.setBuilding_name("");

            if (json.getString("tel") != null) {
                aData.setTelno(json.getString("tel"));
            }else{
                aData.setTelno("");
            }

            String label = "";

            // The related-site label is set only for a url longer than 8 characters, so an empty
            // or very short url leaves label1 empty while site1 still gets the raw value.
            if (json.getString("url") != null
                    && json.getString("url").length()>8) {
                label = pContext.getResources().getString(R.string.related_site_text_gurunavi);
            }

            aData.setLabel1(label);
            aData.setLabel2("");
            aData.setLabel3("");
            if (json.getString("url") != null) {
                aData.setSite1(json.getString("url"));
            }else{
                aData.setSite1("");
            }

            aData.setSite2("");
            aData.setSite3("");
            aData.setSearchkeyword("");

            if (json.getString("business_hour") != null) {
                aData.setBusinesshour(json.getString("business_hour"));
            }else{
                aData.setBusinesshour("");
            }

            if (json.getString("access") != null) {
                aData.setAccess(json.getString("access"));
            }else{
                aData.setAccess("");
            }

            if (json.getString("credit_card") != null) {
                aData.setCards(json.getString("credit_card"));
            }else{
                aData.setCards("");
            }

            aData.setParking("");

            String holiday = "";

            if (json.getString("holiday") != null
                    && json.getString("holiday").length()>0) {
                // A non-empty holiday becomes the note with a full-width colon prefix, e.g. Sunday
                // becomes holiday：Sunday; an empty one leaves the note empty.
                holiday = "holiday：" + json.getString("holiday");
            }

            aData.setNote(holiday);
            aData.setMailaddress("");
            aData.setTelreserve("");
            aData.setUrlreserve("");
            aData.setPublishingbegin("");
            aData.setPublishingcomplete("");
            aData.setSnsurl("");
            aData.setCssid("");
            aData.setTagid("gurunavi");
            aData.setHashtag("");
            aData.setSubcolumn5("");
            aData.setSeqid("");
            aData.setCourse("");
            aData.setGpsnotice("");
            aData.setRadius("");
            aData.setAccuracy("");
            aData.setGpsmessage("");

            // update_date is required; without it the whole detail is discarded as null.
            aData.setLastmodified(json.getString("update_date"));
            return aData;

        } catch (Exception e) {
            OGLogUtility.OGLog(e.toString());
            return null;
        }
    }

    /**
     * Maps the app's language code to the API lang value: zh-TW to zh_tw, zh-CN to zh_cn, KR to
     * ko, JP to ja. Null or empty gives ja, and any other non-empty code, such as EN or fr, gives
     * en. Matching is case-sensitive, so jp gives en.
     */
    static private String getGurunaviLang(String pVal){
        LogEx.d(TAG + "getGurunaviLang: pVal: " + pVal);
        String lang = "ja";
        if (pVal != null && pVal.length() > 0) {
            switch (pVal) {
                case "zh-TW":
                    lang = "zh_tw";
                    break;
                case "zh-CN":
                    lang = "zh_cn";
                    break;
                case "KR":
                    lang = "ko";
                    break;
                case "JP":
                    lang = "ja";
                    break;
                default:
                    lang = "en";
                    break;
            }
        }

        return lang;
    }

    /**
     * Removes at most one leading { and one trailing }, each on its own: {abc} becomes abc, {abc
     * becomes abc, abc} becomes abc. Inner braces are kept, and null or empty input is returned
     * unchanged.
     */
    static private String repBracket(String pVal) {
        if(pVal != null && pVal.length()>0) {
            if (pVal.substring(0, 1).equals("{")) {
                pVal = pVal.substring(1, pVal.length());
            }
            if (pVal.substring(pVal.length() - 1, pVal.length()).equals("}")) {
                pVal = pVal.substring(0, pVal.length() - 1);
            }
        }
        return pVal;
    }

    /**
     * Replaces every space with a newline, e.g. Walk 5 min becomes three lines. Null or empty
     * input returns an empty string rather than null.
     */
    static private String repNewLine(String pVal) {
        String rVal = "";
        if(pVal != null && pVal.length()>0){
            rVal = pVal.replaceAll(" ","\n");
        }
        return rVal;
    }

    /**
     * Builds the large-category list URL from the API key resource and the mapped language; no
     * location or keyword is involved.
     */
    static public String createGurunaviCategoryUrl(
            String pLang,
            Context pContext) {
        String keyId = pContext.getString(R.string.gurunavi_api_key);
        String lang = getGurunaviLang(pLang);
        StringBuffer url = new StringBuffer("https://api.gnavi.co.jp/master/CategoryLargeSearchAPI/v3/");
        url.append("?keyid=" + keyId)
        .append("&lang=" + lang);

        return url.toString();
    }

    /**
     * Reads the category response and returns code and name pairs in response order. The body is
     * decoded with the platform default charset, unlike getGurunaviObject, which names UTF-8. If
     * the text error appears anywhere in the serialized JSON the result is an empty list; a
     * missing category_l array or any read or parse failure returns null.
     */
    static public ArrayList<GurunaviCategoryData> getGurunaviCategoryList(HttpURLConnection pUrlConnection){
        try (BufferedInputStream oBufferedInputStream =
                     new BufferedInputStream(pUrlConnection.getInputStream());
             ByteArrayOutputStream oByteArrayOutputStream =
                     new ByteArrayOutputStream()) {
            ArrayList<GurunaviCategoryData> list = new ArrayList<>();
            // データ読み込み
            byte[] bBuff = new byte[1024];
            int iReadSize;
            while (true) {
                iReadSize = oBufferedInputStream.read(bBuff);

                if (iReadSize == -1) {
                    break;
                }
                if (iReadSize > 0) {
                    oByteArrayOutputStream.write(bBuff, 0, iReadSize);
                }
            }
            JSONObject json = new JSONObject(new String(oByteArrayOutputStream.toByteArray()));
            // This is a text search over the whole JSON, so any string value containing error also
            // yields an empty list.
            if (json.toString().indexOf("error") != -1) {
                return list;
            } else {
                JSONArray jarray = json.getJSONArray("category_l");
                for (int i = 0; i < jarray.length(); i++) {
                    JSONObject obj = jarray.getJSONObject(i);
                    String category_l_code = obj.getString("category_l_code");
                    // Names pass through repParentheses, so bracketed parts are removed before
                    // display.
                    String category_l_name = repParentheses(obj.getString("category_l_name"));
                    list.add(new GurunaviCategoryData(
                            category_l_code,
                            category_l_name));
                }
            }
            return list;

        } catch (Exception e) {
            OGLogUtility.OGLog(e.toString());
            return null;
        }
    }

    /**
     * Removes every parenthesised part together with the one character before it: in Izakaya (Bar)
     * the ( is at index 8, so first is the first 7 characters, Izakaya, and second is empty,
     * giving Izakaya. It loops until no ( remains, and returns the text as it stands once a ( has
     * no later ). Null and empty input come back unchanged.
     */
    static private String repParentheses(String pVal) {
        if(pVal == null || pVal.length() == 0){
            return pVal;
        }else if(pVal.indexOf("(")>=0){
            int from;
            int next;
            String first;
            String second;
            while(pVal.indexOf("(")>=0){
                from = pVal.indexOf("(");
                if(from < 0){
                    return pVal;
                }
                next = pVal.indexOf(")",from + 1);
                if(next < 0){
                    return pVal;
                }
                // Math.max keeps the end index at 0 when ( is the first character, so (Set) Menu
                // becomes " Menu", keeping its leading space.
                first = pVal.substring(0, Math.max(0, from - 1));
                second = pVal.substring(next + 1);
                pVal = first + second;
            }
            return pVal;
        }else{
            return pVal;
        }
    }

    /**
     * Saves the spot as a footprint from pData and the JSON text in mSpotJsonData; that text comes
     * from the most recent makeGurunaviData call in the process, so the saved JSON matches pData
     * only if that call was for the same spot.
     */
    public void saveDataForFootPrint(Context pContext, GurunaviDetailData pData) {
        insertApiSearchable(pContext,pData);
    }

    private void insertApiSearchable(Context pContext, GurunaviDetailData pData) {
        AppEnvironment aAppEnvironment = new AppEnvironment(pContext);
        DatabaseUtil.insertToAPISearchableTable(aAppEnvironment,makeData(pData), mSpotJsonData);
    }

    /**
     * Copies the fields the searchable table uses from the detail model into a SpotDetailData,
     * with searchable type 3 as in the list rows. Any exception returns null without logging.
     */
    protected SpotDetailData makeData(GurunaviDetailData pData) {
        try {
            SpotDetailData aData = new SpotDetailData();
            aData.setItemid(pData.itemid);
            aData.setSearchableType(3);
            aData.setSpotname(pData.spotname);
            aData.setCategory1(pData.category1);
            aData.setCategory2(pData.category2);
            aData.setLatitude(pData.latitude);
            aData.setLongitude(pData.longitude);
            aData.setSpotexplain(pData.spotexplain);
            aData.setPhoto1(pData.photo1);
            aData.setTagid(pData.tagid);
            aData.setSeqid(pData.seqid);
            aData.setLastmodified(pData.lastmodified);
            aData.setSearchkeyword(pData.searchkeyword);
            aData.setLanguage(pData.language);
            return aData;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Callback for GetGurunaviCategoryData; the default downloaded does nothing, so a subclass
     * must override it to act on the list.
     */
    static public class CallBackTask {
        public void downloaded(ArrayList<GurunaviCategoryData> categoryList) {
        }
    }

    /**
     * One large category as its API code and its display name with parentheses removed.
     */
    static public class GurunaviCategoryData {
        private String code;
        private String name;

        public GurunaviCategoryData(String inCode, String inName) {
            code = inCode;
            name = inName;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Downloads the large-category list off the main thread and fills the list passed to the
     * constructor in place; that same list object is then handed to the callback. params[0] must
     * be the complete request URL. setOnCallBack must be called before execute, because
     * onPostExecute calls the callback without a null check.
     */
    static public class GetGurunaviCategoryData extends AsyncTask<String,Void,Void> {
        CallBackTask mCallBackTask;
        final int mReadTimeout;
        final int mConnectTimeout;
        ArrayList<GurunaviCategoryData> mCategoryList;

        public GetGurunaviCategoryData(
                Context context,
                ArrayList<GurunaviCategoryData> pList) {
            // コンストラクタ
            mReadTimeout = context.getResources().getInteger(R.integer.contents_connection_timeout);
            // Connect and read timeouts both come from the same integer resource, taken in
            // milliseconds by HttpURLConnection.
            mConnectTimeout = context.getResources().getInteger(R.integer.contents_connection_timeout);
            mCategoryList = pList;
        }

        public void setOnCallBack(CallBackTask callBackTask) {
            mCallBackTask = callBackTask;
        }


        @Override
        protected Void doInBackground(String... params) {
            // A null list makes the task do nothing; otherwise the list is cleared first, so
            // earlier categories do not remain when the download fails.
            if (mCategoryList == null) {
                return null;
            } else {
                mCategoryList.clear();
            }

            try {
                URL url = new URL(params[0]);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();

                // タイムアウトを設定
                con.setRequestMethod("GET");
                con.setReadTimeout(mReadTimeout);
                con.setConnectTimeout(mConnectTimeout);

                con.connect();

                // Only an HTTP 200 response is parsed; any other status leaves the list empty. If
                // parsing returns null, addAll throws, and the catch below logs it with the list
                // still empty.
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    mCategoryList.addAll(getGurunaviCategoryList(con));
                }
            } catch (Exception e) {
                OGLogUtility.OGLog(e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // Runs on the main thread after doInBackground and passes the same list, which may be
            // empty, or null if the constructor received null.
            mCallBackTask.downloaded(mCategoryList);
        }
    }
}
