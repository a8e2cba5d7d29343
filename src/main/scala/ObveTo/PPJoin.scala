package ObveTo

import DataPreparation.{PrefixFilterFunctions, PrefixData}
import DataPreparation.PrefixFilterFunctions._
import Partitioners.{BalancingPartitioner, MurmurHashPartitioner}
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.rdd.RDD
import utils.BalancingFunctions

import scala.annotation.tailrec

object PPJoin {

/**
 * RDDJoin
 * This set of functions assume that the data is already tokenized with an ordered dictionary.
 */

  /**
   * Performs an RDDBroadcastJoin, it will create a broadcasted variable with the inverted index of the prefixes for the S relation, after that it will compare the whole
   * R relation against the inverted index searching for candidates. After the comparison it will filter the candidates and return only those who fulfill the threshold requirement.
   * @param rRows Basic information from the R relation
   * @param sRows Basic information from the S relation
   * @param sPrefix Prefix of the S relation
   * @param threshold Similarity threshold
   * @return A set of pairs of the form (r, s) where r and s are the candidates that have a similarity score above the threshold
   */
  def rddBroadcastJoinVerify(rRows:RDD[(Long, Array[Long])], sRows:RDD[(Long, Array[Long])], sPrefix:RDD[PrefixData], threshold:Double): RDD[((Long, Array[Long]), (Long, Array[Long]))] = {
    // The largest S row ID sizes the per-partition arrays, so IDs must fit in an Int.
    val maxID = sPrefix.map(_.rowID).max()
    // The whole S prefix index is collected to the driver and shipped to every executor, so it
    // must fit in memory.
    val broadcastS = sPrefix.context.broadcast(sPrefix.map(p => (p.tokenID, p)).groupByKey.collectAsMap())
    val broadcastSRows = sRows.context.broadcast(sRows.collectAsMap())
    rRows.mapPartitions(partition => {
      // One array per partition, indexed directly by S rowID and reused for every r in the
      // partition. This relies on row IDs being non-negative and at most maxID, and on each entry
      // being cleared after each r.
      val overlap = Array.fill[Int](maxID.toInt + 1)(0)
      val sIndexes = Array.fill[Int](maxID.toInt)(0)
      partition.flatMap { r =>
        var numS = 0
        val rLength = r._2.length
        val rPrefixTokens = r._2.slice(0, prefixLength(rLength, threshold))
        for (tPos <- rPrefixTokens.indices) {
          val token = rPrefixTokens(tPos)
          if (broadcastS.value.isDefinedAt(token)) {
            broadcastS.value(token) // S prefixes that share this token
              .filter(s => r._1 < s.rowID && lengthThreshold(rLength, s.length, threshold))
              .foreach { s =>
                // This is the most the overlap can still grow: the current match plus the tokens
                // left after it on the shorter remaining side. For example, rLength 10, tPos 2,
                // s.length 8 and s.position 3 give 1 + min(8, 5) = 6.
                val upperBound = 1 + math.min(rLength - tPos, s.length - s.position)
                val sIndex = s.rowID.toInt
                val overlapOld = overlap(sIndex)
                if (overlapOld + upperBound >= alpha(rLength, s.length, threshold)) {
                  overlap(sIndex) = overlapOld + 1
                  // Each s touched for the first time is recorded, so only touched entries are
                  // read and cleared below.
                  if (overlapOld == 0) { // first match of (r, s)
                    sIndexes(numS) = sIndex
                    numS+=1
                  }
                } else if (overlapOld > 0) {
                  // A zero marks the pair as pruned. The filter on p._1 > 0 then drops it.
                  overlap(sIndex) = 0 // will be pruned
                }
              }
          }
        }
        // Each count is read before its entry is reset. The reset leaves the shared array all
        // zeros for the next r.
        Range(0, numS).map { i =>
          val out = (overlap(sIndexes(i)), sIndexes(i).toLong)
          overlap(sIndexes(i)) = 0
          out
        }.
          filter(p => p._1 > 0).
          map(s => (s._1, s._2, broadcastSRows.value(s._2))).
          filter(p => verifyRDD(r._2, p._3, p._1, threshold)).
          map(p => ((r._1, r._2), (p._2, p._3)))
      }
    })
  }

