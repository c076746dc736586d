/*
 * Host callback that receives the non-empty reason text from FragmentReportBusiness.
 */
package cloud.landator.infinity.listeners

interface ReportBusiness {
    fun onSubmitReason(reason: String)
}
