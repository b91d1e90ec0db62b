/*
 * Holds family group sizes and the income share in basis points, where 10000 bp is 100%.
 */
package app.model

import org.json.JSONObject

data class FamilyConfig(
    val formSize: Int,
    val maxSize: Int,
    val incomeRatioBp: Int
) {
    /** Income ratio as a percent string, e.g. 8200 bp -> "82%". */
    fun formatIncomeRatio(): String {
        // Whole percents print with no decimals, and otherwise dividing by 100.0 keeps the
        // fraction, e.g. 8250 -> 82.5 -> "82.5%".
        return if (incomeRatioBp % 100 == 0) "${incomeRatioBp / 100}%" else "${incomeRatioBp / 100.0}%"
    }

    companion object Parser {
        fun parse(json: JSONObject?): FamilyConfig {
            return FamilyConfig(
                formSize = JsonFields.getInt(json, "form_size", 0),
                maxSize = JsonFields.getInt(json, "max_size", 0),
                incomeRatioBp = JsonFields.getInt(json, "income_ratio_bp", 0)
            )
        }
    }
}
