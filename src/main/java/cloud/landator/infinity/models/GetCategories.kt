/*
 * Pairs category entries with promoted facilities; either list may be null.
 */
package cloud.landator.infinity.models

data class GetCategories (
    var categories: List<FacilityName>? = null,
    var promo: List<Facility>? = null
)
