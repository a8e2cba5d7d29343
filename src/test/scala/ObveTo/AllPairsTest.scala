package ObveTo

import DataPreparation.{DuoMatch, Partition, PrefixDataBuilder}
import TestObjects.SparkTest._
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import utils.Tokenizer.Word

class AllPairsTest {
  // DuoMatch's token pairs and prepareNC's 3-token combinations need more than one common token
  // near the front: no pair of one-token records, but 5-6 through g, h, i
  val twoTokenPairs: Set[(Long, Long)] = prefixPairs - ((3L, 4L)) + ((5L, 6L))

  @Test def candidates(): Unit = {
    val (tokens, records) = PrefixDataBuilder.prepareDataSimple(data, Word, 0.8)
    assertEquals(prefixPairs, AllPairs.join(tokens, 0.8).collect().toSet)
    assertEquals(prefixPairs, AllPairs.joinOld(tokens, 0.8).collect().toSet)
    // larger id first
    assertEquals(prefixPairs.map(_.swap),
      AllPairs.joinGraph(tokens, 0.8, records.map(r => (r._1, r._2.length)), tokens.map(_._1)).collect().toSet)
    // R holds 0 to 2
    val across = Set((0L, 7L), (1L, 7L), (2L, 7L))
    assertEquals(across, AllPairs.join(tokens, 0.8, 2).collect().toSet)
    assertEquals(across, AllPairs.joinOld(tokens, 0.8, 2).collect().toSet)
    assertEquals(across.map(_.swap),
      AllPairs.joinGraph(tokens, 0.8, records.map(r => (r._1, r._2.length)), tokens.map(_._1), 2).collect().toSet)
  }

  @Test def broadcastCandidates(): Unit = {
    assertEquals(twoTokenPairs, AllPairs.joinBroadCast(DuoMatch.prepareDM(data, Word, 0.8)._1, 0.8).collect().toSet)
    assertEquals(twoTokenPairs, AllPairs.joinBroadCast(PrefixDataBuilder.prepareNC(data, Word, 0.8)._1, 0.8).collect().toSet)
    // R holds 0 to 2
    assertEquals(Set((0L, 7L), (1L, 7L), (2L, 7L)), AllPairs.joinBroadCast(DuoMatch.prepareDM(data, Word, 0.8)._1, 0.8, 2).collect().toSet)
    // slices of at most three tokens: 0, 1 and 7 end in the same two
    assertEquals(Set((0L, 1L), (0L, 7L), (1L, 7L), (3L, 4L)),
      AllPairs.joinBroadCast(Partition.prepareData(data, Word, 0.8)._1, 0.8).collect().toSet)
  }
}
