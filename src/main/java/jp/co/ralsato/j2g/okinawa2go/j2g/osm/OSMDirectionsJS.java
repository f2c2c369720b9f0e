/*
 * Finds a route between two points and draws it as a blue line. The routing service is picked from
 * a string resource: OSRM, GraphHopper or MapQuest, with OSRM used for any other value. The
 * request runs off the UI thread. It takes mContext from GoogleDirectionsJS, and the origin,
 * destination and travel mode from GoogleDirectionsOption. The finished Polyline goes to
 * RoutingCompletionCallback.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.osm;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;

import java.util.ArrayList;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.GoogleDirectionsJS;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.GoogleDirectionsOption;

import org.osmdroid.bonuspack.routing.GraphHopperRoadManager;
import org.osmdroid.bonuspack.routing.MapQuestRoadManager;
import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

/**
 * 2点間のルートの検索に、各経路検索サービスを利用して経路検索を行う
 *
 */
public class OSMDirectionsJS extends GoogleDirectionsJS {

    /**
     * Stays null with the one-argument constructor, so a route computed that way is built but
     * given to no one.
     */
    private RoutingCompletionCallback mCallback = null;

    public OSMDirectionsJS(Context context) {
        super(context);
    }

    public OSMDirectionsJS(Context context, RoutingCompletionCallback callback) {
        this(context);
        mCallback = callback;
    }

    @Override
    public void route(final GoogleDirectionsOption option) {
        AsyncTask<Void, Void, Road> task = new AsyncTask<Void, Void, Road>() {
            @Override
            protected Road doInBackground(Void... voids) {
                RoadManager manager;
                // The engine is read again on every route call, so it depends only on the resource
                // value.
                String routeEngine = mContext.getString(R.string.app_function_route_search_engine);

                if (routeEngine.equals("OSRM")){
                    manager = new OSRMRoadManager(mContext);
                }else if (routeEngine.equals("GraphHopper")) {
                    manager = new GraphHopperRoadManager(mContext.getString(R.string.graphhopper_api_key), true);
                    String options = null;
                    // Travel modes are compared as exact Google Maps JavaScript constant strings.
                    // Driving and walking use the "DirectionsTravelMode" prefix, while bicycling
                    // and transit use "TravelMode". A mode that matches none of them adds no
                    // option, so the service's own default applies.
                    String mode = option.getTravelMode();
                    if (mode.equals("google.maps.DirectionsTravelMode.DRIVING")) {
                        options = "vehicle=car";
                    } else if (mode.equals("google.maps.TravelMode.BICYCLING")) {
                        options = "vehicle=bike";
                    } else if (mode.equals("google.maps.TravelMode.TRANSIT")) {
                        options = "vehicle=bus";
                    } else if (mode.equals("google.maps.DirectionsTravelMode.WALKING")) {
                        options = "vehicle=foot";
                    }
                    if (options != null) {
                        manager.addRequestOption(options);
                    }
                } else if (routeEngine.equals("MapQuest")) {
                    manager = new MapQuestRoadManager(mContext.getString(R.string.mapquest_api_key));
                    String options = null;
                    String mode = option.getTravelMode();
                    if (mode.equals("google.maps.DirectionsTravelMode.DRIVING")) {
                        // Each MapQuest routeType matches the GraphHopper vehicle above for the
                        // same mode, for example walking gives "routeType=pedestrian" here and
                        // "vehicle=foot" there.
                        options = "routeType=fastest";
                    } else if (mode.equals("google.maps.TravelMode.BICYCLING")) {
                        options = "routeType=bicycle";
                    } else if (mode.equals("google.maps.TravelMode.TRANSIT")) {
                        options = "routeType=multimodal";
                    } else if (mode.equals("google.maps.DirectionsTravelMode.WALKING")) {
                        options = "routeType=pedestrian";
                    }
                    if (options != null) {
                        manager.addRequestOption(options);
                    }
                } else {
                    manager = new OSRMRoadManager(mContext);
                }

                ArrayList<GeoPoint> points = new ArrayList<>();
                // Origin and destination must be "latitude,longitude" text, for example
                // "26.21,127.68" gives GeoPoint(26.21, 127.68). Text with no comma or with a
                // non-number throws on this background thread.
                String[] thisPair = option.getOrigin().split(",");
                points.add(new GeoPoint(Double.valueOf(thisPair[0]), Double.valueOf(thisPair[1])));
                thisPair = option.getDestination().split(",");
                points.add(new GeoPoint(Double.valueOf(thisPair[0]), Double.valueOf(thisPair[1])));
                // getRoad does the network request and blocks, which is why it runs inside
                // doInBackground.
                return manager.getRoad(points);
            }

            @Override
            protected void onPostExecute(Road road) {
                super.onPostExecute(road);
                // When getRoad returns null the callback is not called at all, so callers get no
                // failure signal.
                if (road != null) {
                    // Draws the route in blue with a line width of 6.
                    Polyline polyline = RoadManager.buildRoadOverlay(road, Color.BLUE, 6);
                    if (mCallback != null) {
                        mCallback.done(polyline);
                    }
                }
            }
        };
        // The thread pool executor lets several route requests run at the same time instead of
        // queueing behind other AsyncTasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    //--------------------------------------------------------------------------------
    // define inner class & interface
    //--------------------------------------------------------------------------------
    public interface RoutingCompletionCallback {
        void done(Polyline road);
    }
}
