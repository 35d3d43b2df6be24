package co.dalnorex.terra

/**
 * Empty Get Athlete callback
 * @hide
 */
internal object GetAthleteEmptyCallback : (Boolean) -> Unit {
    /**
     * @hide
     */
    override fun invoke(success: Boolean) {
        /* Empty */
    }
}
