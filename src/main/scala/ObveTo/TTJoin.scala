/*
 * Finds pairs of similar records on Spark by grouping records under shared tokens, signatures or
 * prefix tokens and then pairing members of each group. Most variants build an inverted index with
 * groupByKey, drop groups with one member and, when splitID is not negative, split each group into
 * a left side (id <= splitID) and a right side. Pairs must have increasing ids and pass
 * lengthThreshold, and within a group a pair survives only if the two records share exactly one
 * (or reqCommons) signature or later prefix token. That check is either a merge walk from the
 * array ends or, above methodSwitch pairs, a sortedGroupBy map followed by onlyOneFilter.
 * Balancing variants send per-group pair estimates to the driver for BalancingPartitioner, and the
 * broadcast variants check survivors with verify against an id-to-tokens map.
 */
package ObveTo

import DataPreparation.PrefixFilterFunctions._
import Partitioners._
import utils.BalancingFunctions
import org.apache.spark.HashPartitioner
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.rdd.RDD

import scala.collection.Map

/**
 * Holds only methods; the recursive list helpers at the end are used by the join variants and
 * expect their input already sorted by key.
 */
object TTJoin {

  /**
    *
    * Finds all pairs of records that are similar using the filtering principle
    *
    * @param records input rdd with entries: (id, number of tokens, array[ (token, array[signatures]) ])
    * @param threshold input similarity threshold
    * @param splitID if not negative defines the cut-off point for splitting join (R-S) and self-join (R-R) functionality
    * @return pairs of record ids that emerge as similar
    */

  def joinOld(
               records: RDD[(Long, Int, Array[(Int, Array[Long])])],
               threshold: Double,
               splitID: Long = -1)
  : RDD[(Long, Long)] = {
    // Emits one entry per (record, token) keyed by the token, carrying that token's signature
    // array plus the record id and its token count.
    val tokens = records.flatMap(r => r._3.map(t => (t._1, (t._2, r._1, r._2))))
    // Inside each token group, records are regrouped by signature, and signatures held by a single
    // record are dropped before pairing.
    tokens.groupByKey().flatMap{t =>
      val allRecords = t._2
        .flatMap(t2 => t2._1.map(x => (x, (t2._2, t2._3))))
        .groupBy(_._1).toArray
        .filter(_._2.size > 1)
      // The trailing groupBy on the pair drops pairs produced under more than one signature of the
      // same token, so a pair is kept only when exactly one signature links them; pairs come out
      // as (larger id, smaller id).
      allRecords.flatMap { x =>
        val tokenRecords = x._2.map(_._2)
        // With splitID >= 0 the left side holds ids <= splitID and the right side the rest;
        // otherwise both sides are the same collection and the id check keeps each unordered pair
        // once.
        val parts = if (splitID >= 0) tokenRecords.partition(_._1 <= splitID) else (tokenRecords, tokenRecords)
        parts._1.flatMap { r =>
          // The length test keeps r's count within [s * threshold, s / threshold]; for threshold
          // 0.8 and s with 10 tokens, r must lie between 8 and 12.5.
          parts._2.filter { s =>
            (r._1 < s._1 //apotoimisi diplotIpwn apo self join
              && r._2 >= s._2 * threshold // length filter
              && r._2 <= s._2 / threshold)
          }.map { s =>
            ((s._1, r._1), 1)
          }
        }
      }.groupBy(_._1).filter(_._2.length == 1).keys
    }
  }

