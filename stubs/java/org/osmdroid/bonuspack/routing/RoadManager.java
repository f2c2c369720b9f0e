// Stand-in for org.osmdroid.bonuspack.routing.RoadManager (MKergall/osmbonuspack, served only by
// JitPack). Only what the app uses: addRequestOption, getRoad, buildRoadOverlay.
package org.osmdroid.bonuspack.routing;

import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Asks a routing service for a road between waypoints. When the service cannot be reached or
 * answers with an error, the road is a straight line through the waypoints with a non-OK status.
 */
public abstract class RoadManager {

    protected String mOptions = "";

    /** Adds "name=value" to the request. */
    public void addRequestOption(String requestOption) {
        mOptions += "&" + requestOption;
    }

    public abstract Road getRoad(ArrayList<GeoPoint> waypoints);

    /** A polyline of the road's shape in the given colour and width. */
    public static Polyline buildRoadOverlay(Road road, int color, float width) {
        Polyline polyline = new Polyline();
        polyline.setColor(color);
        polyline.setWidth(width);
        if (road != null) {
            polyline.setPoints(road.mRouteHigh);
        }
        return polyline;
    }

    /** GETs a URL and parses the body as JSON; null on any failure. */
    protected static JSONObject getJSON(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return new JSONObject(out.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    protected static String latLon(GeoPoint p) {
        return p.getLatitude() + "," + p.getLongitude();
    }
}
