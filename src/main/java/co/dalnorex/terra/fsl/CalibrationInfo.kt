/*
 * Holds six mutable double values under one type.
 */
package co.dalnorex.terra.fsl

data class CalibrationInfo(
    var i1: Double,
    var i2: Double,
    var i3: Double,
    var i4: Double,
    var i5: Double,
    var i6: Double
) {
    /**
     * Renders every field as name=value, in declaration order.
     */
    override fun toString(): String {
        return "CalibrationInfo(i1=" + i1 + ", i2=" + i2 + ", i3=" + i3 + ", i4=" + i4 + ", i5=" + i5 + ", i6=" + i6 + ")"
    }
}
