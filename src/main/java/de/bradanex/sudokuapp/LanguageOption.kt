package de.bradanex.sudokuapp

/**
 * Internal, so MainActivity.kt can build LANGUAGE_OPTIONS from it and read it.
 */
internal data class LanguageOption(
    val code: String,
    val label: String,
    val shortLabel: String
)
