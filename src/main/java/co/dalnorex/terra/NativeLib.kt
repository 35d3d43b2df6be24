package co.dalnorex.terra

/**
 * The terra library is loaded once, when the companion is first initialised.
 */
internal class NativeLib {

    /**
     * A native method that is implemented by the 'terra' native library,
     * which is packaged with this application.
     */
    external fun stringFromJNI(): String

    companion object {
        // Used to load the 'terra' library when the class is first used.
        init {
            // Throws UnsatisfiedLinkError if no terra library is packaged for this ABI.
            System.loadLibrary("terra")
        }
    }
}
