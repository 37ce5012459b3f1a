/*
 * Keeps orgList order and repeats, then appends savedSet entries missing from the result.
 */
package com.example.viewmodel

fun mergeMachineSuggestions(orgList: List<String>, savedSet: Set<String>): List<String> {
    val result = mutableListOf<String>()
    result.addAll(orgList)
    savedSet.forEach { if (!result.contains(it)) result.add(it) }
    return result
}
