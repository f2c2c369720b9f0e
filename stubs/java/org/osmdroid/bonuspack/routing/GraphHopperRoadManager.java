// Stand-in for org.osmdroid.bonuspack.routing.GraphHopperRoadManager (MKergall/osmbonuspack,
// served only by JitPack). Only the constructor the app calls.
package org.osmdroid.bonuspack.routing;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

/**
 * Roads from the GraphHopper routing API (unencoded points).
 */
public class GraphHopperRoadManager extends RoadManager {

    static final String DEFAULT_SERVICE = "https://graphhopper.com/api/1/route?";

    protected String mKey;
    protected boolean mWithElevation;

    public GraphHopperRoadManager(String apiKey, boolean withElevation) {
        mKey = apiKey;
        mWithElevation = withElevation;
    }

    @Override
    public Road getRoad(ArrayList<GeoPoint> waypoints) {
        StringBuilder url = new StringBuilder(DEFAULT_SERVICE);
        for (GeoPoint p : waypoints) {
            url.append("point=").append(latLon(p)).append('&');
        }
        url.append("key=").append(mKey).append("&points_encoded=false&elevation=").append(mWithElevation).append(mOptions);
        try {
            JSONObject json = getJSON(url.toString());
            if (json == null) {
                return new Road(waypoints);
            }
            JSONObject path = json.getJSONArray("paths").getJSONObject(0);
            Road road = new Road();
            road.mLength = path.optDouble("distance", 0) / 1000.0;
            road.mDuration = path.optDouble("time", 0) / 1000.0;
            // Only the shape, length and duration are read here; the library also turns the path's
            // instructions into road nodes.
            JSONArray coordinates = path.getJSONObject("points").getJSONArray("coordinates");
            for (int i = 0; i < coordinates.length(); i++) {
                JSONArray lonLat = coordinates.getJSONArray(i);
                road.mRouteHigh.add(new GeoPoint(lonLat.getDouble(1), lonLat.getDouble(0)));
            }
            road.mStatus = Road.STATUS_OK;
            return road;
        } catch (Exception e) {
            return new Road(waypoints);
        }
    }
}