  /**
   * Same input shape as joinOld but with Long tokens; pairs come out as (smaller id, larger id),
   * and each token group emits its pairs independently of the others.
   */
  def join(
            records: RDD[(Long, Int, Array[(Long, Array[Long])])],
            threshold: Double,
            splitID: Long = -1,
            methodSwitch: Long = 100000000000L)
  : RDD[(Long, Long)] = {

    def oneFilter(currentValue: (Long, Long), alreadyFound: Boolean, remainList: List[(Long, Long)], added: List[(Long, Long)]): List[(Long, Long)] = {
      if (remainList.isEmpty) if (alreadyFound) added
      else currentValue :: added
      else if (currentValue._1 == remainList.head._1 && currentValue._2 == currentValue._2) oneFilter(currentValue, alreadyFound = true, remainList.tail, added)
      else if (alreadyFound) oneFilter(remainList.head, alreadyFound = false, remainList.tail, added)
      else oneFilter(remainList.head, alreadyFound, remainList.tail, currentValue :: added)
    }

    val tokens = records.flatMap(r => r._3.map(t => (t._1, (t._2, r._1, r._2))))

    // Tokens held by only one record are dropped before any pairing work.
    tokens.groupByKey().filter(_._2.size > 1).flatMap{ rs =>

      val parts = if (splitID >= 0) rs._2.partition(x => x._2 <= splitID) else (rs._2, rs._2)

      // The Int size is multiplied by a Long, so the count cannot overflow Int; a self-join group
      // of 5 gives 5 * 4 / 2 = 10, and a split group of 3 and 4 gives 12.
      val nCombinations =
        if (splitID >= 0) parts._1.size.toLong * parts._2.size
        else (parts._1.size * (parts._1.size - 1).toLong) / 2

      if (nCombinations > methodSwitch) { // inverted index. efficient in case of large number of candidates but many operations

      // Maps each right-side signature to the (id, token count) entries carrying it; the sort is
      // required because sortedGroupBy merges only adjacent equal keys.
      val tokenMap = sortedGroupBy(parts._2.flatMap(r => r._1.map(t2 => (t2,  (r._2, r._3)))).toList.sortBy(_._1), List()).toMap

        parts._1.flatMap { r =>
          // Gathers ids of right-side records with a larger id that pass the length filter, once
          // per shared signature, so a record sharing two signatures with r appears twice in the
          // sorted list.
          val s = r._1.flatMap{token =>
            tokenMap.getOrElse(token, Nil).filter(x => x._1 > r._2 && lengthThreshold(r._3, x._2, threshold)).map(_._1)
          }.sorted
          // onlyOneFilter keeps ids that occur exactly once, meaning candidates sharing exactly
          // one signature with r; the -1 start value, marked as already found, is never emitted.
          onlyOneFilter(-1, alreadyFound = true, s.toList, List()).map((r._2, _))
        }
      } else {

        // Below methodSwitch, every left-right pair in the group is tested directly.
        parts._1.flatMap { r =>
          parts._2.filter { s =>
            (r._2 < s._2 //apotoimisi diplotIpwn apo self join
              && lengthThreshold(r._3, s._3, threshold)
              )
          }.filter{ s =>
            val length1 = r._1.length
            val length2 = s._1.length
            // walks both signature arrays from the end; true if exactly one signature is shared
            def onlyOneCommon(i1: Int, i2: Int, commons: Int): Boolean = {
              // Stops as soon as a second shared signature is seen.
              if (commons > 1) false
              else if (i1 > length1 || i2 > length2) commons == 1
              else (r._1(length1 - i1), s._1(length2 - i2)) match {
                // Stepping back in the array whose current element is larger gives a merge over
                // ascending arrays; for r = [1,4,7] and s = [2,4,9]: 7<9 steps s, 7>4 steps r, 4=4
                // counts one, 1<2 steps s, s runs out, and the result is true.
                case (x, y) if x > y => onlyOneCommon(i1 + 1, i2, commons)
                case (x, y) if x < y => onlyOneCommon(i1, i2 + 1, commons)
                case _ => onlyOneCommon(i1 + 1, i2 + 1, commons + 1)
              }
            }
            // Starting at 1 reads element length - 1, the last one; the walk ends once either
            // index exceeds its array length.
            onlyOneCommon(1, 1, 0)
          }.map(s => (r._2, s._2))
        }
      }
    }
  }

