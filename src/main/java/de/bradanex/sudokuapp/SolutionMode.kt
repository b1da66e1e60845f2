/*
 * Chooses whether puzzle blanking must keep exactly one solution (CLASSIC) or not.
 */
package de.bradanex.sudokuapp

enum class SolutionMode {
    CLASSIC,
    FLEXIBLE
}
