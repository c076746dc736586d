/*
 * Holds one business record in a mutable data class; every property has a default, so a
 * no-argument instance can be created and then filled in.
 */
package cloud.landator.infinity.models

/**
 * Every property except modes_of_payment starts as null, while modes_of_payment starts as an empty
 * list, never null.
 */
data class Business(
    var name: String? = null,
    var county: String? = null,
    var town: String? = null,
    var services: String? = null,
    var location: String? = null,
    var contact: String? = null,
    var latitude: Double? = null,
    var longitude: Double? = null,
    var type: Int? = null,
    var size_of_business: String? = null,
    var number_of_employees: Int? = null,
    var opening_hours_weekday: String? = null,
    var opening_hours_saturday: String? = null,
    var opening_hours_sunday: String? = null,
    var closing_hours_weekday: String? = null,
    var closing_hours_saturday: String? = null,
    var closing_hours_sunday: String? = null,
    var approved: Int? = null,
    var modes_of_payment: List<String> = listOf(),
    var payment_methods: String? = null,
)
