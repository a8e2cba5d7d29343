package ObveTo

import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertTrue}
import org.junit.jupiter.api.Test

class PPJoinHelpersTest {

  // One group of token 1: 0-1 pass, 2 shares the prefix but no more, 3 shares 4 of the 5 needed
  @Test def applyFilterMP(): Unit = {
    val group = Seq((0L, Array(1L, 2, 3, 4, 5)), (1L, Array(1L, 2, 3, 4, 5)), (2L, Array(1L, 2, 7, 8, 9)),
      (3L, Array(1L, 2, 3, 4, 9)))
    assertEquals(Seq((0L, 1L)), PPJoin.applyFilterMP((1L, group), 0.8, -1).map(p => (p._1._1, p._2._1)).toSeq)
  }

  // one match stands before minPos; alpha - 1 more must follow
  @Test def verifyRDDFast(): Unit = for (verifyRDDFast <- Seq(PPJoin.verifyRDDFast _, PPJoinTest.verifyRDDFast _)) {
    assertTrue(verifyRDDFast(Array(1L, 2, 3, 4, 5), Array(1L, 2, 3, 4, 5), (1, 1), 0.8))
    assertFalse(verifyRDDFast(Array(1L, 2, 3, 4, 5), Array(1L, 2, 6, 7, 8), (1, 1), 0.8))
    assertFalse(verifyRDDFast(Array(1L, 2, 3, 4, 5), Array(1L, 2, 3, 4, 9), (1, 1), 0.8))
  }

  // The overlap counts the common tokens within both prefixes. At 0.3 the prefixes 2 7 8 10 and
  // 1 2 3 4 6 share 2, and 7 8, in the first prefix but past the second, make the 3 needed; at 0.8
  // the prefixes share 1 2, and 3 4 are two of the 3 more needed.
  @Test def verifyRDD(): Unit = for (verifyRDD <- Seq(PPJoin.verifyRDD _, PPJoinTest.verifyRDD _)) {
    assertTrue(verifyRDD(Array(2L, 7, 8, 10, 11), Array(1L, 2, 3, 4, 6, 7, 8), 1, 0.3))
    assertFalse(verifyRDD(Array(1L, 2, 3, 4, 5), Array(1L, 2, 3, 4, 9), 2, 0.8))
  }

  @Test def groupByFunc(): Unit =
    assertEquals(List((2L, List(9L, 5L)), (1L, List(7L))), PPJoin.groupByFunc(Array((2L, 5L), (1L, 7L), (2L, 9L))))

  @Test def findMinPivot(): Unit = assertEquals(10L, PPJoin.findMinPivot(Array(0L, 10, 20, 30), 20))
}
