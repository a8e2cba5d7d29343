package ObveTo

import DataPreparation.PrefixDataBuilder
import TestObjects.SparkTest._
import org.apache.spark.rdd.RDD
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import utils.Tokenizer.Word

/** PPJoinTest's joins, each a self-join of the test data at 0.8 */
class PrefixFilterVariantsTest {

  // The overlap bound keeps the similar pairs, two equal one-token records among them, and drops
  // 0-7 and 1-7, whose one common prefix token comes second in both
  @Test def pairFilters(): Unit = {
    val (rPrefix, sPrefix, r, _) = PrefixDataBuilder.prepareDataPPJoin(data, data, Word, 0.8)
    def ids(c: RDD[(Long, Long, Int)]) = c.map(p => (p._1, p._2)).collect().toSet
    assertEquals(similar, ids(PPJoinTest.pairsFilterRDDJoin(rPrefix.map(p => (p.tokenID, p)), sPrefix.map(p => (p.tokenID, p)), 0.8)))
    assertEquals(similar, ids(PPJoinTest.pairsFilterRDDBroadcastOrd(rPrefix, sPrefix, 0.8)))
    assertEquals(similar, ids(PPJoinTest.rddBroadcastJoinOld(rPrefix, sPrefix, 0.8)))
    assertEquals(similar, ids(PPJoinTest.rddBroadcastJoin(r, sPrefix, 0.8)))
  }

  @Test def verifiedJoins(): Unit = {
    val (_, sPrefix, r, s) = PrefixDataBuilder.prepareDataPPJoin(data, data, Word, 0.8)
    val records = PrefixDataBuilder.prepareAllTokens(data, Word)
    // At 0.5, p q ends while q r z is still inside its prefix; 1-2, 1-3 and 2-3 pass 0.5, 0-1 is
    // one common token short
    val few = PrefixDataBuilder.prepareAllTokens(sc.parallelize(Seq((0L, "p q"), (1L, "q r z"), (2L, "r z"), (3L, "r z")), 1), Word)
    def ids(p: RDD[((Long, Array[Long]), (Long, Array[Long]))]) = p.map(x => (x._1._1, x._2._1)).collect().toSeq
    assertEquals(similar, ids(PPJoinTest.rddBroadcastJoinVerify(r, s, sPrefix, 0.8)).toSet)
    // 0-7 and 1-7 share a prefix token but are one common token short. Each pair comes once.
    for (join <- Seq(PPJoinTest.rddJoinVerify _, PPJoinTest.rddJoinVerifyBalanced _,
      PPJoinTest.rddJoinVerifyDA _, PPJoinTest.rddJoinVerifyDABalanced _)) {
      val pairs = ids(join(records, -1, 0.8))
      assertEquals(similar, pairs.toSet)
      assertEquals(5, pairs.length)
      assertEquals(Set((1L, 2L), (1L, 3L), (2L, 3L)), ids(join(few, -1, 0.5)).toSet)
    }
  }

  // At 0.5 the SQL keeps pairs whose common token stands first in both, or second in the longer
  // record of 6: 1-0 and 2-0, 2-1 through e, 7-2 through f
  @Test def dataFrameFilter(): Unit = {
    val (rPrefix, sPrefix, _, _) = PrefixDataBuilder.prepareDataFrame(data, data, Word, 0.5)
    val pairs = PPJoinTest.pairsFilterDataFrame(rPrefix, sPrefix, 0.5).collect().map(p => (p.getLong(0), p.getLong(1)))
    assertEquals(Set((1L, 0L), (2L, 0L), (2L, 1L), (7L, 2L)), pairs.toSet)
    // a blank record is skipped, and a repeated word counts once: b a b gives two rows of length 2
    val (repeated, _, _, _) = PrefixDataBuilder.prepareDataFrame(sc.parallelize(Seq((0L, "b a b"), (1L, ""))), sc.parallelize(Seq((2L, "a"))), Word, 0.5)
    assertEquals(Seq(2, 2), repeated.collect().map(_.getInt(3)).toSeq)
  }
}
