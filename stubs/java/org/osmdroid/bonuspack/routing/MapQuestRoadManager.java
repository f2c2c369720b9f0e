// Stand-in for org.osmdroid.bonuspack.routing.MapQuestRoadManager (MKergall/osmbonuspack, served
// only by JitPack). Only the constructor the app calls.
package org.osmdroid.bonuspack.routing;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

/**
 * Roads from the MapQuest directions API (raw shape points).
 */
public class MapQuestRoadManager extends RoadManager {

    static final String DEFAULT_SERVICE = "https://www.mapquestapi.com/directions/v2/route?";

    protected String mKey;

    public MapQuestRoadManager(String apiKey) {
        mKey = apiKey;
    }

    @Override
    public Road getRoad(ArrayList<GeoPoint> waypoints) {
        StringBuilder url = new StringBuilder(DEFAULT_SERVICE);
        url.append("key=").append(mKey);
        for (int i = 0; i < waypoints.size(); i++) {
            url.append(i == 0 ? "&from=" : "&to=").append(latLon(waypoints.get(i)));
        }
        url.append("&unit=k&fullShape=true&shapeFormat=raw").append(mOptions);
        try {
            JSONObject json = getJSON(url.toString());
            if (json == null) {
                return new Road(waypoints);
            }
            JSONObject route = json.getJSONObject("route");
            Road road = new Road();
            road.mLength = route.optDouble("distance", 0);
            road.mDuration = route.optDouble("time", 0);
            // Only the shape, length and duration are read here; the library also builds road
            // nodes from the route's maneuvers.
            JSONArray shape = route.getJSONObject("shape").getJSONArray("shapePoints");
            for (int i = 0; i + 1 < shape.length(); i += 2) {
                road.mRouteHigh.add(new GeoPoint(shape.getDouble(i), shape.getDouble(i + 1)));
            }
            road.mStatus = Road.STATUS_OK;
            return road;
        } catch (Exception e) {
            return new Road(waypoints);
        }
    }
}
