/*
 * Runs NCommons.SimJoin as a self-join on the shared test data, checking its pair set and that no
 * pair is reported twice.
 */
package ObveTo

import DataPreparation.PrefixDataBuilder
import TestObjects.SparkTest._
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import utils.Tokenizer.Word

class NCommonsTest {
  // with all of their tokens given, the pairs sharing two tokens
  @Test def simJoin(): Unit = {
    val records = PrefixDataBuilder.prepareAllTokens(data, Word).map(r => (r._1, r._2.length, r._2))
    val pairs = NCommons.SimJoin(records, 0.8).collect().map(p => (p._1 min p._2, p._1 max p._2))
    assertEquals(Set((0L, 1L), (0L, 2L), (1L, 2L), (0L, 7L), (1L, 7L), (2L, 7L), (5L, 6L)), pairs.toSet)
    // Seven rows for seven distinct normalized pairs means that no pair appears twice, in either
    // order.
    assertEquals(7, pairs.length)
  }
}
