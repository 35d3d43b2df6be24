package co.dalnorex.terra

/**
 * Callback taking the success flag and error that does nothing
 * @hide
 */
internal object TerraManagerNoOpCallback: (Boolean, TerraError?) -> Unit {
    /**
     * @hide
     */
    override fun invoke(success: Boolean, error: TerraError?) {/*Nothing*/}
}
