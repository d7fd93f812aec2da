/*
 * Runs the stored operation directly in the caller's coroutine on each run call.
 */
package dev.lorlatro.ui

class MutatePackagesAction (private val operation: () -> Unit) {
    suspend fun run() { operation() }
}
