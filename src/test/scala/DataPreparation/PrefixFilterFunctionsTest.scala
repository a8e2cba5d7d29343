package DataPreparation

import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertTrue}
import org.junit.jupiter.api.Test

class PrefixFilterFunctionsTest {

  @Test def prefixLengthAndAlpha(): Unit = {
    assertEquals(3, PrefixFilterFunctions.prefixLength(10, 0.8))
    assertEquals(1, PrefixFilterFunctions.prefixLength(1, 0.8))
    assertEquals(5, PrefixFilterFunctions.alpha(4, 6, 0.8))
  }

  // the shorter length must reach threshold times the longer, on either side
  @Test def lengthThreshold(): Unit = {
    assertTrue(PrefixFilterFunctions.lengthThreshold(8, 10, 0.8))
    assertTrue(PrefixFilterFunctions.lengthThreshold(10, 8, 0.8))
    assertFalse(PrefixFilterFunctions.lengthThreshold(7, 10, 0.8))
    assertFalse(PrefixFilterFunctions.lengthThreshold(10, 7, 0.8))
  }

  // 3 slices of 4 tokens at most, the last one shorter; one slice when the count rounds to 1
  @Test def getPartitions(): Unit = {
    assertEquals(List(List(1, 2, 3, 4), List(5, 6, 7, 8), List(9, 10)), Partition.getPartitions((1 to 10).toArray, 0.8).map(_.toList))
    assertEquals(List(List(1, 2, 3, 4)), Partition.getPartitions(Array(1, 2, 3, 4), 0.8).map(_.toList))
  }
}