  /**
    *
    * Finds all pairs of records that are similar using the filtering principle
    *
    * @param records input rdd with entries: (id, array[tokens])
    * @param threshold similarity threshold
    * @param splitID if not negative, defines the cut-off point for splitting join (R-S) and self-join (R-R) functionality.
    *                     There are assumed to be two disjoint sets of records, the ones with id<= splitID and the ones with id>splitID
    * @return  an rdd with entries (recordA, recordB) for which verify holds
    */
  def joinAllTokensVerify(
                           records: RDD[(Long, Array[Long])],
                           threshold: Double,
                           splitID: Long = -1,
                           methodSwitch: Long = 100000000000L)
                         (verify: (Array[Long], Array[Long], Double) => Boolean):
  // Each result pairs the smaller-id record with the larger-id one, both carrying their token
  // arrays.
  RDD[((Long, Array[Long]), (Long, Array[Long]))] = {

    val parallelism = records.context.defaultParallelism

    // Indexes each record under its first prefixLength tokens and keeps the position i, so later
    // steps look only at tokens after the grouping one; the merge walk relies on token arrays
    // sorted ascending.
    val invertedIndex = records.flatMap(r => (0 until prefixLength(r._2.length, threshold))
      .map(i => (r._2(i), (r, i))))
      .partitionBy(new MurmurHashPartitioner(parallelism))
      .groupByKey()
      .filter(_._2.size > 1)

    // BalancingPartitioner receives every group's pair-count estimate collected to the driver;
    // invertedIndex is not cached here, so it is computed once for that collect and again for the
    // flatMap.
    invertedIndex
      .partitionBy(new BalancingPartitioner(parallelism, invertedIndex.map(ii => (ii._1, BalancingFunctions.nCombinationsEstimation(ii._2.map(_._1._1)))).collect()))
      .flatMap{ rs =>

        // Candidates within a group are processed as a parallel collection; the result is turned
        // back into a sequential collection for flatMap.
        val parRS = rs._2.par
        val parts = if (splitID >= 0) parRS.partition(x => x._1._1 <= splitID) else (parRS, parRS)

        val nCombinations =
          if (splitID >= 0) parts._1.size.toLong * parts._2.size
          else (parts._1.size * (parts._1.size - 1).toLong) / 2

        if (nCombinations > methodSwitch) { // inverted index. efficient in case of large number of candidates but many operations

        // For right-side records, indexes the tokens from just after the grouping position up to
        // index prefixLength (the slice end is exclusive), each mapped to the whole record.
        val tokenMap = sortedGroupBy(parts._2.flatMap(r => r._1._2.slice(r._2 + 1, prefixLength(r._1._2.length, threshold) + 1).map(t2 => (t2,  r._1))).toList.sortBy(_._1), List()).toMap

          parts._1.flatMap { r =>
            // Uses the same slice for r; matches with a larger id that pass the length filter are
            // gathered once per shared token and sorted by id, so onlyOneFilter sees repeats side
            // by side.
            val s = r._1._2.slice(r._2 + 1, prefixLength(r._1._2.length, threshold) + 1).flatMap{ token =>
              tokenMap.getOrElse(token, Nil)
                .filter(x => x._1 > r._1._1 && lengthThreshold(r._1._2.length, x._2.length, threshold))
            }.sortBy(_._1)

            // Keeps records met through exactly one later token, which verify(candidate tokens, r
            // tokens) then checks; the sentinel id -1L is dropped.
            onlyOneFilter((-1L, Array.emptyLongArray), alreadyFound = true, s.toList, List())
              .filter(c => verify(c._2, r._1._2, threshold))
              .map((r._1, _))

          }.seq
        } else {
          parts._1.flatMap { r =>
            parts._2.filter { s =>
              r._1._1 < s._1._1 && lengthThreshold(r._1._2.length, s._1._2.length, threshold)
            }.filter{ s =>
              // The walk's last index is prefixLength capped at the final array index, matching
              // the slice end in the map branch; 4 tokens with prefixLength 5 give 3.
              val length1 = math.min(prefixLength(r._1._2.length, threshold), r._1._2.length - 1)
              val length2 = math.min(prefixLength(s._1._2.length, threshold), s._1._2.length - 1)
              // walks both prefixes from their end; true if exactly one token is shared
              def onlyOneCommon(i1: Int, i2: Int, commons: Int): Boolean = {
                // Ends once an index would reach its record's grouping position, so only tokens
                // after it count; a pair whose only shared prefix token is the grouping one finds
                // zero commons and is dropped.
                if (commons > 1) false
                else if (i1 > length1 - r._2 - 1 || i2 > length2 - s._2 - 1) commons == 1
                else (r._1._2(length1 - i1), s._1._2(length2 - i2)) match {
                  case (x, y) if x > y => onlyOneCommon(i1 + 1, i2, commons)
                  case (x, y) if x < y => onlyOneCommon(i1, i2 + 1, commons)
                  case _ => onlyOneCommon(i1 + 1, i2 + 1, commons + 1)
                }
              }
              onlyOneCommon(0, 0, 0)
            }.filter(s => verify(s._1._2, r._1._2, threshold))
              .map(s => (r._1, s._1) )
          }.seq
        }
      }

  }

