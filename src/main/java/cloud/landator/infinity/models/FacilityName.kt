/*
 * Describes a facility in fewer fields than Facility, and is serializable with name-only text
 * output.
 */
package cloud.landator.infinity.models

import java.io.Serializable

data class FacilityName(
    var name: String? = null,
    var type: Int? = null,
    var uuid: String? = null,
    var title: String? = null,
    var business: String? = null,
    var photo_url: String? = null,
    var video_url: String? = null,
    var website: String? = null,
    var isPromo: Boolean? = null
) : Serializable {
    /**
     * Throws NullPointerException when name is null, so printing a nameless instance fails.
     */
    override fun toString(): String {
        return name!!
    }
}
