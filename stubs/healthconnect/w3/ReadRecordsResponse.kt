// Health Connect stand-in: the records a read found.
package w3

class d_2<T>(val a: List<T>)
