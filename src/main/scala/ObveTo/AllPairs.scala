package ObveTo

import DataPreparation.PrefixFilterFunctions._
import org.apache.spark.graphx.{EdgeDirection, Graph, _}
import org.apache.spark.rdd.RDD

object AllPairs {

  /**
   * AllPairs Old
   */
  def joinOld(tokens: RDD[(Int, (Long, Int))], threshold: Double, splitID: Long = -1): RDD[(Long, Long)] = {
    // Only tokens shared by at least two records can yield a candidate pair.
    tokens.groupByKey().filter(t => t._2.size > 1).flatMap { rs =>
      rs._2.toList.combinations(2).map(x => (x.head, x.tail.head)).
        // With a split id, only pairs across the two sides are kept, as in join.
        filter(x => lengthThreshold(x._1._2, x._2._2, threshold) && (splitID < 0 || (x._1._1 <= splitID) != (x._2._1 <= splitID))).
        map { x => if (x._1._1 < x._2._1) (x._1._1, x._2._1) else (x._2._1, x._1._1) }
    }.combineByKey(createC, mergeCV, mergeCC).flatMap(c => c._2.map(x => (c._1, x)))
  }

  /**
   * AllPairs algorithm
   */
  def join(tokens: RDD[(Int, (Long, Int))], threshold: Double, splitID: Long = -1): RDD[(Long, Long)] = {
    tokens.groupByKey().filter(t => t._2.size > 1).flatMap { rs =>
      // With a split id, records with id <= splitID are paired only with records above it, so no
      // pair falls within one side.
      val records = if(splitID >= 0) rs._2.partition(x => x._1 <= splitID) else (rs._2, rs._2)
      records._1.flatMap { r =>
        records._2.
          filter(s => r._1 < s._1 && lengthThreshold(r._2, s._2, threshold)).map(s => (r._1, s._1))
      }
    }.combineByKey(createC, mergeCV, mergeCC).flatMap(c => c._2.map(x => (c._1, x)))
  }

  def joinGraph(tokensRecords: RDD[(Int, (Long, Int))], threshold: Double, Records: RDD[(Long, Int)],
                tokens:RDD[Int], splitID:Long = -1): RDD[(Long, Long)] = {

    // Records must be non-empty, since max fails on an empty RDD.
    val maxRid = Records.map(_._1).max()

    //Convert to a Graph
    val vertex = tokens.map(x => (x.toLong + maxRid, 0)).distinct().union(Records)
    val edges = tokensRecords.map(x => Edge(x._1.toLong + maxRid, x._2._1, x._2._2))

    val graph = Graph[Int, Int](vertex, edges)

    val verticesWithSuccessors = graph.ops.collectNeighbors(EdgeDirection.Out).filter(x => x._2.length > 1)

    verticesWithSuccessors.flatMap { rs =>
          // Pairs come out as (larger id, smaller id), the reverse of join.
          // With a split id, only pairs across the two sides are kept, as in join.
          rs._2.combinations(2).filter(c => lengthThreshold(c(0)._2, c(1)._2, threshold) &&
            (splitID < 0 || (c(0)._1 <= splitID) != (c(1)._1 <= splitID))).map { c =>
            (c(0)._1, c(1)._1) match {
              case (c1, c2) if c1 > c2 => (c1, c2)
              case (c1, c2) if c1 < c2 => (c2, c1)
            }
          }
      }.combineByKey(createC, mergeCV, mergeCC).flatMap(c => c._2.map(x => (c._1, x)))

  }

  /**
   * AllPairs algorithm using broadcast variable for tokenmap
   */
  def joinBroadCast(records: RDD[(Long, Int, Array[Int])], threshold: Double, splitID: Long = -1L): RDD[(Long, Long)] = {
    val tokensMap = records.context.broadcast(records.flatMap(r => r._3.map(x => (x, (r._1, r._2)))).groupByKey().filter(x => x._2.size > 1).collectAsMap())

    records.flatMap { r =>
      def addSet(l: List[Int], pre: Set[(Long, Int)]): Set[(Long, Int)] = {
        l match {
          case Nil => pre
          case h :: t if tokensMap.value.isDefinedAt(h) => addSet(t, tokensMap.value(h).toSet ++ pre)
          case h :: t => addSet(t, pre)
        }
      }
      val otherRecords = addSet(r._3.toList, Set())
      // Keeping only larger ids drops the record itself and emits each pair once. With a split id,
      // the smaller id stands in R and the larger in S.
      otherRecords.filter(s => s._1 > r._1 && (splitID < 0 || r._1 <= splitID && s._1 > splitID) && lengthThreshold(r._2, s._2, threshold)
      ).map(s => (r._1, s._1))
    }
  }

  private def createC(v: Long) = Set(v)

  private def mergeCV(c: Set[Long], v: Long) = c + v

  private def mergeCC(c1: Set[Long], c2: Set[Long]) = c1 ++ c2
}
