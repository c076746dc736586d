/*
 * Callbacks that receive a Business object at each of three submission stages.
 */
package cloud.landator.infinity.listeners

import cloud.landator.infinity.models.Business

interface CreateBusiness {
    fun onSubmitExtras(finalData: Business)
    fun onSubmitDetails(someData: Business)
    fun onSubmitLocation(moreData: Business)
}