  /**
   * Perform an RDD Join,
   * @param records Set of records
   * @param splitID Split ID, used to do self-join. If the value is -1 then it will do a self-join, otherwise it will consider that there are two relations (R and S)
   *                that are within the same file and it will split then using the ID
   * @param threshold Similarity threshold
   * @return A set of pairs of the form (r, s) where r and s are the candidates that have a similarity score above the threshold
   */
  def rddJoinVerify(records:RDD[(Long, Array[Long])], splitID:Long, threshold:Double) :RDD[((Long, Array[Long]), (Long, Array[Long]))] = {

    // Each record appears once per prefix token, so a pair sharing several prefix tokens is
    // produced in several groups. The groupByKey on (rID, sID) that follows keeps only the head.
    records.flatMap {tr => for (i <- 0 until prefixLength(tr._2.length, threshold)) yield (tr._2(i), tr)}
          .groupByKey
          .flatMap {tr => applyFilters(tr, threshold, splitID)}
          .groupByKey()
          .map(c => ((c._1._1, c._2.head._1), (c._1._2, c._2.head._2)))
  }

  def rddJoinVerifyBalanced(records:RDD[(Long, Array[Long])], splitID:Long, threshold:Double) :RDD[((Long, Array[Long]), (Long, Array[Long]))] = {
    val sc = records.context
    val parallelism = sc.defaultParallelism
    val invertedIndex = getInvertedIndex(records, threshold, splitID, parallelism)
    // One (key, weight) entry per inverted list is collected to the driver to build the
    // partitioner.
    invertedIndex.partitionBy(new BalancingPartitioner(parallelism, invertedIndex.map(ii => (ii._1, ii._2._1)).collect()))
      .flatMap(tr => applyFilters((tr._1, tr._2._2), threshold, splitID))
      .groupByKey()
      .map(c => ((c._1._1, c._2.head._1), (c._1._2, c._2.head._2)))
  }

  /**
   * No de-duplication step is needed here, because applyFilterAD emits each pair only from the
   * group of its last common prefix token.
   */
  def rddJoinVerifyAD(records:RDD[(Long, Array[Long])], splitID:Long, threshold:Double) :RDD[((Long, Array[Long]), (Long, Array[Long]))] = {
    records.flatMap {tr => for (i <- 0 until prefixLength(tr._2.length, threshold)) yield (tr._2(i), tr)}
      .groupByKey
      .flatMap {tr => applyFilterAD(tr, threshold, splitID)}
  }

  def rddJoinVerifyADBalanced(records:RDD[(Long, Array[Long])], splitID:Long, threshold:Double) :RDD[((Long, Array[Long]), (Long, Array[Long]))] = {
    val sc = records.context
    val parallelism = sc.defaultParallelism
    val invertedIndex = getInvertedIndex(records, threshold, splitID, parallelism)
    invertedIndex.partitionBy(new BalancingPartitioner(parallelism, invertedIndex.map(ii => (ii._1, ii._2._1)).collect()))
      .flatMap(tr => applyFilterAD((tr._1, tr._2._2), threshold, splitID))

  }

  def rddJoinVerifyADBalancedMUT(records:RDD[(Long, Array[Long])], maxUniqueToken:Long, splitID:Long, threshold:Double) :RDD[((Long, Array[Long]), (Long, Array[Long]))] = {
    val sc = records.context
    val parallelism = sc.defaultParallelism
    val invertedIndex = getInvertedIndexMUT(records, maxUniqueToken, threshold, splitID, parallelism)
    invertedIndex.partitionBy(new BalancingPartitioner(parallelism, invertedIndex.map(ii => (ii._1, ii._2._1)).collect()))
      .flatMap(tr => applyFilterAD((tr._1, tr._2._2), threshold, splitID))
  }

  def rddJoinVerifyPPBalanced(records:RDD[(Long, Array[Long])], pivotList:List[Long], splitID:Long, threshold:Double) :RDD[((Long, Array[Long]), (Long, Array[Long]))] = {
    val sc = records.context
    val parallelism = sc.defaultParallelism
    val broadcastPivot = sc.broadcast(pivotList)
    val invertedIndex = getPivotSignature(records, broadcastPivot, threshold, splitID, parallelism)
    invertedIndex.partitionBy(new BalancingPartitioner(parallelism, invertedIndex.map(ii => (ii._1, ii._2._1)).collect()))
      .flatMap(tr => applyFilterADPP((tr._1, tr._2._2), broadcastPivot, threshold, splitID))
  }

