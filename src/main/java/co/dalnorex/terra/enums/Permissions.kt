/*
 * Gives each permission its own power-of-two bit and decodes a binary scope string into the set of
 * permissions whose bits are set.
 */
package co.dalnorex.terra.enums

enum class Permissions(val byte: Long) {
    ACTIVITY(1),
    BODY(2),
    DAILY(4),
    SLEEP(8),
    SAMPLES(16),
    NUTRITION(32),
    MENSTRUATION(64),
    ACTIVITY_WRITE(128),
    BODY_WRITE(256),
    DAILY_WRITE(512),
    SLEEP_WRITE(1024),
    NUTRITION_WRITE(2048),
    MENSTRUATION_WRITE(4096);

    companion object {
        const val TAG = "Permissions"

        // scopes is a binary string; every set bit selects the permission with that byte value
        fun fromScopes(scopes: String): Set<Permissions> {
            val perms = mutableSetOf<Permissions>()
            // Parsed in base 2, so "101" gives 5 and yields ACTIVITY and DAILY; non-binary text or
            // more than 31 digits throws NumberFormatException.
            val scopeBits = scopes.toInt(2)

            for (permission in values()) {
                if(permission.byte and scopeBits.toLong() > 0) perms.add(permission)
            }
            return perms
        }
    }
}
