/*
 * Tests the MDC wrappers against SLF4J's MDC: syncWith must keep earlier entries after normal or
 * failing blocks, and nested with calls must see only their own pairs.
 */
package libraries.klogging

import kotlinx.coroutines.runBlocking
import kotlin.test.*
import org.slf4j.MDC as Slf4jMDC

class MDCTest {
  enum class K(override val id: String) : MDCKey { A("a"), B("b"), SameAsA("a") }

  @Test fun syncWithSetsThenRestores() {
    Slf4jMDC.clear()
    assertFails { MDC.syncWith(K.A to "1") { error("boom") } }
    assertNull(Slf4jMDC.get("a"))
    Slf4jMDC.put("x", "1")
    // SameAsA shares id a, so its later value 3 is expected.
    val inside = MDC.syncWith(K.A to "1", K.B to "2", K.SameAsA to "3") { Slf4jMDC.getCopyOfContextMap() }
    assertEquals(mapOf("x" to "1", "a" to "3", "b" to "2"), inside)
    assertEquals(mapOf("x" to "1"), Slf4jMDC.getCopyOfContextMap())
  }

  @Test fun withRemovesNullThenAdds() = runBlocking {
    Slf4jMDC.put("x", "1")
    MDC.with(K.A to "1", K.B to "2") {
      // Null for B drops b, and x is absent here too.
      MDC.with(K.B to null, K.A to "3") { assertEquals(mapOf("a" to "3"), Slf4jMDC.getCopyOfContextMap()) }
      assertEquals(mapOf("a" to "1", "b" to "2"), Slf4jMDC.getCopyOfContextMap())
    }
    assertEquals(mapOf("x" to "1"), Slf4jMDC.getCopyOfContextMap())
  }
}
