package co.dalnorex.terra

/**
 * Auth check callback, reports whether the response status is `success`
 * @hide
 */
internal class CheckAuthCallback(private val callback: (Boolean) -> Unit): (Any?) -> Unit {
    /**
     * @hide
     */
    override fun invoke(result: Any?) {
        // A null result or any non-BaseResponse result reports false through the safe cast.
        val response = (((result) as? TerraManager.BaseResponse))
        if(response?.status == "success") {
            callback(true)
        } else {
            callback(false)
        }
    }
}
