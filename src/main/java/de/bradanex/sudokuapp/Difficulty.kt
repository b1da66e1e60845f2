/*
 * Four difficulty levels that decide how many cells a generated puzzle keeps.
 */
package de.bradanex.sudokuapp

enum class Difficulty {
    EASY,
    MEDIUM,
    HARD,
    CUSTOM
}
