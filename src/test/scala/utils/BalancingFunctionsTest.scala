package utils

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BalancingFunctionsTest {

  // the heaviest first, each to the lightest partition so far, ties to the lowest index
  @Test def distributionFunction(): Unit =
    assertEquals(Map(1L -> (10L, 0), 2L -> (6L, 1), 3L -> (5L, 1), 4L -> (1L, 0)),
      BalancingFunctions.distributionFunction(Array((3L, 5L), (1L, 10L), (4L, 1L), (2L, 6L)), 2))

  // three times the smallest token alone in its partition
  @Test def getPartitionThreshold(): Unit = {
    assertEquals(75L, BalancingFunctions.getPartitionThreshold(Map(1L -> (40L, 0), 2L -> (25L, 1), 3L -> (5L, 2), 4L -> (6L, 2))))
    assertEquals(Long.MaxValue, BalancingFunctions.getPartitionThreshold(Map(1L -> (40L, 0), 2L -> (25L, 0))))
  }
}
