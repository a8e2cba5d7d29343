package IxriNia

import DataPreparation.PrefixDataBuilder
import TestObjects.SparkTest._
import ZendeVik.JaccardOrdered
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import utils.Tokenizer.Word

class PartitionedJoinTest {
  // lengths 1 and 4 make the first range, 5 and 6 the next ones; 0-1 stand in two ranges and come
  // once. The verify given decides: at 0.9 only the equal records stay.
  @Test def partitionedMLTJoin(): Unit = {
    val records = PrefixDataBuilder.prepareAllTokens(data, Word)
    def ids(verify: (Array[Long], Array[Long], Double) => Boolean) =
      PartitionedJoin.PartitionedMLTJoin(records, 0.8, partitionMinSize = 3)(verify).map(p => (p._1._1, p._2._1)).collect().toSeq.sorted
    assertEquals(similar.toSeq.sorted, ids(JaccardOrdered.verify))
    assertEquals(Seq((0L, 1L), (3L, 4L)), ids((x, y, _) => JaccardOrdered.verify(x, y, 0.9)))
  }
}
