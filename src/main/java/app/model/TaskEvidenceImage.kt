/*
 * Pairs an evidence image's identifier with its URL.
 */
package app.model

data class TaskEvidenceImage(val id: String, val url: String)
