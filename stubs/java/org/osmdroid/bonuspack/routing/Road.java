// Stand-in for org.osmdroid.bonuspack.routing.Road (MKergall/osmbonuspack, served only by JitPack).
// Only what the app and the RoadManager stand-ins use.
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

/**
 * A route: its status, length (km), duration (s) and the points of its shape.
 */
public class Road {
    public static final int STATUS_OK = 0;
    public static final int STATUS_TECHNICAL_ISSUE = 1;
    public static final int STATUS_INVALID = 2;

    public int mStatus;
    public double mLength;
    public double mDuration;
    public ArrayList<GeoPoint> mRouteHigh = new ArrayList<>();

    public Road() {
        mStatus = STATUS_INVALID;
    }

    /** A road that could not be computed: a straight line through the waypoints. */
    public Road(ArrayList<GeoPoint> waypoints) {
        mStatus = STATUS_TECHNICAL_ISSUE;
        mRouteHigh.addAll(waypoints);
        for (int i = 1; i < waypoints.size(); i++) {
            mLength += waypoints.get(i - 1).distanceTo(waypoints.get(i)) / 1000.0;
        }
    }
}