  def rddJoinVerifyADMPBalanced(records:RDD[(Long, Array[Long])], splitID:Long, threshold:Double, partitions:Int) :RDD[((Long, Array[Long]), (Long, Array[Long]))] = {
    val sc = records.context
    val parallelism = sc.defaultParallelism
    val invertedIndex = getInvertedIndexMP(records, threshold, splitID, parallelism, partitions)
    invertedIndex.partitionBy(new BalancingPartitioner(parallelism, invertedIndex.map(ii => (ii._1, ii._2._1)).collect()))
      .flatMap(tr => applyFilterADMP((tr._1, tr._2._2), threshold, splitID, partitions))

  }

  /**
   * Function used to verify an RDD, it does not consider matching positions within the prefix
   * @param xs Set of tokens of the R relations
   * @param ys set of tokens of the S relation
   * @param overlap prefix overlap between two sets, this can be considered as a pre-processing before calling the  similarity function
   * @param threshold Similarity threshold
   * @return True if the overlap of both sets reaches the required overlap for the threshold
   */
  def verifyRDD(xs: Array[Long], ys: Array[Long], overlap:Int, threshold:Double): Boolean = {
    // The overlap already found in both prefixes is subtracted, so verify only has to find the
    // remainder: the common tokens above the smaller of the two last prefix tokens. Those stand
    // after the prefix of the record that holds it, and anywhere in the other one.
    val minOverlap = alpha(xs.length, ys.length, threshold) - overlap // this is the necessary overlap minus the matching tokens within the prefix
    val (xPrefix, yPrefix) = (prefixLength(xs.length, threshold), prefixLength(ys.length, threshold))
    verify(xs, ys, if (xs(xPrefix - 1) <= ys(yPrefix - 1)) xPrefix else 0,
      if (ys(yPrefix - 1) <= xs(xPrefix - 1)) yPrefix else 0, minOverlap) >= minOverlap
  }

  /**
   * The difference between this method and the previous one is that here it is considered the matching positions.
   * @param xs Set of tokens of the R relations
   * @param ys set of tokens of the S relation
   * @param minPos Matching positions minPos._1 correspond to xs and minPos._2 corresponds to ys
   * @param threshold Similarity threshold
   * @return True if the overlap of both sets reaches the required overlap for the threshold
   */
  def verifyRDDFast(xs: Array[Long], ys: Array[Long], minPos:(Int, Int), threshold:Double): Boolean = {
    // The single match at minPos is the one subtracted here. Positions are 1-based as in
    // PrefixData, so as indexes they start verify just after that match.
    val minOverlap = alpha(xs.length, ys.length, threshold) - 1
    verify(xs, ys, minPos._1, minPos._2, minOverlap) >= minOverlap
  }

  @tailrec
  private def verifyLoop(x: Int, y: Int, overlap: Int, xs: Array[Long], ys: Array[Long], minOverlap:Int, lastX:Int, lastY:Int): Int = {
    val reqOverlap = minOverlap - overlap
    // This stops once the overlap is reached, or once the tokens left on either side cannot supply
    // the rest. Because lastX and lastY are the array lengths, reaching the end of an array always
    // triggers one of these tests before any index is read.
    if (reqOverlap > (lastX - x) || reqOverlap > (lastY - y) || overlap >= minOverlap) {
      overlap
    }
    else {
      val wx = xs(x)
      val wy = ys(y)
      // This is a merge over two ascending arrays. Only equal tokens count, and the smaller side
      // advances.
      if (wx == wy) {
        verifyLoop(x + 1, y + 1, overlap + 1, xs, ys , minOverlap, lastX, lastY)
      }
      else {
        if (wx < wy) {
          verifyLoop(x + 1, y, overlap, xs, ys, minOverlap, lastX, lastY)
        }
        else {
          verifyLoop(x, y + 1, overlap, xs, ys, minOverlap, lastX, lastY)
        }
      }
    }
  }

  def verify(xs: Array[Long], ys: Array[Long], xStart: Int, yStart: Int, minOverlap:Int): Int = {
    verifyLoop(xStart, yStart, 0, xs, ys, minOverlap, xs.length, ys.length)
  }

