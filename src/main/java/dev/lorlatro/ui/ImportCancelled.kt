/*
 * Exception type whose message is always the fixed text "import cancelled".
 */
package dev.lorlatro.ui

class ImportCancelled : Exception("import cancelled")
