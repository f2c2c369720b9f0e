/*
 * Converts coordinates between the Tokyo datum on the Bessel ellipsoid and WGS84. Tokyo to WGS84
 * normally runs the full geocentric path: geodetic to Cartesian on Bessel, a fixed translation by
 * DX, DY and DZ in metres, then back to geodetic on the WGS84 ellipsoid. WGS84 to Tokyo uses a
 * linear approximation in degrees. The MM methods take or return milliseconds of arc, that is
 * degrees times 3,600,000.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class TokyoDatum {

    private static final double R_JP = 6377397.0;
    private static final double R_WS = 6378137.000;

    private static final double EllipsoidHeight = 0;

    private static final double F_JP = 0.003342773182174806;
    private static final double F_WS = 1/298.257223563;

    private static final double DX = -148;
    private static final double DY = 507;
    private static final double DZ = 681;

    private static final double RD = Math.PI/180;

    /**
     * Nothing in this class sets this, so the full conversion branch is the one that runs.
     */
    private static Boolean easyCalculate = false;

    private static LatLng coordinateFromTokyoDatum(LatLng coordinateTokyoDatum){
        double latitude = coordinateTokyoDatum.latitude;
        double longitude = coordinateTokyoDatum.longitude;

        if (easyCalculate) {
            double bl = latitude
                    - (0.00010695 * latitude)
                    + (0.000017464 * longitude)
                    + 0.0046017;

            double bg = longitude
                    - (0.000046038 * latitude)
                    - (0.000083043 * longitude)
                    + 0.010040;
            latitude = bl;
            longitude = bg;
        } else {
            // Bessel
            final double a = R_JP;
            // First eccentricity squared, e² = 2f − f², derived from the Bessel flattening.
            final double ee = 2 * F_JP - F_JP * F_JP;

            // 測地系の変換
            final double b = latitude * RD;
            final double l = longitude * RD;

            final double phi = Math.sin(b);
            // Prime vertical radius of curvature N at this latitude; with EllipsoidHeight 0 the
            // point lies on the ellipsoid surface.
            final double Np = a / Math.sqrt(1 - ee * phi * phi);
            final double r = (Np + EllipsoidHeight) * Math.cos(b);
            final double x = r * Math.cos(l);
            final double y = r * Math.sin(l);
            final double z = (Np * (1 - ee) + EllipsoidHeight) * Math.sin(b);

            final double wa = R_WS;
            final double wf = F_WS;

            final double dx = DX;
            final double dy = DY;
            final double dz = DZ;

            final double wb = wa * (1 - wf);
            final double e2 = (wa * wa - wb * wb) / (wa * wa);
            // Second eccentricity squared e'², used by the closed-form latitude step below.
            final double e4 = (wa * wa - wb * wb) / (wb * wb);

            final double rx = x + dx;
            final double ry = y + dy;
            final double rz = z + dz;

            final double pp = Math.sqrt(rx * rx + ry * ry);
            // Parametric latitude estimate that feeds Bowring's single-step formula on the next
            // line, so no iteration is needed.
            final double t = Math.atan2(rz, pp * Math.sqrt(1 - e2));
            final double u = Math.atan2(rz + e4 * wb * Math.sin(t) * Math.sin(t) * Math.sin(t), pp - e2 * wa * Math.cos(t) * Math.cos(t) * Math.cos(t));

            // Longitude comes straight from the shifted X and Y; height above the WGS84 ellipsoid
            // is not computed.
            longitude = Math.atan2(ry, rx) / RD;
            latitude = u / RD;
        }

        return new LatLng(latitude, longitude);
    }

    public static LatLng coordinateFromTokyoDatumMM(float latitude, float longitude) {
        // Divides milliseconds of arc by 3,600,000, for example 93,600,000 becomes 26.0 degrees;
        // the division is done in float, which limits the result to about seven significant
        // digits.
        return coordinateFromTokyoDatum(new LatLng(latitude / 3600000f, longitude / 3600000f));
    }

    private static LatLng tokyoDatumFromWGS84(Location location){
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        // Linear correction with coefficients close to the inverse of the easyCalculate branch,
        // applied directly in degrees.
        double bl = latitude
                + (0.00010696 * latitude)
                - (0.000017467 * longitude)
                - 0.004602;
        double bg = longitude
                + (0.000046047 * latitude)
                + (0.000083049 * longitude)
                - 0.010041;
        latitude = bl;
        longitude = bg;

        return new LatLng(latitude, longitude);
    }

    public static double[] tokyoDatumMMFromWGS84(Location location){
        LatLng tokyoDatum = tokyoDatumFromWGS84(location);
        // Converts degrees back to milliseconds of arc, for example 26.0 becomes 93,600,000.
        return new double[]{tokyoDatum.latitude*3600000, tokyoDatum.longitude*3600000};
    }
}
