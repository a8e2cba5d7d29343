package utils

import org.apache.spark.rdd.RDD
import org.apache.spark.broadcast.Broadcast

object ER {
  /**
   * Estimate the Pairs Completeness and Pairs Quality of the candidate matches
   * @param groundtruth the golden standard for the matching
   * @param candidates the candidate matches to be evaluated
   * @param isCleanClean whether the matching is Clean-Clean or Dirty
   * @return a tuple containing in the 1st pos the Pairs Completeness and in the second the Pairs Quality
   */
  def estimantePCPQ(groundtruth: RDD[(String, String)], candidates: RDD[(String, String)], isCleanClean: Boolean = true): (Double, Double) = {
    // An empty ground truth or candidate set gives NaN or Infinity.
    val foundMatch: Long = calculateMatching(groundtruth, candidates, isCleanClean)
    (foundMatch.toDouble / groundtruth.count(), foundMatch.toDouble / candidates.count())
  }

  def calculateMatching(groundtruth: RDD[(String, String)],
                        candidates: RDD[(String, String)],
                        isCleanClean: Boolean): Long = {
    if (isCleanClean) {

      // Keeps one partner per left ID; for repeated left IDs the last one collected wins.
      val mapGroundTruth: Broadcast[Map[String, String]] = groundtruth
        .context
        .broadcast(groundtruth
          .map({ gt => (gt._1, gt._2)})
          .collect()
          .toMap)

      // Grouping by left ID means each left ID counts at most once, however many candidate pairs
      // it has.
      val commonCounter: Long = candidates.map({ c => (c._1, c._2)})
        .groupByKey()
        .filter(containsKey(mapGroundTruth.value))
        .count()

      // Released only after count(), the action that reads the broadcast.
      mapGroundTruth.destroy()

      commonCounter
    } else { // DIRTY
      // Pairs must match exactly in order, so (a,b) and (b,a) differ. Repeated pairs count once.
      groundtruth.intersection(candidates).count()
    }
  }

  def containsKey(map: Map[String, String])(input: (String, Iterable[String])): Boolean = {
    if (map contains input._1) {
      val matchValue = map(input._1)
      def loop(list: List[String]): Boolean = list match {
        case head :: _ if head == matchValue => true
        case _ :: tail => loop(tail)
        case Nil => false
      }
      loop(input._2.toList)
    }
    else false
  }
}
