/*
 * Checks ExecutionRuleEngine.executeRule case by case. Each operator name is paired with parameter
 * lists and the Boolean it must answer. For each operator, one wrong parameter count must be
 * refused with an IllegalArgumentException whose message names that operator.
 */
package de.zennebex.remotelayoutinflater

import de.zennebex.remotelayoutinflater.ExecutionRuleEngine.executeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ExecutionRuleEngineTest {

    /**
     * Copies each list into an ArrayList, the type executeRule takes, and labels a failed
     * assertion with the operator and its parameters.
     */
    private fun answers(operator: String, vararg cases: Pair<List<Any?>, Boolean>) {
        for ((parameters, expected) in cases) {
            assertEquals("$operator $parameters", expected, executeRule(operator, ArrayList(parameters)))
        }
    }

    @Test fun everyDeclaredOperatorAnswers() {
        answers("equals", listOf(2, 2, 2) to true, listOf(2, 2, 3) to false, listOf("a", null) to false)
        answers("greater_than", listOf(3, 2) to true, listOf(2, 2) to false, listOf("b", "a") to true)
        answers("lower_than", listOf(1, 2) to true, listOf(2, 2) to false, listOf(2.5, 1.0) to false)
        answers("equals_greater_than", listOf(2, 2) to true, listOf(3, 2) to true, listOf(1, 2) to false)
        answers("is_checked", listOf(true) to true, listOf(false) to false)
        answers("is_not_checked", listOf(false) to true, listOf(true) to false)
        // The second case expects the pattern to match the whole text, not just a part of it.
        answers("matches_regex", listOf("2024-01-15", "\\d{4}-\\d{2}-\\d{2}") to true, listOf("ab", "a") to false)
        // An operator the engine does not know is expected to answer false rather than throw.
        answers("unknown_operator", listOf(1, 1) to false)
    }

    @Test fun wrongNumberOfParametersIsRejected() {
        val wrong = mapOf(
            "equals" to listOf(1), "greater_than" to listOf(1, 2, 3), "lower_than" to listOf(1),
            "equals_greater_than" to listOf(1, 2, 3), "is_checked" to listOf(true, true),
            "is_not_checked" to listOf<Any>(), "matches_regex" to listOf("a")
        )
        for ((operator, parameters) in wrong) {
            val error = assertThrows(operator, IllegalArgumentException::class.java) { executeRule(operator, ArrayList(parameters)) }
            assertEquals(true, error.message!!.contains(operator))
        }
    }
}
