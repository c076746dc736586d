/*
 * Wraps facilities plus a separate promoted list, either possibly null.
 */
package cloud.landator.infinity.models

data class GetFacilities (
    var data: List<Facility>? = null,
    var promo: List<Facility>? = null
)
