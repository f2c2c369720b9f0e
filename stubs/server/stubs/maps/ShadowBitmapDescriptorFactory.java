// Stands in for the maps host's image factory (Google Play services maps): each BitmapDescriptor names its image, loaded when drawn.
package stubs.maps;

import android.graphics.Bitmap;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = BitmapDescriptorFactory.class, isInAndroidSdk = false)
public class ShadowBitmapDescriptorFactory {

    /**
     * Unlike the real factory, which throws a NullPointerException until the maps library is
     * initialized, a descriptor can be made here at any time.
     */
    static BitmapDescriptor descriptor(MapsHost.Icon icon) {
        return new BitmapDescriptor(ObjectWrapper.wrap(icon));
    }

    @Implementation
    protected static BitmapDescriptor defaultMarker() {
        return defaultMarker(BitmapDescriptorFactory.HUE_RED);
    }

    @Implementation
    protected static BitmapDescriptor defaultMarker(float hue) {
        return descriptor(new MapsHost.Icon(null, 0, null, null, hue));
    }

    @Implementation
    protected static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) {
            throw new NullPointerException("image must not be null");
        }
        return descriptor(new MapsHost.Icon(image, 0, null, null, 0));
    }

    @Implementation
    protected static BitmapDescriptor fromResource(int resourceId) {
        return descriptor(new MapsHost.Icon(null, resourceId, null, null, 0));
    }

    @Implementation
    protected static BitmapDescriptor fromAsset(String assetName) {
        return descriptor(new MapsHost.Icon(null, 0, assetName, null, 0));
    }

    @Implementation
    protected static BitmapDescriptor fromFile(String fileName) {
        return descriptor(new MapsHost.Icon(null, 0, null, fileName, 0));
    }

    @Implementation
    protected static BitmapDescriptor fromPath(String absolutePath) {
        return descriptor(new MapsHost.Icon(null, 0, null, absolutePath, 0));
    }
}
