// Health Connect stand-in (no registry serves these names and the Health Connect service can't run
// here): where a record comes from. a_2 is the origin app's package; Metadata.a is how the record
// was made (3: entered by hand).
package u3

data class a_2(val packageName: String)

data class Metadata(val c_3: a_2 = a_2("com.google.android.apps.healthdata"), val a: Int = 0)
