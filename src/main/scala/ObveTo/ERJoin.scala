/*
 * Finds candidate record-id pairs for a similarity join over records whose token ids are merged as
 * ascending lists. Each record is emitted under each token of its prefix, whose length
 * prefixLength derives from the threshold. Records sharing a prefix token are grouped into
 * inverted lists, applyFilters turns each list into pairs, and distinct drops pairs found under
 * several tokens. The balanced variant builds the index with a weight per list, collects those
 * weights to the driver for a BalancingPartitioner, then filters. getOverlaps and groupByFunc are
 * standalone helpers.
 */
package ObveTo

import DataPreparation.PrefixFilterFunctions
import DataPreparation.PrefixFilterFunctions._
import Partitioners.{BalancingPartitioner, MurmurHashPartitioner}
import org.apache.spark.rdd.RDD
import utils.BalancingFunctions._

import scala.annotation.tailrec

object ERJoin {

  def rddJoinVerify (records: RDD[(Long, Array[Long])], //prepared records: RECORD_ID, Array[ELEMENTS]
                     splitID: Long, //ID to split R and S
                     threshold: Double //threshold
                    ) : RDD[(Long, Long)] = {

    records.flatMap(r => { // KEY: TOKEN, VALUE: RECORD_ID, ARRAY_ELEMENTS
      val prefixLength = PrefixFilterFunctions.prefixLength(r._2.length, threshold)
      r._2.slice(0, prefixLength).map(x => (x, r))
    }).groupByKey() // COLLECT INVERTED LISTS
      .flatMap(tr => applyFilters(tr, splitID)).distinct()

  }

  def rddJoinVerifyBalanced (records: RDD[(Long, Array[Long])], //prepared records: RECORD_ID, Array[ELEMENTS]
                             splitID: Long, //ID to split R and S
                             threshold: Double //threshold
                            ) : RDD[(Long, Long)] = {

    val sc = records.context
    val parallelism = sc.defaultParallelism

    val invertedIndex = getInvertedIndex(records, threshold, splitID, parallelism)

    invertedIndex.partitionBy(new BalancingPartitioner(parallelism, invertedIndex.map(ii => (ii._1, ii._2._1)).collect()))
      .flatMap(tr => applyFilters((tr._1, tr._2._2), splitID)).distinct()

  }

  def getInvertedIndex(records: RDD[(Long, Array[Long])],
                       threshold: Double, splitID: Long, parallelism: Int): RDD[(Long, (Long, Iterable[(Long, Array[Long])]))] = {

    // Lists holding one record cannot yield a pair, so they are dropped before
    // nCombinationsEstimation weights each list by its record ids.
    records.flatMap(r => {

      (0 until prefixLength(r._2.length, threshold)).map(i => (r._2(i), r))

    }).partitionBy(new MurmurHashPartitioner(parallelism))
      .groupByKey() // COLLECT INVERTED LISTS
      .filter(x => x._2.size > 1)

      .map(ii => (ii._1, (nCombinationsEstimation(ii._2.map(x => x._1)), ii._2)))

  }

