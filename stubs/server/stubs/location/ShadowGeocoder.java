// Stands in for the platform geocoder service (Geocoder): the address of a position from a small table of areas.
package stubs.location;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubs.StubServers;

/**
 * Every Geocoder answers from stubs/data/location/areas.tsv (name, centre, radius in km, country code,
 * prefecture, city, district, street): the nearest area whose circle holds the position, else no address.
 */
@Implements(Geocoder.class)
public class ShadowGeocoder {

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        List<Address> found = new ArrayList<>();
        String[] nearest = null;
        double nearestKm = Double.MAX_VALUE;
        List<String> rows = StubServers.lines("location/areas.tsv");
        for (String line : rows.subList(1, rows.size())) {
            String[] area = line.split("\t");
            double dLat = Math.toRadians(Double.parseDouble(area[1]) - latitude);
            double dLng = Math.toRadians(Double.parseDouble(area[2]) - longitude) * Math.cos(Math.toRadians(latitude));
            double km = 6371 * Math.sqrt(dLat * dLat + dLng * dLng);
            if (km <= Double.parseDouble(area[3]) && km < nearestKm) {
                nearest = area;
                nearestKm = km;
            }
        }
        if (nearest != null && maxResults > 0) {
            Address address = new Address(Locale.getDefault());
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            address.setCountryCode(nearest[4]);
            address.setCountryName(new Locale("", nearest[4]).getDisplayCountry(Locale.ENGLISH));
            address.setAdminArea(nearest[5]);
            address.setLocality(nearest[6]);
            address.setSubLocality(nearest[7]);
            address.setThoroughfare(nearest[8]);
            found.add(address);
        }
        return found;
    }

    @Implementation(minSdk = 33)
    protected void getFromLocation(double latitude, double longitude, int maxResults, Geocoder.GeocodeListener listener) throws IOException {
        listener.onGeocode(getFromLocation(latitude, longitude, maxResults));
    }
}
