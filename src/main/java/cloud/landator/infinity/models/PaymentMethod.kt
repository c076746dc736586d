/*
 * Names a payment method and its icon.
 */
package cloud.landator.infinity.models

data class PaymentMethod(
    var name: String? = null,
    var icon: String? = null
) {
    /**
     * Throws NullPointerException when name is null.
     */
    override fun toString(): String {
        return name!!
    }
}
