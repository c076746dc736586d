/*
 * Callback that delivers a map location chosen as a LatLng coordinate pair.
 */
package cloud.landator.infinity.listeners

import com.google.android.gms.maps.model.LatLng

interface MapClick{
    fun onSubmitLocation(latLong: LatLng)
}
