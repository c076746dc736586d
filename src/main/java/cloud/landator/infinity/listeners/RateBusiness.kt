/*
 * Host callback that receives the star rating and non-empty description from FragmentRateBusiness.
 */
package cloud.landator.infinity.listeners

interface RateBusiness {
    fun onSubmitRating(rating: Float, description: String)
}
