/*
 * Mutable result of one background GET or POST: HTTP status, caller's info tag, body text, and
 * newPoint, which defaults to -1.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.backgroundhttp;

/**
 * 非同期通信の結果データ
 *
 */
public class BackgroundHTTPResult {

    public int response;
    public String info;
    public String responseData;
    public int newPoint;

    public BackgroundHTTPResult() {
        info = null;
        responseData = "";
        newPoint = -1;
    }
}