  /**
   * Groups as joinAllTokensVerify does but always compares pairs directly, and the number of
   * shared tokens it requires depends on alpha.
   */
  def joinAllTokensVerifyBalancing(
                                    records: RDD[(Long, Array[Long])],
                                    threshold: Double,
                                    splitID: Long = -1,
                                    methodSwitch: Long = 100000000000L)
                                  (verify: (Array[Long], Array[Long], Double) => Boolean):
  RDD[((Long, Array[Long]), (Long, Array[Long]))] = {

    val sc = records.context
    val parallelism = sc.defaultParallelism

    // Attaches each group's pair-count estimate, so the partitioner input and the flatMap read the
    // same cached data.
    val invertedIndex = records.flatMap(r => (0 until prefixLength(r._2.length, threshold))
      .map(i => (r._2(i), (r, i))))
      .partitionBy(new MurmurHashPartitioner(parallelism))
      .groupByKey()
      .filter(_._2.size > 1)
      .map(ii => (ii._1, (BalancingFunctions.nCombinationsEstimation(ii._2.map(_._1._1)), ii._2)))

    // Without caching, the collect for the partitioner and the flatMap would each recompute the
    // groupByKey shuffle.
    invertedIndex.cache()

    invertedIndex
      .partitionBy(new BalancingPartitioner(parallelism, invertedIndex.map(ii => (ii._1, ii._2._1)).collect()))
      .flatMap{ rs =>

        val parts = if (splitID >= 0) rs._2._2.partition(x => x._1._1 <= splitID) else (rs._2._2, rs._2._2)

        parts._1.flatMap { r =>
          parts._2.filter { s =>
            r._1._1 < s._1._1 && lengthThreshold(r._1._2.length, s._1._2.length, threshold)
          }.filter{ s =>
            val commonPrefix = 2
            // alpha - 1 capped at 1: alpha 1 gives 0 and any alpha of 2 or more gives 1; alpha of
            // 0 or less makes it negative, and the first check then rejects every pair.
            val reqCommons = math.min(alpha(r._1._2.length, s._1._2.length, threshold) - 1, commonPrefix - 1)
            val alphaValue = alpha(r._1._2.length, s._1._2.length, threshold)
            // The last index walked is the length minus alpha plus reqCommons, capped at the final
            // index; 10 tokens with alpha 3 give min(8, 9) = 8.
            val length1 = math.min(r._1._2.length - alphaValue + reqCommons, r._1._2.length - 1)
            val length2 = math.min(s._1._2.length - alphaValue + reqCommons, s._1._2.length - 1)
            // walks both token arrays from the given end; true if exactly reqCommons tokens are shared
            def onlyOneCommon(i1: Int, i2: Int, commons: Int): Boolean = {
              // The count must equal reqCommons exactly, so with reqCommons 0 any shared token
              // after the grouping position rejects the pair.
              if (commons > reqCommons) false
              else if (i1 > length1 - r._2 - 1 || i2 > length2 - s._2 - 1) commons == reqCommons
              else (r._1._2(length1 - i1), s._1._2(length2 - i2)) match {
                case (x, y) if x > y => onlyOneCommon(i1 + 1, i2, commons)
                case (x, y) if x < y => onlyOneCommon(i1, i2 + 1, commons)
                case _ => onlyOneCommon(i1 + 1, i2 + 1, commons + 1)
              }
            }
            onlyOneCommon(0, 0, 0)
          }.filter(s => verify(s._1._2, r._1._2, threshold))
            .map(s => (r._1, s._1) )
        }
      }
  }


