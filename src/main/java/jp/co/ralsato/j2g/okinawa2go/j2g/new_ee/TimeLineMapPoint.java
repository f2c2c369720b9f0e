/*
 * Holds an x and y coordinate as two doubles set by the constructor.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.new_ee;

public class TimeLineMapPoint {
    double x;
    double y;

    public TimeLineMapPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
