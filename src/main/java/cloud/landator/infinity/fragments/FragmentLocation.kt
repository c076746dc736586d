/*
 * Collects where a new business is: a point tapped on a map plus a typed county, town and
 * location, all stored in one Business object. Once the map is ready it is centred on a fixed
 * point, and each tap stores the coordinates and replaces the marker. Next checks the point and
 * the three fields. On success it hands the Business to the host through CreateBusiness, navigates
 * to the extras step and advances the stepper; otherwise it shows errors. The host activity must
 * implement CreateBusiness, because onAttach casts to it.
 */
package cloud.landator.infinity.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import cloud.landator.infinity.R
import cloud.landator.infinity.listeners.CreateBusiness
import cloud.landator.infinity.listeners.MapClick
import cloud.landator.infinity.models.Business
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.tayfuncesur.stepper.Stepper

/**
 * Second step of adding a business: the point tapped on the map, with county, town and location.
 */
class FragmentLocation : Fragment(), MapClick {

    private var listener: CreateBusiness? = null
    private var map: GoogleMap? = null
    /**
     * Lives as long as the fragment does, so a repeated submit passes the same object again with
     * its fields overwritten.
     */
    private val businessData = Business()
    /**
     * Each triple pairs an input with its TextInputLayout and error text. submit relies on this
     * order, reading county, town and location as indexes 0, 1 and 2.
     */
    private val fields = listOf(
        Triple(R.id.county_input, R.id.county_parent, "Please specify the county"),
        Triple(R.id.town_input, R.id.town_parent, "Please specify the town"),
        Triple(R.id.location_input, R.id.location_parent, "Please specify the location")
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_location, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_back_button)
        toolbar.setNavigationOnClickListener { requireActivity().onBackPressed() }

        (childFragmentManager.findFragmentById(R.id.location_map) as SupportMapFragment).getMapAsync {
            map = it
            // Opens at zoom 10 over a fixed point; nothing is picked until the user taps.
            it.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(-1.2921, 36.8219), 10f))
            // Map taps go through onSubmitLocation, the same MapClick method other callers use.
            it.setOnMapClickListener { latLng -> onSubmitLocation(latLng) }
        }

        // Any edit clears the error a failed submit set on that field.
        for ((input, parent, _) in fields) {
            view.findViewById<TextInputEditText>(input).doAfterTextChanged {
                view.findViewById<TextInputLayout>(parent).isErrorEnabled = false
            }
        }

        view.findViewById<AppCompatButton>(R.id.next).setOnClickListener { submit() }
    }

    /**
     * Only one marker is kept, because the map is cleared before the new one is added. The label
     * shows five decimals, so 36.8 prints as 36.80000.
     */
    override fun onSubmitLocation(latLong: LatLng) {
        businessData.latitude = latLong.latitude
        businessData.longitude = latLong.longitude
        map?.clear()
        map?.addMarker(MarkerOptions().position(latLong))
        requireView().findViewById<TextView>(R.id.picked_location).text =
            "Picked: %.5f, %.5f".format(latLong.latitude, latLong.longitude)
    }

    private fun submit() {
        // Values are read in fields order and are not trimmed, so a field holding only spaces
        // counts as filled.
        val values = fields.map { requireView().findViewById<TextInputEditText>(it.first).text.toString() }
        // Latitude alone marks a picked point, since onSubmitLocation always sets latitude and
        // longitude together.
        if (businessData.latitude != null && values.all { it.isNotEmpty() }) {
            businessData.county = values[0]
            businessData.town = values[1]
            businessData.location = values[2]
            listener?.onSubmitLocation(businessData)
            // The data is handed to the listener before navigating, so the next step can rely on
            // it.
            view?.findNavController()?.navigate(R.id.fragmentLocationToExtras)
            activity?.findViewById<Stepper>(R.id.Stepper)?.forward()
        } else {
            if (businessData.latitude == null) {
                Toast.makeText(requireContext(), "Tap the map where the business is", Toast.LENGTH_LONG).show()
            }
            // Every empty field gets its error at once. Filled fields keep their state, and the
            // text watchers clear an error when its field is edited.
            fields.forEachIndexed { index, (_, parent, error) ->
                if (values[index].isEmpty()) {
                    requireView().findViewById<TextInputLayout>(parent).isErrorEnabled = true
                    requireView().findViewById<TextInputLayout>(parent).error = error
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host activity does not implement CreateBusiness.
        listener = context as CreateBusiness
    }
}
