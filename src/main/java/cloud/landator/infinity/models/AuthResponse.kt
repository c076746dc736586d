/*
 * Login and register reply: status, message, token and errors.
 */
package cloud.landator.infinity.models

data class AuthResponse(
    var status: Boolean? = null,
    var message: String? = null,
    var token: Token? = null,
    var errors: List<String>? = null
)
