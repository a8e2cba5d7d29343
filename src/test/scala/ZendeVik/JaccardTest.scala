/*
 * Checks Jaccard similarity and threshold verification in JaccardObj, JaccardOrdered and
 * JaccardOrderedReverse on small sorted Long token arrays.
 */
package ZendeVik

import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertTrue}
import org.junit.jupiter.api.Test

class JaccardTest {
  val a = Array(1L, 2, 3, 4, 5)
  val b = Array(1L, 2, 3, 4, 6)

  @Test def jaccardObj(): Unit = {
    // The arrays share 2 and 3 out of a union of 1 to 4, which gives 2/4.
    assertEquals(0.5, JaccardObj.similarity(Array(1L, 2, 3), Array(2L, 3, 4)))
    // strict: 4/5 is not above 0.8
    assertFalse(JaccardObj.verify(Array(1L, 2, 3, 4), a, 0.8))
  }

  // 4/6: alpha is 4 at 0.6 and 5 at 0.8
  @Test def ordered(): Unit = {
    for (f <- Seq(JaccardOrdered, JaccardOrderedReverse)) {
      assertTrue(f.verify(a, b, 0.6))
      assertFalse(f.verify(a, b, 0.8))
    }
  }
}