  def getInvertedIndex(records:RDD[(Long, Array[Long])], threshold:Double, splitID:Long, parallelism:Int): RDD[(Long, (Long, Iterable[(Long, Array[Long])]))] = {
    // Each record is indexed under every token of its prefix.
    records.flatMap(tr => for (i <- 0 until prefixLength(tr._2.length, threshold)) yield (tr._2(i), tr))
      .partitionBy(new MurmurHashPartitioner(parallelism))
      .groupByKey()
      .filter(ii => ii._2.size > 1)
      .map(ii => (ii._1, (BalancingFunctions.nCombinationsEstimation(ii._2.map(_._1)), ii._2)))
  }

  def getInvertedIndexMP(records:RDD[(Long, Array[Long])], threshold:Double, splitID:Long, parallelism:Int, partitions:Int): RDD[(Long, (Long, Iterable[(Long, Array[Long])]))] = {
    // Keying by token % partitions merges many tokens into one group, which takes each record once.
    records.flatMap(tr => (for (i <- 0 until prefixLength(tr._2.length, threshold)) yield (tr._2(i) % partitions, tr)).distinct)
      .partitionBy(new MurmurHashPartitioner(parallelism))
      .groupByKey()
      .filter(ii => ii._2.size > 1)
      .map(ii => (ii._1, (BalancingFunctions.nCombinationsEstimation(ii._2.map(_._1)), ii._2)))
  }

  def getInvertedIndexMUT(records:RDD[(Long, Array[Long])], maxUniqueToken:Long, threshold:Double, splitID:Long, parallelism:Int): RDD[(Long, (Long, Iterable[(Long, Array[Long])]))] = {
    // Prefix tokens with IDs up to maxUniqueToken never form a group.
    records.flatMap(tr => (for (i <- 0 until prefixLength(tr._2.length, threshold)) yield (tr._2(i), tr)).filter(_._1 > maxUniqueToken))
      .partitionBy(new MurmurHashPartitioner(parallelism))
      .groupByKey()
      .filter(ii => ii._2.size > 1)
      .map(ii => (ii._1, (BalancingFunctions.nCombinationsEstimation(ii._2.map(_._1)), ii._2)))
  }

  /**
   * Each record is keyed by pivots from a pivot list that must be ascending. Walking the prefix
   * and the pivots together, a pivot is emitted when some prefix token lies in (previous pivot,
   * pivot]. For example, pivots [0,10,20,30] and prefix [3,4,15,31] give List(20,10). 31 lies past
   * the last pivot, so it yields nothing, and tokens at or below the head pivot are never signed.
   */
  def getPivotSignature(records:RDD[(Long, Array[Long])], pivotList:Broadcast[List[Long]], threshold:Double, splitID:Long, parallelism:Int): RDD[(Long, (Long, Iterable[(Long, Array[Long])]))] = {
    records.flatMap{r =>
     @tailrec
      def getSignatures(remainsPivot:List[Long], minPivot:Long, prefixIndex:Int, pastSignatures:List[Long], prefixSize:Int):List[Long] ={
        if(remainsPivot.isEmpty || prefixIndex >= prefixSize){
          pastSignatures
        }else{
          val max = remainsPivot.head
          val l = r._2(prefixIndex)
          // This token falls in an interval whose pivot was already emitted, or below the first
          // pivot, so it is skipped without advancing the pivot.
          if(l <= minPivot){
            getSignatures(remainsPivot, minPivot, prefixIndex +1, pastSignatures, prefixSize)
          }else{
            if (l> max){
              // The token lies past the current interval, so the next pivot is tried without
              // consuming the token.
              getSignatures(remainsPivot.tail, max, prefixIndex, pastSignatures, prefixSize)
            }else{
              getSignatures(remainsPivot.tail, remainsPivot.head, prefixIndex +1 , remainsPivot.head :: pastSignatures, prefixSize)
            }
          }
        }
      }
      val prefixSize = prefixLength(r._2.length, threshold)
      // The head pivot is only a lower bound, so signatures come from the tail. This is what lets
      // findMinPivot always find a preceding pivot.
      getSignatures(pivotList.value.tail, pivotList.value.head, 0, Nil, prefixSize).map(s =>(s, r))
    }.partitionBy(new MurmurHashPartitioner(parallelism))
      .groupByKey()
      .filter(ii => ii._2.size > 1)
      .map(ii => (ii._1, (BalancingFunctions.nCombinationsEstimation(ii._2.map(_._1)), ii._2)))
  }

