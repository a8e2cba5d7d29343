package DataPreparation

import org.apache.spark.broadcast.Broadcast
import org.apache.spark.rdd.RDD
import utils.Tokenizer

import scala.annotation.tailrec
import scala.util.hashing.MurmurHash3

/**
 * Data Preparation apparatus for DuoMatch
 */
object DuoMatch {


  /**
   * Tokenize an RDD of strings
   */
  def tokenize(data: RDD[(Long, String)],
               tokenizerType: Int): RDD[(Long, Array[String])] = {
    data.map(row => (
      row._1,
      Tokenizer.tokenize(tokenizerType)(row._2)
    ))
  }


  /**
   * Apply DuoMatch's data preparation on a record
   * - Find prefix length
   * - Pair each prefix token with its successor
   * - Hash
   */
  def prepareTokensDM(data: (Long, Array[Long]),
                      threshold: Double): (Long, Int, Array[Int]) = {

    val tokens: Array[Long] = data._2
    val numTokens: Int = tokens.length

    // A prefix length above numTokens still works, since splitAt then keeps the whole array.
    val prefixLength: Int = duoMinLength(numTokens, threshold)

    // Prefix tokens
    val prefixTokens: Array[Long] = tokens.splitAt(prefixLength)._1

    // Pair each prefix token with its successor
    @tailrec
    def coupling(l: List[Long],
                 previous: List[Array[Long]]): List[Array[Long]] = {
      // A prefix of k tokens yields k - 1 pairs in reverse order; fewer than two tokens yields
      // none.
      if (l.isEmpty || l.tail.isEmpty) previous
      else coupling(
        l.tail,
        Array(l.head, l.tail.head) :: previous)
    }
    val sub2prefixTokens: Array[Int] = coupling(prefixTokens.toList, List())
      .map(a => MurmurHash3.arrayHash(a))
      .toArray

    (data._1, numTokens, sub2prefixTokens)

  }


  /**
   * Apply data preparation for an RDD[RecordID, Record]
   */
  def prepareDM(Input: RDD[(Long, String)],
                tokenizerType: Int,
                threshold: Double): (
    RDD[(Long, Int, Array[Int])],
      RDD[(Long, Array[Long])]) = {


    // Tokenize input
    val Tokens: RDD[(Long, Array[String])] =
      tokenize(Input, tokenizerType)
    // Cached because both the frequency count and the id conversion read it.
    Tokens.cache()

    // Ids rise with frequency, so each sorted record begins with its rarest tokens. Empty records
    // are dropped and duplicate tokens removed.
    val context = Tokens.context

    // Create Token Universe
    val tokenMap: Broadcast[scala.collection.Map[String, Long]] = {
      // Count tokens' frequencies
      val TokenFrequencies: RDD[(String, Int)] = Tokens
        .flatMap(_._2)
        .map((_, 1))
        .reduceByKey(_ + _)

      // Rank tokens by frequency
      context.broadcast(TokenFrequencies
        .sortBy(_._2)
        .map(_._1)
        .zipWithUniqueId()
        .collectAsMap()
      )
    }

    // Convert tokens to long ids
    val RecordsLongTokens: RDD[(Long, Array[Long])] = Tokens
      .filter(_._2.length > 0)
      .map(r =>
        (r._1, r._2.distinct.map(tokenMap.value).sorted)
      )
    // Cached because it is returned and also hashed.
    RecordsLongTokens.cache()

    // Data Preparation for each record
    val RecordsHashedTokens: RDD[(Long, Int, Array[Int])] =
    RecordsLongTokens
      .map(r => prepareTokensDM(r, threshold))

    (RecordsHashedTokens, RecordsLongTokens)

  }


  /**
   * Find prefix length of token array: ⌊2|x| / (3τ)⌋
   */
  def duoMinLength(length: Int, threshold: Double): Int = {
    // Example: 9 tokens at threshold 0.8 give floor(18 / 2.4) = 7. Below 0.67 the result can
    // exceed the record length, e.g. 3 tokens at 0.5 give 4.
    math.floor(length * 2.0 / (3 * threshold)).toInt
  }
}
