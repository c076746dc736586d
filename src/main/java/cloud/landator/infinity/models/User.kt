/*
 * Profile reply fields; Serializable, so it can travel in an Intent.
 */
package cloud.landator.infinity.models

import java.io.Serializable

data class User(
    var uuid: String? = null,
    var name: String? = null,
    var email: String? = null,
    var phone: String? = null
) : Serializable
