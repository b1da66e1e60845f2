package de.bradanex.sudokuapp

/**
 * Internal, so MainActivity.kt can build SUPPORT_OPTIONS from it and read it.
 */
internal data class SupportOption(
    val titleKey: String,
    val summaryKey: String,
    val url: String,
    val icon: String
)
