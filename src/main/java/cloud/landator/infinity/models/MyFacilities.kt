/*
 * Carries a status flag, message and Business list, all nullable.
 */
package cloud.landator.infinity.models

class MyFacilities(
    var status: Boolean? = null,
    var message: String? = null,
    var data: List<Business>? = null
)
