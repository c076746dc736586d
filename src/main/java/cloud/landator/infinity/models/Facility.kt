/*
 * Holds one facility's record, with every field nullable and null by default, so an instance can
 * be built with no arguments and filled in piece by piece; only modes_of_payment differs and
 * starts as an empty list. Implementing Serializable lets a whole instance be written out with
 * Java serialization, which succeeds only if the nested owner's User class is serializable as well
 * or owner is null.
 */
package cloud.landator.infinity.models

import java.io.Serializable

/**
 * A plain class, not a data class, so equals and hashCode compare identity and toString is not
 * generated from the fields.
 */
class Facility(
    var name: String? = null,
    var uuid: String? = null,
    var county: String? = null,
    var town: String? = null,
    var services: String? = null,
    var location: String? = null,
    var contact: String? = null,
    var latitude: Double? = null,
    var longitude: Double? = null,
    var type: Int? = null,
    var distance: Double? = null,
    var size_of_business: String? = null,
    var number_of_employees: Int? = null,
    var opening_hours_weekday:  String? = null,
    var opening_hours_saturday: String? = null,
    var opening_hours_sunday: String? = null,
    var closing_hours_weekday: String? = null,
    var closing_hours_saturday: String? = null,
    var closing_hours_sunday: String? = null,
    var approved: Int? = null,
    var modes_of_payment: List<String> = emptyList(),
    var payment_methods: String? = null,
    var owner: User? = null,
    var rating: Float? = null,
    var promoUUID: String? = null,
    var title: String? = null,
    var business: String? = null,
    var photo_url: String? = null,
    var video_url: String? = null,
    var website: String? = null,
    var isPromo: Boolean? = null,
    var promo_type: Int? = null
) : Serializable
