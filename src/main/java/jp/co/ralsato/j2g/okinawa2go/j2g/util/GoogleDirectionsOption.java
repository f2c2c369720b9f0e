/*
 * Holds one route request (origin and destination with their display titles, spot IDs and data
 * types, plus the travel mode) and converts it three ways. It writes and reads a JSON object for
 * storage, and it builds the JavaScript object literal that GoogleDirectionsJS passes to its
 * page's route function. The JSON writer and the string constructor use the same key names,
 * including destionationSpotID, so toJSONString output reads back through the constructor.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class GoogleDirectionsOption {
    /**
     * These are JavaScript expressions, not plain strings; toAPIParamJSONString inserts the travel
     * mode without quotes, and the page evaluates it.
     */
    public static final String TRAVEL_MODE_DRIVING = "google.maps.DirectionsTravelMode.DRIVING";
    public static final String TRAVEL_MODE_TRANSIT = "google.maps.TravelMode.TRANSIT";
    public static final String TRAVEL_MODE_BICYCLING = "google.maps.TravelMode.BICYCLING";
    public static final String TRAVEL_MODE_WALKING = "google.maps.DirectionsTravelMode.WALKING";
    /**
     * Only origin and destination reach the search; titles, spot IDs and data types pass only
     * through the JSON form.
     */
    private String origin;
    private String originTitle;
    private String originSpotID;

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getOriginTitle() {
        return originTitle;
    }

    public void setOriginTitle(String originTitle) {
        this.originTitle = originTitle;
    }

    public String getOriginSpotID() {
        return originSpotID;
    }

    public void setOriginSpotID(String originSpotID) {
        this.originSpotID = originSpotID;
    }

    public int getOriginDataType() {
        return originDataType;
    }

    public void setOriginDataType(int originDataType) {
        this.originDataType = originDataType;
    }

    private int originDataType;
    private String destination;
    private String destinationTitle;
    private String destinationSpotID;
    private int destinationDataType;

    private String travelMode;

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getDestinationTitle() {
        return destinationTitle;
    }

    public void setDestinationTitle(String destinationTitle) {
        this.destinationTitle = destinationTitle;
    }

    public String getDestinationSpotID() {
        return destinationSpotID;
    }

    public void setDestinationSpotID(String destinationSpotID) {
        this.destinationSpotID = destinationSpotID;
    }

    public int getDestinationDataType() {
        return destinationDataType;
    }

    public void setDestinationDataType(int destinationDataType) {
        this.destinationDataType = destinationDataType;
    }

    public String getTravelMode() {
        return travelMode;
    }

    public void setTravelMode(String travelMode) {
        this.travelMode = travelMode;
    }

    public GoogleDirectionsOption() {

    }

    /**
     * Required keys are read in order, and the first missing one throws a JSONException that is
     * only logged, which leaves that field and every later one at null or 0. The two data types
     * are optional and default to 0.
     */
    public GoogleDirectionsOption(String jsonString ) {
        this();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            this.setOrigin(jsonObject.getString("origin"));
            this.setOriginTitle(jsonObject.getString("originTitle"));
            this.setOriginSpotID(jsonObject.getString("originSpotID"));
            if(jsonObject.has("originDataType")) {
                this.setOriginDataType(jsonObject.getInt("originDataType"));
            }else{
                this.setOriginDataType(0);
            }
            this.setDestination(jsonObject.getString("destination"));
            this.setDestinationTitle(jsonObject.getString("destinationTitle"));
            // Uses the key exactly as toJSONObject writes it, so the two match.
            this.setDestinationSpotID(jsonObject.getString("destionationSpotID"));
            if(jsonObject.has("destinationDataType")) {
                this.setDestinationDataType(jsonObject.getInt("destinationDataType"));
            }else{
                this.setDestinationDataType(0);
            }
            this.setTravelMode(jsonObject.getString("travelMode"));
        } catch (JSONException e) {
            OGLogUtility.OGLog(e.toString());
        }

    }


    public String toAPIParamJSONString(Context context){
        // Builds a JavaScript literal rather than strict JSON, with single-quoted strings and an
        // unquoted travel mode. Origin, destination and language are escaped so no character can
        // close the quotes; an origin of 26.21,127.68 passes through unchanged.
        return StringUtil.format("{'origin':'%s','destination':'%s','provideRouteAlternatives':false,'region':'%s','travelMode':%s,'unitSystem':google.maps.DirectionsUnitSystem.METRIC}", escapeJSString(this.getOrigin()), escapeJSString(this.getDestination()), escapeJSString(InAppLocaleUtil.getLocaleFromPreference(context).getLanguage()), this.getTravelMode() );
    }

    private static String escapeJSString(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == ' ' || c == ',' || c == '.' || c == '-' || c == '_') {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Returns null, after logging, if any put throws.
     */
    public JSONObject toJSONObject()  {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("origin", this.getOrigin());
            jsonObject.put("originTitle", this.getOriginTitle());
            jsonObject.put("originSpotID", this.getOriginSpotID());
            jsonObject.put("originDataType", this.getOriginDataType());
            jsonObject.put("destination", this.getDestination());
            jsonObject.put("destinationTitle", this.getDestinationTitle());
            jsonObject.put("destionationSpotID", this.getDestinationSpotID());
            jsonObject.put("destinationDataType", this.getDestinationDataType());
            jsonObject.put("travelMode", this.getTravelMode());
            return jsonObject;
        } catch (JSONException e) {
            OGLogUtility.OGLog(e.toString());
        }
        return null;
    }

    public String toJSONString() {
        JSONObject jsonObject = this.toJSONObject();
        if (jsonObject != null) {
            return jsonObject.toString();
        }
        return null;
    }
}