  /**
   * Streams R records against S prefix data broadcast whole to every executor, so both broadcasts
   * must fit in executor memory, and S ids are used directly as array indexes.
   */
  def rddBroadcastRecordsJoinVerify(
                                     rRows: RDD[(Long, Array[Long])],
                                     sRows: RDD[(Long, Array[Long])],
                                     threshold: Double)
  : RDD[((Long, Array[Long]), (Long, Array[Long]))] = {

    // Each S record contributes its tokens at indexes 0 through prefixLength, each tagged with its
    // id.
    val sPrefix = sRows.flatMap{s =>
      s._2.slice(0, prefixLength(s._2.length, threshold) + 1).map(x => (x, s._1))
    }

    // The largest S id sizes the per-partition counters; max runs a Spark job and fails on an
    // empty sPrefix.
    val maxID = sPrefix.map(_._2).max
    // Token to ids of S records holding it in their prefix, collected to the driver and then
    // broadcast.
    val broadcastS = sPrefix.context.broadcast(sPrefix.groupByKey.collectAsMap())
    val broadcastSRows = sRows.context.broadcast(sRows.collectAsMap())

    rRows.mapPartitions { partition: Iterator[(Long, Array[Long])] =>

      // One counter per id from 0 to maxID, created once per partition and reused for every r, so
      // ids must be non-negative and fit in Int.
      val overlap = Array.fill(maxID.toInt + 1){0}
      // Lists the distinct ids touched for the current r, filled up to numS, so resetting touches
      // only those slots rather than the whole array.
      val sIndexes = Array.fill(maxID.toInt){0}

      partition.flatMap { r =>
        var numS = 0
        val rLength = r._2.length
        val rPrefixTokens = r._2.slice(0, prefixLength(rLength, threshold) + 1)
        for (tPos <- rPrefixTokens.indices) {
          val token = rPrefixTokens(tPos)

          if (broadcastS.value.isDefinedAt(token)) {
            broadcastS.value(token).filter { s =>
              // Only S ids above r's id that pass the length filter are counted.
              r._1 < s && lengthThreshold(rLength, broadcastSRows.value(s).length, threshold)
            }.foreach { s =>
              val sIndex = s.toInt
              val overlapOld = overlap(sIndex)
              overlap.update(sIndex, overlapOld + 1)
              // The first hit on an id records it in sIndexes; later hits only raise its counter.
              if (overlapOld == 0) {
                sIndexes.update(numS, sIndex)
                numS += 1
              }
            }
          }
        }

        // Reading each touched count and zeroing its counter leaves overlap clear for the next r;
        // Range.map is strict, so the reset finishes before the next record is read.
        Range(0, numS).map { i =>
          val out = (overlap(sIndexes(i)), sIndexes(i).toLong)
          overlap.update(sIndexes(i), 0)
          out
        }.filter(_._2>0)
          .map(s => (s._1, s._2, broadcastSRows.value(s._2)))
          .map(s => ((r._1, r._2),(s._2, s._3)))
      }
    }

  }

