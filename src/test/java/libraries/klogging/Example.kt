/*
 * Calls MDC.syncWith and then MDC.with with two keys, printing SLF4J's MDC map inside each block
 * and after syncWith.
 */
package libraries.klogging

import kotlinx.coroutines.runBlocking

enum class Key(override val id: String) : MDCKey { USER("user"), REQUEST("request") }

fun main() = runBlocking {
  MDC.syncWith(Key.USER to "ann", Key.REQUEST to "r1") { println("in syncWith: ${org.slf4j.MDC.getCopyOfContextMap()}") }
  println("after syncWith: ${org.slf4j.MDC.getCopyOfContextMap()}")
  MDC.with(Key.USER to "bob", Key.REQUEST to "r2") { println("in with: ${org.slf4j.MDC.getCopyOfContextMap()}") }
}
