/*
 * Holds the Compose-observable state for a task evidence form: text and image values keyed by
 * requirement code, plus busy, validation, focus and attachment details. onProgress seeds the
 * values from the first submission of a TaskProgress, once per submission id. setText,
 * replaceImage and removeImage each assign a new map so that readers see the change.
 * isRequirementMet and toRequirementModels read those maps, per requirement kind, to check and
 * export the answers.
 */
package app.ui.task

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.model.TaskEvidenceImage
import app.model.TaskRequirement
import app.model.TaskEvidenceValue
import app.model.TaskProgress

internal class ApplicationFormState {
    /**
     * The maps are swapped for new ones, not mutated, because only assigning to the state property
     * is observed.
     */
    var textValues by mutableStateOf<Map<String, String>>(emptyMap())
    var imageValues by mutableStateOf<Map<String, List<TaskEvidenceImage>>>(emptyMap())
    var validating by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var errorCode by mutableStateOf<String?>(null)
    var focusedCode by mutableStateOf<String?>(null)
    var hint by mutableStateOf<String?>(null)
    var lastError: String? by mutableStateOf(null)

    /**
     * This field and the three below are plain fields rather than state, so changing them alone
     * does not trigger recomposition.
     */
    var bytes: ByteArray? = null

    var fileName: String? = null

    var sectionLoaded = false

    var sectionCode: String? = null

    fun setText(code: String, value: String) {
        textValues = textValues + (code to value)
        if (focusedCode == code) focusedCode = null
    }

    fun replaceImage(
        code: String,
        image: TaskEvidenceImage,
        previousId: String?
    ) {
        val current = imageValues[code].orEmpty()
        // A null previousId appends the image. Otherwise the image with the matching id is
        // replaced in place, and the list is unchanged if no id matches.
        val next = if (previousId == null) current + image else current.map {
            if (it.id == previousId) image else it
        }
        imageValues = imageValues + (code to next)
        if (focusedCode == code) focusedCode = null
        clearDetails()
    }

    fun removeImage(code: String, id: String) {
        // Unlike replaceImage, removing an image leaves focusedCode and the attachment details as
        // they are.
        val current = imageValues[code].orEmpty().filterNot { it.id == id }
        imageValues = imageValues + (code to current)
    }

    fun clearDetails() {
        lastError = null
        bytes = null
        hint = null
        fileName = null
    }

    fun reset() {
        textValues = emptyMap()
        imageValues = emptyMap()
        validating = false; busy = false
        errorCode = null; focusedCode = null
        sectionLoaded = false
        sectionCode = null
        clearDetails()
    }

    fun onProgress(progress: TaskProgress) {
        val submission = progress.submissions.firstOrNull()
        // Values are reloaded only when the first submission's id differs from the one already
        // loaded, so a repeat of the same progress keeps user edits. With no submission the id is
        // null, so later progress that also has no submission is skipped.
        if (sectionLoaded && sectionCode == submission?.id) return
        sectionLoaded = true
        sectionCode = submission?.id
        busy = false
        val loaded = submission?.evidence.orEmpty()
        // With duplicate codes the last entry wins, and missing text becomes an empty string.
        textValues = loaded.associate { it.code to (it.text ?: "") }
        imageValues = loaded.associate { it.code to it.images }
        focusedCode = null
        clearDetails()
    }

    /**
     * Any kind other than TEXT or IMAGE is never met.
     */
    fun isRequirementMet(requirement: TaskRequirement): Boolean = when (requirement.kind) {
        "TEXT" -> !textValues[requirement.code].isNullOrBlank()
        "IMAGE" -> (imageValues[requirement.code].orEmpty().size).let { it in requirement.minCount..requirement.maxCount }
        else -> false
    }

    fun toRequirementModels(requirements: List<TaskRequirement>): List<TaskEvidenceValue> =
        requirements.map { r ->
            TaskEvidenceValue(
                code = r.code,
                text = if (r.kind == "TEXT") textValues[r.code]?.trim() else null,
                images = if (r.kind == "IMAGE") imageValues[r.code].orEmpty() else emptyList()
            )
        }
}