  /**
   * Like join, but groups are spread by BalancingPartitioner and pairs are checked with verify on
   * arrays looked up by id in recordsMap; Map.apply throws if an id is missing.
   */
  def joinBroadcastVerify(
                           records: RDD[(Long, Int, Array[(Long, Array[Long])])],
                           threshold: Double,
                           splitID: Long = -1,
                           methodSwitch: Long = 100000000000L)
                         (recordsMap: Broadcast[Map[Long, Array[Long]]], verify: (Array[Long], Array[Long], Double) => Boolean)
  : RDD[(Long, Long)] = {

    val parallelism = records.context.defaultParallelism
    val invertedIndex = records.flatMap(r => r._3.map(t => (t._1, (t._2, r._1, r._2)))).partitionBy(new HashPartitioner(parallelism)).groupByKey().filter(_._2.size > 1)
      // The estimates come from each group's record ids; invertedIndex is not cached, so it is
      // computed for this collect and again for the flatMap.
      invertedIndex
      .partitionBy(new BalancingPartitioner(parallelism, invertedIndex.map(ii => (ii._1, BalancingFunctions.nCombinationsEstimation(ii._2.map(_._2)))).collect()))
      .flatMap{rs =>
        val parts = if (splitID >= 0) rs._2.partition(x => x._2 <= splitID)
        else (rs._2, rs._2)

        val nCombinations =
          if (splitID >= 0) parts._1.size.toLong * parts._2.size
          else (parts._1.size * (parts._1.size - 1).toLong) / 2

        if (nCombinations > methodSwitch) { // inverted index. efficient in case of large number of candidates but many operations
        val tokenMap = sortedGroupBy(parts._2.flatMap(r => r._1.map(t2 => (t2,  (r._2, r._3)))).toList.sortBy(_._1), List()).toMap

          parts._1.flatMap { r =>
            val s = r._1.flatMap{token =>
              tokenMap.getOrElse(token, Nil).filter{x =>
                x._1 > r._2 && lengthThreshold(r._3, x._2, threshold)}.map(_._1)
            }.sorted
            // verify runs only on pairs left after the exactly-one-signature filter.
            onlyOneFilter(-1, alreadyFound = true, s.toList, List()).map((r._2, _))
              .filter(c => verify(recordsMap.value(c._1),recordsMap.value(c._2), threshold))

          }
        } else {
          parts._1.flatMap { r =>
            parts._2.filter { s =>
              (r._2 < s._2 //apotoimisi diplotIpwn apo self join
                && lengthThreshold(r._3, s._3, threshold)
                )
            }.filter{ s =>
              val length1 = r._1.length
              val length2 = s._1.length
              // walks both signature arrays from the end; true if exactly one signature is shared
              def onlyOneCommon(i1: Int, i2: Int, commons: Int): Boolean = {
                if (commons > 1) false
                else if (i1 > length1 || i2 > length2) commons == 1
                else (r._1(length1 - i1), s._1(length2 - i2)) match {
                  case (x, y) if x > y => onlyOneCommon(i1 + 1, i2, commons)
                  case (x, y) if x < y => onlyOneCommon(i1, i2 + 1, commons)
                  case _ => onlyOneCommon(i1 + 1, i2 + 1, commons + 1)
                }
              }
              onlyOneCommon(1, 1, 0)
            }.map(s => (r._2, s._2) )
              .filter(c => verify(recordsMap.value(c._1), recordsMap.value(c._2), threshold))
          }
        }
      }
  }

