/*
 * Mutable response holder whose status, message and user fields all default to null.
 */
package cloud.landator.infinity.models

data class BasicResponse(
    var status: Boolean? = null,
    var message: String? = null,
    var user:String?=null
)
