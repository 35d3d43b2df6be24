package co.dalnorex.terra

// No-op completion callback for connection initialisation
internal object InitConnectionIgnoreCallback : (Boolean, TerraError?) -> Unit {
    /**
     * Both the success flag and the error are dropped, so the caller gets no signal.
     */
    override fun invoke(p1: Boolean, p2: TerraError?) {}

}
