/*
 * Looks up one address for a latitude/longitude pair on a background thread, using a Geocoder with
 * the Japan locale. Back on the UI thread it joins parts of the first result into one string and
 * passes it to the listener. The listener has to be set with setListener before the task finishes,
 * or the result is dropped.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.new_ee;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;

/**
 * @brief AsyncTaskを利用して逆ジオコーディング処理を実行し、取得した住所文字列をリスナーに通知する
 *
 */
public class UpdateAddrAsyncTask extends AsyncTask <Void, Integer, List<Address>> {
    private Context context = null;
    private double lat;
    private double lng;
    private UpdateAddrListener mListener = null;

    public UpdateAddrAsyncTask(Context context, double latitude, double longitude) {
        this.context = context;
        lat = latitude;
        lng = longitude;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected List<Address> doInBackground(Void... voids) {
        // Stays null if the Geocoder throws IOException. onPostExecute treats null the same as an
        // empty list.
        List<Address> addresses = null;
        try {
         Geocoder geocoder = new Geocoder(context, Locale.JAPAN);
         addresses = geocoder.getFromLocation(
                    lat, // 緯度
                    lng, // 経度
                    1 // 最大取得数
         );
        } catch (IOException e) {
            OGLogUtility.OGLog(e.toString());
        }

        return addresses;

    }

    @Override
    protected void onPostExecute(List<Address> result) {
        // The listener still gets called with this empty string when there is no result, or when
        // any of the four address parts is null.
        String data = "";

        if( result != null &&
                result.size()>0){

            Address addr = result.get(0);

            // The parts are joined with no separator, in the order getAdminArea, getLocality,
            // getSubLocality, getThoroughfare. All four must be present, or nothing is used.
            if (addr.getAdminArea() != null && addr.getLocality() != null && addr.getSubLocality() != null && addr.getThoroughfare() != null){
                data = addr.getAdminArea() + addr.getLocality() + addr.getSubLocality() + addr.getThoroughfare();
            }
        }

        if (mListener != null) {
            mListener.onReverseGeoEncode(context, data);
        }
    }

    public void setListener(UpdateAddrListener listener) {
        mListener = listener;
    }

    public interface UpdateAddrListener {
        void onReverseGeoEncode(Context context, String result);
    }
}