  /**
   * This function was design to operate over an RDD, the idea is remove those candidates that are below the threshold.
   * In this case the entities are tokenized and the tokens ordered by frequency.
   * It will apply the length filter and will compute the overlap on the prefixes of the candidate pairs
   * Finally, it perform the overlap over the whole sets of tokens and this overlap is used to determinate if the pair fulfills the threshold
   * @note This methods does not de-duplicate results, it is assumed that de-duplication is performed in a later stage
   * @param prefixTokenAndRecords A pivot and the set of records whose pivot signature contains it
   * @param pivotList Broadcasted list of pivots
   * @param threshold Similarity threshold
   * @return Pairs of similar records that has at least one token in their prefixes, they are wrapped in this format (r,s)
   */
  def applyFilterADPP(prefixTokenAndRecords:(Long, Iterable[(Long, Array[Long])]), pivotList:Broadcast[List[Long]], threshold:Double, splitID:Long) : Iterable[((Long, Array[Long]), (Long, Array[Long]))] = {
    val maxPivot = prefixTokenAndRecords._1
    // The group key is always a pivot taken from the tail, so its indexOf is at least 1.
    val minPivot = findMinPivot(pivotList.value.toArray, maxPivot)
    val records = if(splitID >= 0) prefixTokenAndRecords._2.partition(_._1 <= splitID) else (prefixTokenAndRecords._2, prefixTokenAndRecords._2)

    records._1.flatMap { r =>
      records._2.filter(s => r._1 < s._1 && lengthThreshold(r._2.length, s._2.length, threshold)).map { s =>
        // true if both records share a token within (minPivot, maxPivot]
        @tailrec
        def haveCommon(rPos:Int, sPos:Int):Boolean={
          if (rPos >= r._2.length || sPos >= s._2.length){
            false
          }else{
            val x = r._2(rPos)
            val y = s._2(sPos)
            // Tokens are ascending, so once either side passes maxPivot the interval can hold no
            // more common tokens.
            if (x > maxPivot || y > maxPivot){
              false
            }else{
              if(x <= minPivot && y <= minPivot){
                haveCommon(rPos + 1, sPos + 1)
              }else{
                if(x <= minPivot){
                  haveCommon(rPos+1, sPos)
                }else{
                  if(y<=minPivot){
                    haveCommon(rPos, sPos+1)
                  }else{
                    if (x== y){
                      true
                    }else{
                      if (x > y){
                        haveCommon(rPos, sPos+1)
                      }else{
                        haveCommon(rPos+1, sPos)
                      }
                    }
                  }
                }
              }
            }
          }
        }
        if (haveCommon(0, 0)) {
          val rLength = r._2.length
          val sLength = s._2.length
          val rPrefixMax = prefixLength(rLength, threshold)
          val sPrefixMax = prefixLength(sLength, threshold)
          val lastCommonToken = getLastCommonToken(r._2, s._2, rPrefixMax - 1, sPrefixMax -1)
          // A pair is kept only in the group whose interval contains its last common prefix token.
          // Each pair is then verified in a single group, so no later de-duplication is needed.
          if (lastCommonToken > minPivot && lastCommonToken <= maxPivot) {
            (r, s, getOverlaps(r._2, s._2, threshold))
          } else {
            (r, s, 0)
          }
        } else {
          (r, s, 0)
        }
      }
    }.filter(f => f._3 > 0)
      .filter(p => verifyRDD(p._1._2, p._2._2, p._3, threshold))
      .map(p => (p._1, p._2))
  }

