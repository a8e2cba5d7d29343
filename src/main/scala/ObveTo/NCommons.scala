package ObveTo

import DataPreparation.PrefixFilterFunctions
import Partitioners.MurmurHashPartitioner
import org.apache.spark.rdd.RDD

import scala.util.hashing.MurmurHash3

object NCommons {

  /**
    * Implements a similarity join between a pair of datasets that shares n tokens
    *
    * @param inputPrefix The prepared dataset for similarity join
    * @param threshold   Similarity threshold used for the join
    * @param splitID     Not used for this algorithm
    * @param commons    Number of matching tokens considered in the join
    *
    * @return The pair of IDs that have the required number of tokens in common
    * */

  def SimJoin(inputPrefix: RDD[(Long, Int, Array[Long])], threshold: Double, splitID: Long = -1, commons: Int = 2) = {

    // One key per combination of `commons` tokens: a 4-token array with commons=2 emits 6 keys.
    // Arrays shorter than `commons` emit none and never join.
    val tokens = inputPrefix
      .flatMap(r => r._3.combinations(commons)
        .map(MurmurHash3.arrayHash(_).toLong)
        .map(token => (token, (r._1, r._2)))
      )

    tokens
      .groupByKey(new MurmurHashPartitioner(tokens.context.defaultParallelism * 16))
      .flatMap(x =>
        x._2 // left and right datasets with ids and sig. lengths
          .toList.combinations(2) // matching pairs
          .map(p => (p.head, p.tail.head)) // tuples
          .filter(p => PrefixFilterFunctions.lengthThreshold(p._1._2, p._2._2, threshold)) // length threshold
          .map(p => (math.min(p._1._1, p._2._1), math.max(p._1._1, p._2._1))) // one order per pair, whatever the group's order
      )
      .distinct() // distinct comparison IDs
  }
}
