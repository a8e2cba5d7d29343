package ObveTo

import DataPreparation.PrefixDataBuilder
import TestObjects.SparkTest._
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import utils.Tokenizer.Word

class ERJoinTest {
  // In each prefix token's list, the pairs holding half its largest overlap: all that share one
  @Test def joins(): Unit = {
    val records = PrefixDataBuilder.prepareAllTokens(data, Word)
    assertEquals(prefixPairs, ERJoin.rddJoinVerify(records, -1, 0.8).collect().toSet)
    assertEquals(prefixPairs, ERJoin.rddJoinVerifyBalanced(records, -1, 0.8).collect().toSet)
    assertEquals(Set((0L, 7L), (1L, 7L), (2L, 7L)), ERJoin.rddJoinVerify(records, 2, 0.8).collect().toSet)
  }

  // the common tokens up to the end of both prefixes, or 0 once alpha is out of reach
  @Test def getOverlaps(): Unit = {
    assertEquals(2, ERJoin.getOverlaps(Array(1L, 2, 3, 4, 5), Array(1L, 2, 3, 4, 5), 0.8))
    assertEquals(0, ERJoin.getOverlaps(Array(1L, 2, 3, 4, 5), Array(1L, 6, 7, 8, 9), 0.8))
  }

  @Test def groupByFunc(): Unit =
    assertEquals(List((2L, List(9L, 5L)), (1L, List(7L))), ERJoin.groupByFunc(Array((2L, 5L), (1L, 7L), (2L, 9L))))
}
