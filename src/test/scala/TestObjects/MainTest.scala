package TestObjects

import org.apache.log4j.Logger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import scala.collection.mutable.ArrayBuffer

/**
  * Each job run as Main runs it, on src/test/resources: r.txt holds 150 records and a blank line,
  * s.txt 100 more. A brute-force count of the pairs whose distinct word sets have a Jaccard
  * similarity above 0.8 gives 49 in r.txt and 26 between r.txt and s.txt; 37 and 22 of them share
  * two words or more, the only pairs the MLT signatures can find.
  */
class MainTest {
  val r = "src/test/resources/r.txt"
  val s = "src/test/resources/s.txt"

  /** the lines a run logs at INFO */
  def run(args: String*): Seq[String] = {
    val lines = ArrayBuffer[String]()
    Main.run(SparkTest.sc, args.toArray)(new Logger("test") {
      override def info(message: Any): Unit = lines += message.toString
    })
    lines
  }

  /** the number of verified pairs a run reports */
  def count(args: String*): Long = ": (\\d+) verified".r.findFirstMatchIn(run(args: _*).head).get.group(1).toLong

  def assertCounts(algorithm: String, self: Long, rs: Long, extra: String*): Unit = {
    assertEquals(self, count(Seq(algorithm, "0.8", "0", r) ++ extra: _*), algorithm + " self-join")
    assertEquals(rs, count(Seq(algorithm, "0.8", "0", r, s) ++ extra: _*), algorithm + " R-S join")
  }

  @Test def ppJoin(): Unit = assertCounts("PPJoin", 49, 26)

  @Test def ppJoinBalanced(): Unit = assertCounts("PPJoinBalanced", 49, 26)

  @Test def ppJoinAD(): Unit = assertCounts("PPJoinAD", 49, 26)

  @Test def ppJoinADBalanced(): Unit = assertCounts("PPJoinADBalanced", 49, 26)

  @Test def ppJoinADMPBalanced(): Unit = assertCounts("PPJoinADMPBalanced", 49, 26, "3")

  // every word of r.txt and s.txt together occurs twice or more
  @Test def ppJoinADMUTBalanced(): Unit = assertCounts("PPJoinADMUTBalanced", 49, 26)

  // r.txt holds records of a single word; in pivot.txt the three pairs of a b c share a, the first
  // pivot, and k k share k alone
  @Test def ppJoinPPBalanced(): Unit = {
    assertCounts("PPJoinPPBalanced", 49, 26, "3")
    assertEquals(4, count("PPJoinPPBalanced", "0.8", "0", "src/test/resources/pivot.txt", "3"))
  }

  // s.txt holds words that r.txt lacks; split on spaces alone, r.txt holds 16 pairs; in
  // repeated.txt a word repeated makes a record no longer; in prefix.txt the first two records, 3
  // words in common of 9 at 0.3, share one prefix word, and the next two common ones stand within
  // the longer prefix of the second
  @Test def ppJoinBroadcast(): Unit = {
    assertCounts("PPJoinBroadcast", 49, 26)
    assertEquals(16, count("PPJoinBroadcast", "0.8", "1", r))
    assertEquals(1, count("PPJoinBroadcast", "0.8", "0", "src/test/resources/repeated.txt"))
    assertEquals(1, count("PPJoinBroadcast", "0.3", "0", "src/test/resources/prefix.txt"))
  }

  // the self-join takes the nested loop, the R-S join with methodSwitch 0 the inverted index
  @Test def mltJoin(): Unit = {
    assertEquals(37, count("MLTJoin", "0.8", "0", r, "100000000000"))
    assertEquals(22, count("MLTJoin", "0.8", "0", r, s, "0"))
  }

  // group.txt's self-join at 0.7 holds 8 pairs sharing two words, some through a large group
  @Test def mltJoinBroadcast(): Unit = {
    assertEquals(37, count("MLTJoinBroadcast", "0.8", "0", r, "100000000000"))
    assertEquals(22, count("MLTJoinBroadcast", "0.8", "0", r, s, "0"))
    assertEquals(8, count("MLTJoinBroadcast", "0.7", "0", "src/test/resources/group.txt", "0"))
  }

  @Test def mltJoinAllTokens(): Unit = assertCounts("MLTJoinAllTokens", 49, 26, "0")

  @Test def ttJoinBroadcast(): Unit = {
    assertCounts("TTJoinBroadcast", 49, 26)
    assertEquals(1, count("TTJoinBroadcast", "0.8", "0", "src/test/resources/repeated.txt"))
  }

  // er_gt.txt holds 5 true matches, 3 of which pass 0.8, with nothing else
  @Test def er(): Unit = {
    val er = "src/test/resources/er_"
    assertEquals(Seq("PC: 0.6 PQ: 1.0"), run("ER", "0.8", "0", er + "r.txt", er + "s.txt", er + "gt.txt").tail)
    assertEquals(3, count("ER", "0.8", "0", er + "r.txt", er + "s.txt", er + "gt.txt"))
    assertEquals(0, count("ER", "0.8", "0", er + "s.txt", er + "gt.txt"))
  }
}