  /**
   * This function was design to operate over an RDD, the idea is remove those candidates that are below the threshold.
   * In this case the entities are tokenized and the tokens ordered by frequency.
   * It will apply the length filter and will compute the overlap on the prefixes of the candidate pairs
   * Finally, it perform the overlap over the whole sets of tokens and this overlap is used to determinate if the pair fulfills the threshold
   * @note This methods does not de-duplicate results, it is assumed that de-duplication is performed in a later stage
   * @param prefixTokenAndRecords A token and the set of records whose prefix contains it
   * @param threshold Similarity threshold
   * @return Pairs of similar records that has at least one token in their prefixes, they are wrapped in this format (r,s)
   */
  def applyFilterAD(prefixTokenAndRecords:(Long, Iterable[(Long, Array[Long])]), threshold:Double, splitID:Long) : Iterable[((Long, Array[Long]), (Long, Array[Long]))] = {
    val prefixToken = prefixTokenAndRecords._1
    val records = if(splitID >= 0) prefixTokenAndRecords._2.partition(_._1 <= splitID) else (prefixTokenAndRecords._2, prefixTokenAndRecords._2)
    // This maps each S prefix token to the IDs of S records whose prefix holds it.
    val sPrefixTokenMap = records._2.flatMap(s => for (j <- 0 until prefixLength(s._2.length, threshold)) yield (s._2(j), s._1)).groupBy(_._1).mapValues(v => v.map(w => w._2))
    // With duplicate IDs, toMap keeps the last record.
    val sMap = records._2.toMap
    records._1.flatMap { r =>
      val rLength = r._2.length
      val rPrefixMax = prefixLength(rLength, threshold)
      val rPrefixTokens = r._2.slice(0, rPrefixMax)
      rPrefixTokens.flatMap(t => if (sPrefixTokenMap.isDefinedAt(t)) sPrefixTokenMap(t) else Nil)
        .filter(s => r._1 < s)
        .distinct
        .map(s => (s, sMap(s)))
        .filter(s => lengthThreshold(rLength, s._2.length, threshold))
        .map { s =>
          val sLength = s._2.length
          val sPrefixMax = prefixLength(sLength, threshold)
          val lastCommonToken = getLastCommonToken(r._2, s._2, rPrefixMax - 1, sPrefixMax -1)
          // A pair that shares several prefix tokens reaches several groups. Keeping it only in
          // the group of its last common prefix token means each pair is emitted once.
          if (lastCommonToken == prefixToken) (r, s, getOverlaps(r._2, s._2, threshold)) else (r, s, 0)
        }
    }.filter(f => f._3 > 0)
      .filter(p => verifyRDD(p._1._2, p._2._2, p._3, threshold))
      .map(p => (p._1, p._2))
  }


  /**
   * This function was design to operate over an RDD, the idea is remove those candidates that are below the threshold.
   * In this case the entities are tokenized and the tokens ordered by frequency.
   * It will apply the length filter and will compute the overlap on the prefixes of the candidate pairs
   * Finally, it perform the overlap over the whole sets of tokens and this overlap is used to determinate if the pair fulfills the threshold
   * @note This methods does not de-duplicate results, it is assumed that de-duplication is performed in a later stage
   * @param prefixTokenAndRecords A token and the set of records whose prefix contains it
   * @param threshold Similarity threshold
   * @return Pairs of similar records that has at least one token in their prefixes, they are wrapped in this format (r,s)
   */
  def applyFilterMP(prefixTokenAndRecords:(Long, Iterable[(Long, Array[Long])]), threshold:Double, splitID:Long) : Iterable[((Long, Array[Long]), (Long, Array[Long]))] = {
    val records = if(splitID >= 0) prefixTokenAndRecords._2.partition(_._1 <= splitID) else (prefixTokenAndRecords._2, prefixTokenAndRecords._2)
    val sPrefixTokenMap = records._2.flatMap(s => for (j <- 0 until prefixLength(s._2.length, threshold)) yield (s._2(j), s._1)).groupBy(_._1).mapValues(v => v.map(w => w._2))
    val sMap = records._2.toMap
    records._1.flatMap { r =>
      val rPrefixTokens = r._2.slice(0, prefixLength(r._2.length, threshold))
      // This has no single-owner check, so a pair can be emitted from several groups.
      rPrefixTokens.flatMap(t => if (sPrefixTokenMap.isDefinedAt(t)) sPrefixTokenMap(t) else Nil)
        .distinct
        .filter(s => r._1 < s)
        .map(s => (s, sMap(s)))
        .filter(s => lengthThreshold(r._2.length, s._2.length, threshold))
        .map(s => (r, s, getOverlaps(r._2, s._2, threshold)))
    }.filter(f => f._3 > 0)
      .filter(p => verifyRDD(p._1._2, p._2._2, p._3, threshold))
      .map(p => (p._1, p._2))
  }


