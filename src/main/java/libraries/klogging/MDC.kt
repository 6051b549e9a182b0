/*
 * Scopes SLF4J MDC entries to a block of code: blocking callers write entries into the thread's
 * MDC and have it restored afterwards, while suspending callers run in a new MDCContext derived
 * from the current one. Keys are MDCKey values turned into their id strings first.
 */
package libraries.klogging

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.slf4j.MDCContext
import kotlin.coroutines.coroutineContext

/**
 * With duplicate keys, the last pair wins.
 */
fun <T> MDC.syncWith(vararg newMDCEntries: Pair<out MDCKey, String>, action: () -> T): T {
  val mapOfCorrectlyTypedKeys = newMDCEntries.toMap()
  return syncWith(mapOfCorrectlyTypedKeys, action)
}

/**
 * Values here are non-null, so entries can only be added or replaced, never removed.
 */
fun <T> MDC.syncWith(newMDCEntries: Map<out MDCKey, String>, action: () -> T): T {
  val mapOfCorrectlyTypedKeys = newMDCEntries.mapKeys { (key, _) -> key.id }
  return syncWithImplementation(mapOfCorrectlyTypedKeys, action)
}

suspend fun <T> MDC.with(vararg newMDCEntries: Pair<out MDCKey, String?>, action: suspend CoroutineScope.() -> T): T {
  val mapOfCorrectlyTypedKeys = newMDCEntries.toMap()
  return with(mapOfCorrectlyTypedKeys, action)
}

suspend fun <T> MDC.with(newMDCEntries: Map<out MDCKey, String?>, action: suspend CoroutineScope.() -> T): T {
  val mapOfCorrectlyTypedKeys = newMDCEntries.mapKeys { (key, _) -> key.id }
  // A null value removes the key from the current MDC context, others are added or replaced
  val entriesToRemove = mutableListOf<String>()
  val entriesToAdd = mutableMapOf<String, String>()
  mapOfCorrectlyTypedKeys.forEach { (key, value) ->
    if (value == null) entriesToRemove.add(key)
    else entriesToAdd[key] = value
  }

  // Without an MDCContext in the coroutine context, the base map is empty.
  val currentContext = coroutineContext[MDCContext]
  val currentContextMap: Map<String, String> = currentContext?.contextMap ?: emptyMap()
  // Example: current {a=1, b=2} with a=null, c=3 gives {b=2, c=3}.
  val newContextMap = (currentContextMap - entriesToRemove) + entriesToAdd
  return withContext(MDCContext(newContextMap), action)
}

object MDC

interface MDCKey {
  val id: String
}

private fun <T> syncWithImplementation(entries: Map<String, String>, action: () -> T): T {
  // A null snapshot means there was no map, so finally clears instead of restoring.
  val previous = org.slf4j.MDC.getCopyOfContextMap()
  try {
    entries.forEach { (key, value) -> org.slf4j.MDC.put(key, value) }
    return action()
  } finally {
    if (previous == null) org.slf4j.MDC.clear() else org.slf4j.MDC.setContextMap(previous)
  }
}
