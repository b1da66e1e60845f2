package de.bradanex.sudokuapp

/**
 * Private to this file, so only code in this file can build or read it.
 */
private data class SupportOption(
    val titleKey: String,
    val subtitleKey: String,
    val url: String,
    val icon: String
)
