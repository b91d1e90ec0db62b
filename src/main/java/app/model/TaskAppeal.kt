/*
 * Holds one task appeal's status and reason, with an optional resolution.
 */
package app.model

data class TaskAppeal(val id: String, val status: String, val reason: String, val resolution: String?)
