/*
 * Evaluates one condition, named by an operator string, against a list of parameters and returns
 * whether it holds. executeRule picks the branch by exact string match and checks the parameter
 * count for that operator, throwing IllegalArgumentException when the count is wrong. The ordering
 * operators go through compare, which treats the first value as Comparable.
 */
package de.zennebex.remotelayoutinflater

import kotlin.text.Regex

object ExecutionRuleEngine {

    const val OPERATOR_EQUALS = "equals"
    const val OPERATOR_GREATER_THAN = "greater_than"
    const val OPERATOR_LOWER_THAN = "lower_than"
    const val OPERATOR_EQUALS_OR_GREATER_THAN = "equals_greater_than"
    const val OPERATOR_MATCHES_REGEX = "matches_regex"
    const val OPERATOR_IS_CHECKED = "is_checked"
    const val OPERATOR_NOT_CHECKED = "is_not_checked"

    /**
     * An operator that matches no branch returns false. Parameters are cast at runtime, so a value
     * that is not Comparable, Boolean or String for its operator throws ClassCastException.
     */
    fun <T> executeRule(operator: String, parameters: ArrayList<T>): Boolean {
        var flag = false
        if(operator.equals(OPERATOR_EQUALS)){
            if(parameters.size > 1){
                val firstParameter = parameters[0]
                for (i in 1 until parameters.size){
                    val next = parameters[i]
                    // A null entry makes the result false. For [3, 3, 4] the loop sets true at
                    // index 1, then false at index 2, and stops there.
                    flag = next?.let { next == firstParameter } ?: false
                    if(!flag){
                        break
                    }
                }
                return flag
            } else {
                throw IllegalArgumentException("For operator $OPERATOR_EQUALS size of parameters must be greater or equals two.")
            }
        } else if(operator.equals(OPERATOR_GREATER_THAN)){
            if(parameters.size != 2) throw IllegalArgumentException("For operator $OPERATOR_GREATER_THAN size of parameters must be equals two.")
            flag = compare(parameters[0], parameters[1]) > 0
        } else if(operator.equals(OPERATOR_LOWER_THAN)){
            if(parameters.size != 2) throw IllegalArgumentException("For operator $OPERATOR_LOWER_THAN size of parameters must be equals two.")
            flag = compare(parameters[0], parameters[1]) < 0
        } else if(operator.equals(OPERATOR_EQUALS_OR_GREATER_THAN)){
            if(parameters.size != 2) throw IllegalArgumentException("For operator $OPERATOR_EQUALS_OR_GREATER_THAN size of parameters must be equals two.")
            flag = compare(parameters[0], parameters[1]) >= 0
        } else if(operator.equals(OPERATOR_IS_CHECKED) || operator.equals(OPERATOR_NOT_CHECKED)){
            if(parameters.size != 1) throw IllegalArgumentException("For operator $operator size of parameters must be equals one.")
            // The Boolean is compared with whether the operator is the checked variant. So
            // is_not_checked with false gives false == false, which is true.
            flag = (parameters[0] as Boolean) == operator.equals(OPERATOR_IS_CHECKED)
        } else if(operator.equals(OPERATOR_MATCHES_REGEX)){
            if(parameters.size == 2){
                val input = parameters[0] as String
                val pattern = parameters[1] as String
                // Regex.matches needs the whole input to match, so the pattern a.c accepts abc but
                // not abcd.
                flag = Regex(pattern).matches(input)
            } else {
                throw IllegalArgumentException("For operator $OPERATOR_MATCHES_REGEX size of parameters must be equals two.")
            }
        }
        return flag
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> compare(first: T, second: T): Int = (first as Comparable<T>).compareTo(second)
}
