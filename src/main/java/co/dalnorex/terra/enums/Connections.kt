/*
 * Pairs each connection with the resource string that names it, and resolves such a string back to
 * its connection.
 */
package co.dalnorex.terra.enums

enum class Connections(val resource: String) {
    SAMSUNG(resource = "SAMSUNG"),
    GOOGLE_FIT(resource = "GOOGLEFIT"),
    FREESTYLE_LIBRE(resource = "FREESTYLELIBRESDK"),
    HEALTH_CONNECT(resource = "HEALTH_CONNECT");

    companion object {
        /**
         * The match is exact and case-sensitive; any other string, including a lowercase form,
         * returns null.
         */
        fun fromResource(resource: String): Connections? {
            return when (resource) {
                "SAMSUNG" -> SAMSUNG
                "HEALTH_CONNECT" -> HEALTH_CONNECT
                "FREESTYLELIBRESDK" -> FREESTYLE_LIBRE
                "GOOGLEFIT" -> GOOGLE_FIT
                else -> null
            }
        }
    }
}
