package co.dalnorex.terra

/**
 *  Wraps [completion] so that data which cannot be cast to [T] is reported as an [UnexpectedError]
 */
internal inline fun <reified T> normalizeDataCallback(
        crossinline completion: (T?, TerraError?) -> Unit
): (Any?) -> Unit = { data: Any? ->
    try {
        // The reified T makes this cast checked at runtime; a null payload passes through as null.
        completion(data as T?, null)
    } catch (e: ClassCastException) {
        // Mismatched types reach completion as an error rather than propagating out of the
        // callback.
        completion(null, UnexpectedError("Unexpected Error occurred while parsing data from server"))
    } catch (e: NullPointerException) {
        completion(null, UnexpectedError("Unexpected Error occurred while parsing data from server"))
    }
}
