package ObveTo

import DataPreparation.PrefixDataBuilder
import TestObjects.SparkTest._
import ZendeVik.JaccardOrdered
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import utils.Tokenizer.Word

class TTJoinTest {

  // In one token's group, the pairs with exactly one common signature: 0-1 share two after e, one
  // after a-d's first; larger id first
  @Test def joinOld(): Unit = {
    val prefix = PrefixDataBuilder.prepareMLTData(data, Word, 0.8)._1.map(r => (r._1, r._2, r._3.map(t => (t._1.toInt, t._2))))
    assertEquals(Set((1L, 0L), (2L, 0L), (2L, 1L), (7L, 0L), (7L, 1L), (7L, 2L)), TTJoin.joinOld(prefix, 0.8).collect().toSet)
  }

  // Both branches, the nested loop and the inverted index with methodSwitch 0. The signatures need
  // two common tokens: 3-4 share one.
  @Test def verifiedJoins(): Unit = {
    val records = PrefixDataBuilder.prepareAllTokens(data, Word)
    val (prefix, tokens) = PrefixDataBuilder.prepareMLTData(data, Word, 0.8)
    val recordsMap = sc.broadcast(tokens.collectAsMap())
    for (methodSwitch <- Seq(100000000000L, 0L)) {
      assertEquals(similar - ((3L, 4L)), TTJoin.joinAllTokensVerify(records, 0.8, methodSwitch = methodSwitch)(JaccardOrdered.verify)
        .map(p => (p._1._1 min p._2._1, p._1._1 max p._2._1)).collect().toSet)
      assertEquals(similar - ((3L, 4L)), TTJoin.joinBroadcastVerify(prefix, 0.8, methodSwitch = methodSwitch)(recordsMap, JaccardOrdered.verify)
        .collect().toSet)
    }
  }

  @Test def onlyOneFilter(): Unit = {
    assertEquals(List(3L, 1L), TTJoin.onlyOneFilter(-1, alreadyFound = true, List(1L, 2L, 2L, 3L), Nil))
    assertEquals(List((3L, "d"), (1L, "a")),
      TTJoin.onlyOneFilter((-1L, ""), alreadyFound = true, List((1L, "a"), (2L, "b"), (2L, "c"), (3L, "d")), Nil))
  }

  @Test def sortedGroupBy(): Unit =
    assertEquals(List((2L, List("c")), (1L, List("b", "a"))), TTJoin.sortedGroupBy(List((1L, "a"), (1L, "b"), (2L, "c")), Nil))
}
