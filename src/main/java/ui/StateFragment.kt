/*
 * A state key paired with the listener that is told of boolean changes under keys.
 */
package ui

class StateFragment(val stateKey: String, val changeListener: ChangeListener) {
    interface ChangeListener {
        fun onChanged(key: String, value: Boolean)
    }
}

interface StateListener
