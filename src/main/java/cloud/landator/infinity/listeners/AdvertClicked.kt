/*
 * Callback that lets a host react when a Facility advert is selected.
 */
package cloud.landator.infinity.listeners

import cloud.landator.infinity.models.Facility

interface AdvertClicked {
    fun onAdvertClicked(advert: Facility)
}
