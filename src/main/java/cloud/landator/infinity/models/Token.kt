package cloud.landator.infinity.models

/**
 * The session token from login or register; requests send it as the header "type token".
 */
data class Token(
    var type: String? = null,
    var token: String? = null
)
