/*
 * Builds the map's marker popup: each time the map asks for a window, a fresh layout is inflated
 * and filled from the Facility stored as the marker's tag. When there is a facility, five labelled
 * lines are filled and the last four are made visible. Without one, only the name line is set, to
 * a notice that there is no info.
 */
package cloud.landator.infinity.customviews

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import cloud.landator.infinity.R
import cloud.landator.infinity.models.Facility
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import java.util.Locale

class InfoWindowCustom(private val context: Context) : GoogleMap.InfoWindowAdapter {
    override fun getInfoWindow(marker: Marker): View {
        val inflater: LayoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // A null root means the layout's own root view is returned without being attached to any
        // parent.
        val infoWindow: View = inflater.inflate(R.layout.facility_info_window, null)
        // A marker with no tag yields null here and takes the fallback branch, while a tag of
        // another type throws ClassCastException.
        val facility: Facility? = marker.tag as Facility?
        val infoName: AppCompatTextView = infoWindow.findViewById(R.id.info_name)
        val infoDistance: AppCompatTextView = infoWindow.findViewById(R.id.info_distance)
        val infoLocation: AppCompatTextView = infoWindow.findViewById(R.id.info_location)
        val infoServices: AppCompatTextView = infoWindow.findViewById(R.id.info_services)
        val infoContact: AppCompatTextView = infoWindow.findViewById(R.id.info_contact)


        facility?.let {
            val distanceString: String =
                String.format(Locale.getDefault(), "%.2f", it.distance)
            val completeDistanceString = "Distance: $distanceString KM"
            val servicesString = "Services: ${it.services}"
            val nameString = "Name: ${it.name}"
            val contactString = "Contacts: ${it.contact}"
            val locationString = "Location: ${it.location}"

            infoName.text = nameString
            infoDistance.text = completeDistanceString
            infoServices.text = servicesString
            infoContact.text = contactString
            infoLocation.text = locationString

            // These lines are made visible only here, so in the fallback they keep whatever
            // visibility the layout gives them.
            infoDistance.visibility = View.VISIBLE
            infoServices.visibility = View.VISIBLE
            infoContact.visibility = View.VISIBLE
            infoLocation.visibility = View.VISIBLE

        } ?: run {
            infoName.text = "No info on this location"
        }

        return infoWindow
    }

    override fun getInfoContents(marker: Marker?): View? {
        TODO("Not yet implemented")
    }
}
