/*
 * Bundles a 9x9 puzzle grid, its completed solution grid, and the blanking mode.
 */
package de.bradanex.sudokuapp

data class SudokuGame(
    val puzzle: Array<IntArray>,
    val solution: Array<IntArray>,
    val solutionMode: SolutionMode
)
