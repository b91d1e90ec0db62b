/*
 * Renders the enrollment record at a given lazy-list index and reports that record's id when it is
 * tapped.
 */
package app.ui.task

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.model.EnrollmentRecord

internal class EnrollmentItemContent(
    private val records: List<EnrollmentRecord>,
    private val onItemClick: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within records.
        val record = records[index]
        enrollmentRecord(record = record, onClick = { onItemClick(record.id) })
    }
}