  /**
   * Groups whose estimated pair count is below a derived threshold are handled as in
   * joinBroadcastVerify; larger groups are handled one at a time from the driver, each spread over
   * the cluster by left-side record.
   */
  def joinBroadcastVerifyBalancing(
                                    records: RDD[(Long, Int, Array[(Long, Array[Long])])],
                                    threshold: Double,
                                    splitID: Long = -1,
                                    methodSwitch: Long = 100000000000L)
                                  (recordsMap: Broadcast[Map[Long, Array[Long]]], verify: (Array[Long], Array[Long], Double) => Boolean)
  : RDD[(Long, Long)] = {

    val sc = records.context
    val parallelism = sc.defaultParallelism
    val invertedIndex = records.flatMap(r => r._3.map(t => (t._1, (t._2, r._1, r._2)))).partitionBy(new HashPartitioner(parallelism)).groupByKey().filter(_._2.size > 1).map(ii => (ii._1, (BalancingFunctions.nCombinationsEstimation(ii._2.map(_._2)), ii._2)))
    // Cached because it is read three times: the threshold collect, the small-group filter and the
    // large-group collect.
    invertedIndex.cache()
    val combinationThreshold = BalancingFunctions.getPartitionThreshold(BalancingFunctions.distributionFunction(invertedIndex.map(ii => (ii._1, ii._2._1)).collect(), parallelism))
    // Strict less-than here and >= at the driver loop make the two sets complementary, so each
    // group is handled exactly once.
    val smallInvertedIndex = invertedIndex.filter(ii => ii._2._1 < combinationThreshold)
    // A var, because each large group's result is unioned onto it.
    var out: RDD[(Long, Long)] = smallInvertedIndex
      .partitionBy(new BalancingPartitioner(parallelism, smallInvertedIndex.map(ii => (ii._1, ii._2._1)).collect()))
      .flatMap { rs =>
        val parts = if (splitID >= 0) rs._2._2.partition(x => x._2 <= splitID)
        else (rs._2._2, rs._2._2)

        val nCombinations =
          if (splitID >= 0) parts._1.size.toLong * parts._2.size
          else (parts._1.size * (parts._1.size - 1).toLong) / 2

        if (nCombinations > methodSwitch) { // inverted index. efficient in case of large number of candidates but many operations
        val tokenMap = sortedGroupBy(parts._2.flatMap(r => r._1.map(t2 => (t2, (r._2, r._3)))).toList.sortBy(_._1), List()).toMap

          parts._1.flatMap { r =>
            val s = r._1.flatMap(token => tokenMap.getOrElse(token, Nil).filter(x => x._1 > r._2 && lengthThreshold(r._3, x._2, threshold)).map(_._1)).sorted
            onlyOneFilter(-1, alreadyFound = true, s.toList, List()).map((r._2, _))
              .filter(c => verify(recordsMap.value(c._1), recordsMap.value(c._2), threshold))

          }
        } else {
          parts._1.flatMap { r =>
            parts._2.filter { s =>
              (r._2 < s._2 //apotoimisi diplotIpwn apo self join
                && lengthThreshold(r._3, s._3, threshold)
                )
            }.filter { s =>
              val length1 = r._1.length
              val length2 = s._1.length
              // walks both signature arrays from the end; true if exactly one signature is shared
              def onlyOneCommon(i1: Int, i2: Int, commons: Int): Boolean = {
                if (commons > 1) false
                else if (i1 > length1 || i2 > length2) commons == 1
                else (r._1(length1 - i1), s._1(length2 - i2)) match {
                  case (x, y) if x > y => onlyOneCommon(i1 + 1, i2, commons)
                  case (x, y) if x < y => onlyOneCommon(i1, i2 + 1, commons)
                  case _ => onlyOneCommon(i1 + 1, i2 + 1, commons + 1)
                }
              }
              onlyOneCommon(1, 1, 0)
            }.map(s => (r._2, s._2))
              .filter(c => verify(recordsMap.value(c._1), recordsMap.value(c._2), threshold))
          }
        }
      }

    // Large groups are collected to the driver, so together they must fit in driver memory; each
    // iteration broadcasts one map and builds one RDD.
    invertedIndex.filter(ii => ii._2._1 >= combinationThreshold).collect().foreach{rs =>
      val parts = if (splitID >= 0) rs._2._2.partition(x => x._2 <= splitID)
      else (rs._2._2, rs._2._2)

      // Broadcasts this group's right-side signature map to the executors.
      val sPrefixMap = sc.broadcast(sortedGroupBy(parts._2.flatMap(r => r._1.map(t2 => (t2, (r._2, r._3)))).toList.sortBy(_._1), List()).toMap)

      // Left-side records become (id, (signatures, token count)) and are balanced using their
      // signature count as the weight.
      val tempRDD: RDD[(Long,Long)] = sc.parallelize(parts._1.map(r => (r._2, (r._1, r._3))).toSeq, parallelism)
        .partitionBy(new BalancingPartitioner(parallelism, parts._1.map(r => (r._2, r._1.length.toLong)).toArray))
        .flatMap { r =>
          val s = r._2._1.flatMap(t => sPrefixMap.value.getOrElse(t, Nil).filter(x => x._1 > r._1 && lengthThreshold(r._2._2, x._2, threshold)).map(_._1)).sorted
          onlyOneFilter(-1, alreadyFound = true, s.toList, List()).map((r._1, _))
            .filter(c => verify(recordsMap.value(c._1), recordsMap.value(c._2), threshold))
        }

      // The union only lengthens the lineage; nothing runs until out is consumed.
      out = tempRDD.union(out)
    }

    out
  }