  /**
   * Groups here are keyed by token % nPartitions, not by a single token.
   */
  def applyFilterADMP(prefixTokenAndRecords:(Long, Iterable[(Long, Array[Long])]), threshold:Double, splitID:Long, nPartitions:Int) : Iterable[((Long, Array[Long]), (Long, Array[Long]))] = {
    val partitionID = prefixTokenAndRecords._1
    val records = if(splitID >= 0) prefixTokenAndRecords._2.partition(_._1 <= splitID) else (prefixTokenAndRecords._2, prefixTokenAndRecords._2)
    val sPrefixTokenMap = records._2.flatMap(s => for (j <- 0 until prefixLength(s._2.length, threshold)) yield (s._2(j), s._1)).groupBy(_._1).mapValues(v => v.map(w => w._2))
    val sMap = records._2.toMap
    records._1.flatMap { r =>
      val rPrefixTokens = r._2.slice(0, prefixLength(r._2.length, threshold))
      rPrefixTokens.flatMap(t => if (sPrefixTokenMap.isDefinedAt(t)) sPrefixTokenMap(t) else Nil)
        .distinct
        .filter(s => r._1 < s)
        .map(s => (s, sMap(s)))
        .filter(s => lengthThreshold(r._2.length, s._2.length, threshold))
        .map { s =>
          val rLength = r._2.length
          val sLength = s._2.length
          val rPrefixMax = prefixLength(rLength, threshold)
          val sPrefixMax = prefixLength(sLength, threshold)
          val lastCommonToken:Long = getLastCommonToken(r._2, s._2, rPrefixMax - 1, sPrefixMax -1)
          // This is the same single-owner rule as in applyFilterAD, applied to the bucket token %
          // nPartitions that getInvertedIndexMP keyed the group by.
          if (lastCommonToken % nPartitions == partitionID) (r, s, getOverlaps(r._2, s._2, threshold)) else (r, s, 0)
        }
    }.filter(f => f._3 > 0)
      .filter(p => verifyRDD(p._1._2, p._2._2, p._3, threshold))
      .map(p => (p._1, p._2))
  }


  /**
   * This function was design to operate over an RDD, the idea is remove those candidates that are below the threshold.
   * In this case the entities are tokenized and the tokens ordered by frequency.
   * It will apply the length filter and will compute the overlap on the prefixes of the candidate pairs
   * Finally, it perform the overlap over the whole sets of tokens and this overlap is used to determinate if the pair fulfills the threshold
   * @note This methods does not de-duplicate results, it is assumed that de-duplication is performed in a later stage
   * @param PrefixTokenAndRecords A token and the set of records whose prefix contains it
   * @param threshold Similarity threshold
   * @return Pairs of similar records that has at least one token in their prefixes, they are wrapped in this format ((rID, sID), (r, s))
   */
  def applyFilters(PrefixTokenAndRecords:(Long, Iterable[(Long, Array[Long])]), threshold:Double, splitID:Long) : Iterable[((Long, Long), (Array[Long], Array[Long]))] = {
    // With splitID >= 0, IDs up to splitID form R and the rest form S. With a negative splitID,
    // both sides are the same records, giving a self-join.
    val records = if(splitID >= 0) PrefixTokenAndRecords._2.partition(_._1 <= splitID) else (PrefixTokenAndRecords._2, PrefixTokenAndRecords._2)
    val sPrefixTokenMap = records._2.flatMap(s => for (j <- 0 until prefixLength(s._2.length, threshold)) yield (s._2(j), s._1)).groupBy(_._1).mapValues(v => v.map(w => w._2))
    val sMap = records._2.toMap
    records._1.flatMap { r =>
      val rLength = r._2.length
      val rPrefixMax = prefixLength(rLength, threshold)
      val rPrefixTokens = r._2.slice(0, rPrefixMax)
      rPrefixTokens.flatMap(t => if (sPrefixTokenMap.isDefinedAt(t)) sPrefixTokenMap(t) else Nil)
        .filter(s => r._1 < s)
        .distinct
        .map(s => (s, sMap(s)))
        .filter(s => lengthThreshold(rLength, s._2.length, threshold))
        .map(s => (r, s, getOverlaps(r._2, s._2, threshold)))
    }.filter(f => f._3 > 0)
      .filter(p => verifyRDD(p._1._2, p._2._2, p._3, threshold))
      .map(p => ((p._1._1, p._2._1), (p._1._2, p._2._2)))
  }

