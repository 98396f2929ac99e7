/*
 * Records an input target's type, integer id and flags, all fixed at construction.
 */
package records

class InputTargetRecord(val type: io.flutter.plugin.editing.j_2, val id: Int, val flags: Int)
