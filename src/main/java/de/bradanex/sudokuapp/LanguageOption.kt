package de.bradanex.sudokuapp

/**
 * Private to this file, so only code in this file can build or read it.
 */
private data class LanguageOption(
    val code: String,
    val label: String,
    val shortLabel: String
)