  /**
   * This verification uses the prefix of both records to speed up the process
   * @param r Set of token of the r entity
   * @param s Set of token of the s entity
   * @param threshold Similarity threshold
   * @return The number of common tokens within the prefixes if the pair can still reach the threshold, otherwise it will return zero
   */
  def getOverlaps(r:Array[Long], s:Array[Long], threshold:Double):Int={
    val rLength = r.length
    val sLength = s.length
    val rPrefixMax = prefixLength(rLength, threshold)
    val sPrefixMax = prefixLength(sLength, threshold)
    val alpha = PrefixFilterFunctions.alpha(rLength, sLength, threshold)
    @tailrec
    def getOverlapsLoop(rPos:Int, sPos:Int, commons:Int):Int={
      // The same positional bound applies here. For example, lengths 10 and 10 with alpha 8, at
      // rPos 4, sPos 5 and commons 1, give 1 + min(6, 5) + 1 = 7. That is below 8, so the pair
      // returns 0 and callers drop it.
      val upperBound = 1 + math.min(rLength - rPos, sLength -sPos)
      if(upperBound + commons < alpha){
        0
      }else{
          // Scanning stops when either prefix is passed, so only tokens within both prefixes count.
          if (rPos >= rPrefixMax || sPos >= sPrefixMax){
            commons
          }
          else {
            val x = r(rPos)
            val y = s(sPos)
            if (x == y) {
              getOverlapsLoop(rPos + 1, sPos + 1, commons + 1)
            } else {
              if (x > y) {
                getOverlapsLoop(rPos, sPos + 1, commons)
              } else {
                getOverlapsLoop(rPos + 1, sPos, commons)
              }
            }
          }
        }
    }
    getOverlapsLoop(0, 0, 0)
  }

  /**
   * Scans both arrays backwards from the given positions; both arrays must be sorted ascending. It
   * returns the largest token they share in those ranges, or 0L when they share none.
   */
  def getLastCommonToken(rTokens:Array[Long], sTokens:Array[Long], rInitPos:Int, sInitPos:Int):Long={
    @tailrec
    def getLastCommonTokenLoop(rPos:Int, sPos:Int):Long={
      if(rPos < 0 || sPos < 0){
        0L
      }else {
        val x = rTokens(rPos)
        val y = sTokens(sPos)
        if (x == y) {
          x
        } else {
          // Since s is ascending, every s token at or before sPos is at most y, which is below x,
          // so x cannot match and r steps back.
          if (x > y) {
            getLastCommonTokenLoop(rPos - 1, sPos)
          } else {
            getLastCommonTokenLoop(rPos, sPos - 1)
          }
        }
      }
    }
    getLastCommonTokenLoop(rInitPos, sInitPos)
  }

  /**
   * maxPivot must be in the list and not be its first element. Otherwise the index falls below 0
   * and the lookup throws.
   */
  def findMinPivot(pivotList:Array[Long], maxPivot:Long):Long = {
    pivotList(pivotList.indexOf(maxPivot) - 1)
  }

  /**
   * Pairs are sorted by key, which is stable for object arrays, and runs of equal keys are
   * grouped. Groups come out in descending key order, with values reversed within each group. For
   * example, [(2,5),(1,7),(2,9)] gives List((2,List(9,5)), (1,List(7))).
   */
  def groupByFunc(input:Array[(Long, Long)]):List[(Long, List[Long])]={
    @tailrec
    def groupByLoop(in:List[(Long, Long)], currentKey:Long, currentValue:List[Long], out:List[(Long, List[Long])]):List[(Long, List[Long])]={
      if (in.isEmpty){
        // Empty input yields Nil.
        if (currentValue.isEmpty){
          out
        }else{
          (currentKey, currentValue) :: out
        }
      }else{
        val newVal = in.head
        if (newVal._1 == currentKey){
          groupByLoop(in.tail, newVal._1, newVal._2 :: currentValue, out)
        }else{
          groupByLoop(in.tail, newVal._1, List[Long](newVal._2), if (currentValue.isEmpty) out else (currentKey, currentValue) :: out)
        }
      }
    }
    groupByLoop(input.sortBy(_._1).toList, -1, Nil, Nil)
  }
}
