package IxriNia

import DataPreparation.PrefixDataBuilder
import TestObjects.SparkTest._
import ZendeVik.JaccardOrdered
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PartitionedJoinTest {
  // lengths 1 and 4 make the first range, 5 and 6 the next ones; a pair can come from two ranges
  @Test def partitionedMLTJoin(): Unit = {
    val records = PrefixDataBuilder.prepareAllTokens(data, 0)
    val pairs = PartitionedJoin.PartitionedMLTJoin(records, 0.8, partitionMinSize = 3)(JaccardOrdered.verify)
    assertEquals(similar, pairs.map(p => (p._1._1, p._2._1)).collect().toSet)
  }
}