  /**
   * ((7, [3,5,9]), 2) becomes (7, (3, 2)).
   */
  def reduceRecord(record: ((Long, Array[Long]), Int)): (Long, (Int, Int)) =
    (record._1._1, (record._1._2.length, record._2))

  /** keeps the entries of a list sorted by key whose key occurs exactly once; the result is in reverse order */
  def onlyOneFilter[A, T](currentValue: (A, T), alreadyFound: Boolean, remainList: List[(A, T)], added: List[(A, T)]): List[(A, T)] = {
    // Keys [1,1,2,3,3,4] started with (-1, _) and alreadyFound = true give [(4,_),(2,_)]; input
    // must be sorted so equal keys are adjacent, and a first key equal to the start key is dropped
    // even if it occurs once.
    if (remainList.isEmpty) if (alreadyFound) added
    else currentValue :: added
    else if (currentValue._1 == remainList.head._1) onlyOneFilter(currentValue, alreadyFound = true, remainList.tail, added)
    else if (alreadyFound) onlyOneFilter(remainList.head, alreadyFound = false, remainList.tail, added)
    else onlyOneFilter(remainList.head, alreadyFound, remainList.tail, currentValue :: added)
  }

  /** keeps the values of a sorted list that occur exactly once; the result is in reverse order */
  def onlyOneFilter(currentValue: Long, alreadyFound: Boolean, remainList: List[Long], added: List[Long]): List[Long] = {
    // [5,5,6,8] started with -1 and alreadyFound = true gives [8,6]; an empty list gives an empty
    // result.
    if (remainList.isEmpty) if (alreadyFound) added
    else currentValue :: added
    else if (currentValue == remainList.head) onlyOneFilter(currentValue, alreadyFound = true, remainList.tail, added)
    else if (alreadyFound) onlyOneFilter(remainList.head, alreadyFound = false, remainList.tail, added)
    else onlyOneFilter(remainList.head, alreadyFound, remainList.tail, currentValue :: added)
  }

  /** groups a list sorted by key into (key, values) entries */
  def sortedGroupBy[T](input: List[(Long, T)], partialOutput: List[(Long, List[T])]): List[(Long, List[T])] = {
    // Results come out in reverse key order, with values in reverse input order:
    // [(1,a),(1,b),(2,c)] gives [(2,[c]),(1,[b,a])]; unsorted input yields repeated keys, and
    // toMap keeps only the last.
    if (input.isEmpty) partialOutput
    else {
      // lazy, so head is never taken on the empty first-step output, since the nonEmpty test
      // short-circuits first.
      lazy val last = partialOutput.head
      lazy val current = input.head
      if (partialOutput.nonEmpty && current._1 == last._1) sortedGroupBy(input.tail, (current._1, current._2 :: last._2) :: partialOutput.tail)
      else sortedGroupBy(input.tail, (current._1, List(current._2)) :: partialOutput)
    }
  }
}