  def applyFilters (PrefixTokenAndRecords: (Long, Iterable[(Long, Array[Long])]) ,
                    splitID: Long): Iterable[(Long, Long)] = {

    // A non-negative splitID splits the list into R (ids up to splitID) and S (the rest). A
    // negative one makes it a self-join, with both sides being the same list.
    val records: (Iterable[(Long, Array[Long])], Iterable[(Long, Array[Long])]) = splitID match {
      case x if x >= 0 => PrefixTokenAndRecords._2.partition(_._1 <= x)
      case _ => (PrefixTokenAndRecords._2, PrefixTokenAndRecords._2)
    }
    // GENERATE CANDIDATE PAIRS

    @tailrec
    def commons (l1: List[Long], l2: List[Long], prevCommon: Long = 0): Long =

      // Merge count of equal elements in two ascending lists. For example, [1,3,5] and [3,4,5]
      // give 2.
      if (l1.nonEmpty && l2.nonEmpty) {
        if (l1.head > l2.head) {
          commons(l1, l2.tail, prevCommon)
        } else if (l1.head < l2.head) {
          commons(l1.tail, l2, prevCommon)
        } else {
          commons(l1.tail, l2.tail, prevCommon + 1)
        }

      } else prevCommon

    // Requiring r2's id to exceed r1's keeps each unordered pair once and excludes pairing a
    // record with itself.
    val coupleCommons = records._1.flatMap(r1 =>
      records._2.filter(r2 => r2._1 > r1._1).map(r2 =>
        (r1, r2, commons(r1._2.toList, r2._2.toList))
      )
    )

    // Keeps pairs sharing at least half the best pair's count, using integer division, so a
    // maximum of 5 keeps counts of 2 or more. An empty pair set yields no output.
    val threshold = if (coupleCommons.isEmpty) 0L else coupleCommons.map(c => c._3).max / 2

    coupleCommons.filter(c => c._3 >= threshold).map(c => (c._1._1, c._2._1))

  }

  /**
   * Counts shared tokens by merging from the start of both arrays. It stops when both positions
   * pass their prefix lengths or either array ends. It returns 0 once the found count plus the
   * remaining upper bound falls below alpha.
   */
  def getOverlaps (r: Array[Long], s: Array[Long], threshold: Double): Int = {

    // Parameters for the overlap calculation
    val rLength: Int = r.length
    val sLength: Int = s.length

    val rPrefixMax: Int = prefixLength(rLength, threshold)
    val sPrefixMax: Int = prefixLength(sLength, threshold)

    val alpha: Int = PrefixFilterFunctions.alpha(rLength, sLength,threshold)

    @tailrec
    def getOverlapsLoop (rPos: Int, sPos: Int, commons: Int): Int = {

      // Calculate the upperbound and break if it's below the threshold
      val upperbound = 1 + math.min(rLength - rPos, sLength - sPos)
      // The bound is 1 plus the shorter remainder. For example, rLength 10 at rPos 7 and sLength 8
      // at sPos 6 give 1+min(3,2)=3.
      if (upperbound + commons < alpha) {
        0
      } else if((rPos >= rPrefixMax && sPos >= sPrefixMax) || rPos >= r.length ||  sPos >= s.length) {
        // Calculation done
        commons
      } else {
        // Another round of token-by-token matching
        if (r(rPos) == s(sPos)) {
          getOverlapsLoop(rPos + 1, sPos + 1, commons + 1)
        }
        else if (r(rPos) > s(sPos)) getOverlapsLoop(rPos, sPos + 1, commons)
        else getOverlapsLoop(rPos + 1, sPos, commons)
      }
    }

    // Calculate the overlap score
    getOverlapsLoop(0, 0, 0)

  }

  /**
   * Groups values by key after sorting, starting with key -1 and an empty group. Groups are
   * prepended, so they come out in descending key order with each group's values reversed.
   */
  def groupByFunc(input: Array[(Long, Long)]): List[(Long, List[Long])] = {
    @tailrec
    def loop(in: List[(Long, Long)], currentKey: Long, currentValue: List[Long], out: List[(Long, List[Long])]): List[(Long, List[Long])] = {
      if (in.isEmpty){
        if (currentValue.isEmpty) {
          out
        } else (currentKey, currentValue) :: out
      } else {
        val newVal = in.head
        if (newVal._1 == currentKey){
          loop(in.tail, newVal._1, newVal._2 :: currentValue, out)
        } else {
          // On a key change the finished group is flushed, unless it is the initial empty one.
          loop(in.tail, newVal._1, List[Long](newVal._2), if (currentValue.isEmpty) out else (currentKey, currentValue) :: out)
        }
      }
    }

    loop(input.sortBy(x => x._1).toList, -1, Nil, Nil)
  }

}
