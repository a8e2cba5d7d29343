package ObveTo

import DataPreparation.PrefixFilterFunctions._
import DataPreparation.{PrefixData, PrefixFilterFunctions}
import Partitioners.{BalancingPartitioner, MurmurHashPartitioner}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.DataFrame
import utils.BalancingFunctions.nCombinationsEstimation

object PPJoinTest {

  /**
   * The tokens left after each position must be able to supply at least alpha matches.
   */
  def simplePositionFilter(rLength: Int, rPos: Int, sLength: Int, sPos: Int, threshold: Double): Boolean = {
    math.min(rLength - rPos, sLength - sPos) >= alpha(rLength, sLength, threshold)
  }

  def pairsFilterRDDJoin(rPrefix: RDD[(Long, PrefixData)], sPrefix: RDD[(Long, PrefixData)],
                         threshold: Double): RDD[(Long, Long, Int)] = {

    // maxID sizes the per-partition arrays. An empty S makes max() throw.
    val maxID = sPrefix.map(_._2.rowID).max()

    val qual = rPrefix.join(sPrefix)
      .filter {
        // Keeping only r.rowID < s.rowID emits each unordered pair once in a self-join.
        // lengthThreshold prunes by length before grouping.
        case (token, (r, s)) => r.rowID < s.rowID && lengthThreshold(r.length, s.length, threshold)
      }
      .map { case (token, (r, s)) => (r.rowID, (r, s)) }
      .groupByKey()

    qual.mapPartitions(partitions => {
      // This array is allocated once per partition and reused for every R record, indexed directly
      // by S rowID. So every S rowID must lie in 0..maxID and fit in an Int. The Range loop below
      // clears the touched slots after each record so the next record starts from zero.
      val overlap = Array.fill[Int](maxID.toInt + 1)( 0 )
      val sIndexes = Array.fill[Int](maxID.toInt)( 0 )

      partitions.flatMap { case (rID, sIter) =>
        var numS: Int = 0
        
        // Matches are taken in prefix-position order, so the remaining-token bound only shrinks.
        // Once a candidate falls below alpha it is zeroed.
        sIter.toList.sortBy { case sData => sData._1.position }
          .foreach { case sData =>
            // At most this many tokens can still match, the current one included. For example, r
            // length 10 at position 3 and s length 8 at position 2 give 1 + min(7, 6) = 7.
            val upperBound = 1 + math.min(sData._1.length - sData._1.position, sData._2.length - sData._2.position)
            val sIndex = sData._2.rowID.toInt

            val overlapOld = overlap(sIndex)

            // If the overlap so far plus the best case still cannot reach alpha, the candidate is
            // dropped by zeroing its count.
            if (overlapOld + upperBound >= alpha(sData._1.length, sData._2.length, threshold)) {
              overlap(sIndex) = overlapOld + 1
              if (overlapOld == 0) {
                // Only the first hit on an S record is logged here. The cleanup loop then visits
                // just the touched slots instead of scanning the whole overlap array.
                sIndexes(numS) = sIndex
                numS += 1
              }
            } else overlap(sData._2.rowID.toInt) = 0
          }

        Range(0, numS).map { case i =>
          val out = (overlap(sIndexes(i)), sIndexes(i).toLong)
          // Slots are reset while results are read, which keeps the shared array clean for the
          // next R record.
          overlap(sIndexes(i)) = 0
          out
        }
          .filter(_._1 > 0)
          .map { case (over, sID) =>
             (rID, sID, over)
          }
      }
    })
  }

  def pairsFilterRDDBroadcastOrd(rPrefix: RDD[PrefixData], sPrefix: RDD[PrefixData],
                                 threshold: Double): RDD[(Long, Long, Int)] = {

    val maxID = sPrefix.map(_.rowID).max()

    // The whole S prefix index is collected to the driver and shipped to every executor, so it
    // must fit in memory on both.
    val broadcastS = sPrefix.context.broadcast(sPrefix
      .map(s => (s.tokenID, s))
      .groupByKey()
      .collectAsMap())

    rPrefix.map(r => (r.rowID, r)).groupByKey().mapPartitions(partitions => {
      val overlap = Array.fill[Int](maxID.toInt + 1)( 0 )
      val sIndexes = Array.fill[Int](maxID.toInt)( 0 )

      partitions.flatMap { case (rID, rIter) =>
        var numS: Int = 0

        rIter.toList.sortBy { case rData => rData.position }
          .foreach { case rData =>
            // R tokens with no S entry are skipped. Calling apply on a missing key would throw.
            if (broadcastS.value.isDefinedAt(rData.tokenID))
              broadcastS.value(rData.tokenID)
              // Filtrado por id (para no calcular duplicados)
              .filter { sData => rData.rowID < sData.rowID }
              .foreach { case sData =>
                val upperBound = 1 + math.min(rData.length - rData.position, sData.length - sData.position)
                val sIndex = sData.rowID.toInt

                val overlapOld = overlap(sIndex)

                if (overlapOld + upperBound >= alpha(rData.length, sData.length, threshold)) {
                  overlap(sIndex) = overlapOld + 1
                  if (overlapOld == 0) {
                    sIndexes(numS) = sIndex
                    numS += 1
                  }
                } else overlap(sData.rowID.toInt) = 0
              }
          }

        Range(0, numS).map { case i =>
          val out = (overlap(sIndexes(i)), sIndexes(i).toLong)
          overlap(sIndexes(i)) = 0
          out
        }
          .filter(_._1 > 0)
          .map { case (over, sID) =>
            (rID, sID, over)
          }
      }
    })
  }

  def rddBroadcastJoinOld(rPrefix: RDD[PrefixData], sPrefix: RDD[PrefixData],
                          threshold: Double): RDD[(Long, Long, Int)] = {

    val maxID = sPrefix.map(_.rowID).max()

    val broadcastS = sPrefix.context.broadcast(sPrefix
      .map(p => (p.tokenID, p))
      .groupByKey()
      .collectAsMap())

    rPrefix.map(r => (r.rowID, r)).groupByKey().mapPartitions(partitions => {
      val overlap = Array.fill[Int](maxID.toInt + 1)( 0 )
      val sIndexes = Array.fill[Int](maxID.toInt)( 0 )

      partitions.flatMap { case (rID, rIter) =>
        var numS: Int = 0

        rIter.toList.sortBy(_.position)
          .foreach { case rData =>
            if (broadcastS.value.isDefinedAt(rData.tokenID))
              broadcastS.value(rData.tokenID)
              // Filtrado por id (para no calcular duplicados)
              .filter { sData => rData.rowID < sData.rowID }
              .foreach { case sData =>
                // The 1 + counts the current token as a possible match. With r length 10 at
                // position 3 and s length 8 at position 2 this gives 7.
                val upperBound = 1 + math.min(rData.length - rData.position, sData.length - sData.position)
                val sIndex = sData.rowID.toInt

                val overlapOld = overlap(sIndex)

                // The else branch resets only candidates already counted. Untouched slots stay at
                // zero and are never logged in sIndexes.
                if (overlapOld + upperBound >= alpha(rData.length, sData.length, threshold)) {
                  overlap(sIndex) = overlapOld + 1
                  if (overlapOld == 0) {
                    sIndexes(numS) = sIndex
                    numS += 1
                  }
                } else if (overlapOld > 0) overlap(sData.rowID.toInt) = 0
              }
          }

        Range(0, numS).map { case i =>
          val out = (overlap(sIndexes(i)), sIndexes(i).toLong)
          overlap(sIndexes(i)) = 0
          out
        }
          .filter(_._1 > 0)
          .map { case (over, sID) =>
            (rID, sID, over)
          }
      }
    })
  }

  def rddBroadcastJoin(rRows: RDD[(Long, Array[Long])], sPrefix: RDD[PrefixData],
                       threshold: Double): RDD[(Long, Long, Int)] = {

    val maxID = sPrefix.map(p => p.rowID).max()

    val broadcastS = sPrefix.context.broadcast(sPrefix
      .map(p => (p.tokenID, p))
      .groupByKey()
      .collectAsMap())

    rRows.mapPartitions(partition => {
      val overlap = Array.fill[Int](maxID.toInt + 1)( 0 )
      val sIndexes = Array.fill[Int](maxID.toInt)( 0 )

      partition.flatMap { case (rId, rTokens) =>
        var numS: Int = 0

        val rLength = rTokens.length
        // The R prefix is cut from the full token array here, so tPos is the token's position in
        // R.
        val rPrefixTokens = rTokens.slice(0, prefixLength(rLength, threshold))

        rPrefixTokens.indices.foreach{ case tPos =>
          val token = rPrefixTokens(tPos)
          if (broadcastS.value.isDefinedAt(token))
            broadcastS.value(token)
              // Filtrado por id(para no calcular duplicados) y longitud
              .filter { sData => rId < sData.rowID &&
                lengthThreshold(rLength, sData.length, threshold) }
              .foreach { sData =>
                // Here the R position is tPos within its own prefix, while the S position is read
                // from the broadcast prefix data.
                val upperBound = 1 + math.min(rLength - tPos, sData.length - sData.position)
                val sIndex = sData.rowID.toInt

                val overlapOld = overlap(sIndex)

                if (overlapOld + upperBound >= alpha(rLength, sData.length, threshold)) {
                  overlap(sIndex) = overlapOld + 1
                  if (overlapOld == 0) {
                    sIndexes(numS) = sIndex
                    numS += 1
                  }
                } else if (overlapOld > 0) overlap(sData.rowID.toInt) = 0
              }
        }

        Range(0, numS).map { case i =>
          val out = (overlap(sIndexes(i)), sIndexes(i).toLong)
          overlap(sIndexes(i)) = 0
          out
        }
          .filter(_._1 > 0)
          .map { case (over, sID) =>
            (rId, sID, over)
          }
      }
    })
  }

  def rddBroadcastJoinVerify(rRows: RDD[(Long, Array[Long])], sRows: RDD[(Long, Array[Long])], sPrefix: RDD[PrefixData],
                       threshold: Double): RDD[((Long, Array[Long]), (Long, Array[Long]))] = {

    val maxID = sPrefix.map(p => p.rowID).max()

    val broadcastS = sPrefix.context.broadcast(sPrefix
      .map(p => (p.tokenID, p))
      .groupByKey()
      .collectAsMap())

    // Full S rows are broadcast as well, and every sID that passes must be a key there, since the
    // lookup below uses apply.
    val broadcastSRows = sRows.context.broadcast(sRows.collectAsMap())

    rRows.mapPartitions(partition => {
      val overlap = Array.fill[Int](maxID.toInt + 1)( 0 )
      val sIndexes = Array.fill[Int](maxID.toInt)( 0 )

      partition.flatMap { case (rId, rTokens) =>
        var numS: Int = 0

        val rLength = rTokens.length
        val rPrefixTokens = rTokens.slice(0, prefixLength(rLength, threshold))

        rPrefixTokens.indices.foreach{ case tPos =>
          val token = rPrefixTokens(tPos)
          if (broadcastS.value.isDefinedAt(token))
            broadcastS.value(token)
              // Filtrado por id(para no calcular duplicados) y longitud
              .filter { sData => rId < sData.rowID &&
                lengthThreshold(rLength, sData.length, threshold) }
              .foreach { sData =>
                val upperBound = 1 + math.min(rLength - tPos, sData.length - sData.position)
                val sIndex = sData.rowID.toInt

                val overlapOld = overlap(sIndex)

                if (overlapOld + upperBound >= alpha(rLength, sData.length, threshold)) {
                  overlap(sIndex) = overlapOld + 1
                  if (overlapOld == 0) {
                    sIndexes(numS) = sIndex
                    numS += 1
                  }
                } else if (overlapOld > 0) overlap(sData.rowID.toInt) = 0
              }
        }

        Range(0, numS).map { case i =>
          val out = (overlap(sIndexes(i)), sIndexes(i).toLong)
          overlap(sIndexes(i)) = 0
          out
        }
          .filter(_._1 > 0)
          .map { case (over, sID) =>
            (over, sID, broadcastSRows.value(sID))
          }
          .filter { case (over, sID, sTokens) =>
            // Candidates that survive the prefix count are checked against the full token arrays
            // of both records.
            verifyRDD(rTokens, sTokens, over, threshold)}
          .map { case (_, sID, sTokens) => ((rId, rTokens), (sID, sTokens)) }
      }
    })
  }

  /**
   * Performs similarity join obtaining the pairs of similar records.
   * The input is the Array format.
   *
   * @param records an RDD of (Long, Array[Long])
   * @param splitID a value indicating to split the data by a determined ID. The split data is partitioned
   *                into two groups, R & S sets, where R does not contains any record with ID greater than this value.
   *                & a negative value avoid to split the data.
   * @param threshold a similarity threshold
   * @return an RDD of ((rId, rTokens), (sId, sTokens)) with the pairs of records that pass the verification
   */
  def rddJoinVerify(records: RDD[(Long, Array[Long])], splitID: Long,
                    threshold: Double): RDD[((Long, Array[Long]), (Long, Array[Long]))] = {

    // A pair that shares several prefix tokens is produced once per shared-token group. The final
    // groupByKey on (rId, sId) keeps only the head copy.
    records.flatMap { case x =>
      val prefixSize = prefixLength(x._2.length, threshold)

      // Emit a (token, record) pair for each token in the prefix of x
      x._2
        .slice(0, prefixSize)
        .map(t => (t, x))

    }.groupByKey()  //  Group by token, into (token, list_records)
      .flatMap[((Long, Long), (Array[Long], Array[Long]))]{ case (_, it) =>

      // Split data into R and S sets
      val (r, s) = if (splitID >= 0) it.partition { case x => x._1 <= splitID }
      else (it, it)

      // join phase, verifying each pair only once
      r.flatMap { case x =>
        // When splitID is negative, r and s are the same group, and the id order keeps one copy of
        // each pair and excludes self-pairs.
        s.filter { case y =>
          x._1 < y._1 &&
          lengthThreshold(x._2.length, y._2.length, threshold)}

          .map { case y =>
            val rLength = x._2.length
            val sLength = y._2.length

            val rPrefixMax = prefixLength(rLength, threshold)
            val sPrefixMax = prefixLength(sLength, threshold)

            val alpha = PrefixFilterFunctions.alpha(rLength, sLength, threshold)

            // This merges two token arrays and assumes both are sorted ascending. It stops once
            // either position passes its prefix, so it counts the tokens within both prefixes.
            def getCommons(rPos: Int, sPos: Int, commons: Int): Int = {
              val upperBound = 1 + math.min(rLength - rPos, sLength - sPos)
              // It returns 0 as soon as alpha is out of reach, which lets the common > 0 filter
              // discard the pair.
              if (upperBound + commons < alpha) {
                0
              }else if (  rPos >= rPrefixMax || sPos >= sPrefixMax ) {
                commons
              } else if (x._2(rPos) == y._2(sPos)) {
                getCommons(rPos + 1, sPos + 1, commons + 1)
              } else if (x._2(rPos) > y._2(sPos)) {
                getCommons(rPos, sPos + 1, commons)
              } else {
                getCommons(rPos + 1, sPos, commons)
              }
            }

            val commons = getCommons(0, 0, 0)

            (x, y, commons)
          }
      }
        // Filter the pairs with common tokens (> 0)
        .filter{case (rData, sData, common) => common > 0}
        // Filter by similarity
        .filter{case (rData, sData, common) => verifyRDD(rData._2, sData._2, common, threshold)}
        // Format ((rId, sId), (rTokens, sTokens))
        .map{case (rData, sData, _) => ((rData._1, sData._1), (rData._2, sData._2))}

    }.groupByKey().map( c => ((c._1._1, c._2.head._1), (c._1._2, c._2.head._2)))
  }

  /**
   * Performs similarity join obtaining the pairs of similar records.
   * The input is the Array format.
   *
   * @param records an RDD of (Long, Array[Long])
   * @param splitID a value indicating to split the data by a determined ID. The split data is partitioned
   *                into two groups, R & S sets, where R does not contains any record with ID greater than this value.
   *                & a negative value avoid to split the data.
   * @param threshold a similarity threshold
   * @return an RDD of ((rId, rTokens), (sId, sTokens)) with the pairs of records that pass the verification
   */
  def rddJoinVerifyBalanced(records: RDD[(Long, Array[Long])], splitID: Long,
                    threshold: Double): RDD[((Long, Array[Long]), (Long, Array[Long]))] = {

    val sc = records.context
    val parallelism = sc.defaultParallelism

    val invertedIndex = records.flatMap { case r @ (_, tokens) =>
      // Each prefix token is keyed together with its record and position, and the position is
      // dropped by the map below.
      Range(0, prefixLength(tokens.length, threshold)).map(index => (tokens(index), (r, index)) )
    }.partitionBy(new MurmurHashPartitioner(parallelism))
      .groupByKey().filter(_._2.size > 1)
      .map(ii => (ii._1, (nCombinationsEstimation(ii._2.map(_._1._1)), ii._2.map(_._1))))

    // Groups with a single record cannot form a pair and were removed. nCombinationsEstimation of
    // each group's ids is the weight that BalancingPartitioner receives per token, and it is
    // collected to the driver.
    invertedIndex.partitionBy(new BalancingPartitioner(parallelism, invertedIndex.map(x => (x._1, x._2._1)).collect()))
      .flatMap { case (token, (_, it)) =>

          // Split data into R and S sets
          val (r, s) = if (splitID >= 0) it.partition { case x => x._1 <= splitID }
          else (it, it)

          // join phase, verifying each pair only once
          r.flatMap { case x =>
            s.filter { case y =>
              x._1 < y._1 &&
                lengthThreshold(x._2.length, y._2.length, threshold)
            }
              .map { case y =>
                val rLength = x._2.length
                val sLength = y._2.length

                val rPrefixMax = prefixLength(rLength, threshold)
                val sPrefixMax = prefixLength(sLength, threshold)

                val alpha = PrefixFilterFunctions.alpha(rLength, sLength, threshold)

                def getCommons(rPos: Int, sPos: Int, commons: Int): Int = {
                  val upperBound = 1 + math.min(rLength - rPos, sLength - sPos)
                  if (upperBound + commons < alpha) {
                    0
                  }else if (  rPos >= rPrefixMax || sPos >= sPrefixMax ) {
                    commons
                  } else if (x._2(rPos) == y._2(sPos)) {
                    getCommons(rPos + 1, sPos + 1, commons + 1)
                  } else if (x._2(rPos) > y._2(sPos)) {
                    getCommons(rPos, sPos + 1, commons)
                  } else {
                    getCommons(rPos + 1, sPos, commons)
                  }
                }

                val commons = getCommons(0, 0, 0)

                (x, y, commons)
              }
          }
            // Filter the pairs with common tokens (> 0)
            .filter{case (rData, sData, common) => common > 0}
            // Filter by similarity
            .filter{case (rData, sData, common) => verifyRDD(rData._2, sData._2, common, threshold)}
            // Format ((rId, sId), (rTokens, sTokens))
            .map{case (rData, sData, _) => ((rData._1, sData._1), (rData._2, sData._2))}

      }.groupByKey().map( c => ((c._1._1, c._2.head._1), (c._1._2, c._2.head._2)))
  }

  /**
   * Performs similarity join obtaining the pairs of similar records.
   * The input is the Array format.
   *
   * @param records an RDD of (Long, Array[Long])
   * @param splitID a value indicating to split the data by a determined ID. The split data is partitioned
   *                into two groups, R & S sets, where R does not contains any record with ID greater than this value.
   *                & a negative value avoid to split the data.
   * @param threshold a similarity threshold
   * @return an RDD of ((rId, rTokens), (sId, sTokens)) with the pairs of records that pass the verification
   */
  def rddJoinVerifyDA(records: RDD[(Long, Array[Long])], splitID: Long,
                    threshold: Double): RDD[((Long, Array[Long]), (Long, Array[Long]))] = {

    records.flatMap { case x =>
      val prefixSize = prefixLength(x._2.length, threshold)

      // Emit a (token, record) pair for each token in the prefix of x
      x._2
        .slice(0, prefixSize)
        .map(t => (t, x))

    }.groupByKey()  //  Group by token, into (token, list_records)
      .flatMap[((Long, Array[Long]), (Long, Array[Long]))]{ case (token, it) =>

      // Split data into R and S sets
      val (r, s) = if (splitID >= 0) it.partition { case x => x._1 <= splitID }
      else (it, it)

      // join phase, verifying each pair only once
      r.flatMap { case x =>
        s.filter { case y =>
          x._1 < y._1 &&
            lengthThreshold(x._2.length, y._2.length, threshold)}

          .map { case y =>
            val rLength = x._2.length
            val sLength = y._2.length

            val rPrefixMax = prefixLength(rLength, threshold)
            val sPrefixMax = prefixLength(sLength, threshold)

            // Only the group of the last common prefix token handles the pair
            def getLastCommonToken(rPos: Int, sPos: Int): Long = {
              if (x._2(rPos) == y._2(sPos))
                x._2(rPos)
              else if (x._2(rPos) > y._2(sPos))
                getLastCommonToken(rPos - 1, sPos)
              else
                getLastCommonToken(rPos, sPos - 1)
            }
            // This walks back from the last prefix positions to the largest token both prefixes
            // share. Such a token exists because both records are in this token's group.
            val lastCommonToken = getLastCommonToken(rPrefixMax - 1, sPrefixMax - 1)
            // Only the group of that last shared token handles the pair, so no final dedup by
            // (rId, sId) is needed here.
            if (lastCommonToken == token) {
              val alpha = PrefixFilterFunctions.alpha(rLength, sLength, threshold)
              def getCommons(rPos: Int, sPos: Int, commons: Int): Int = {
                val upperBound = 1 + math.min(rLength - rPos, sLength - sPos)
                // Only tokens smaller than the group token are counted. The + 1 after the call
                // adds the group token itself.
                if (upperBound + commons < alpha) {
                  0
                }else if (  x._2(rPos) >= token ||
                  y._2(sPos) >= token ) {
                  commons
                } else if (x._2(rPos) == y._2(sPos)) {
                  getCommons(rPos + 1, sPos + 1, commons + 1)
                } else if (x._2(rPos) > y._2(sPos)) {
                  getCommons(rPos, sPos + 1, commons)
                } else {
                  getCommons(rPos + 1, sPos, commons)
                }
              }

              (x, y, getCommons(0, 0, 0) + 1)
            } else {
              (x, y, 0)
            }
          }
      }
        // Filter the pairs with common tokens (> 0)
        .filter{_._3 > 0}
        // Filter by similarity
        .filter{case (rData, sData, common) => verifyRDD(rData._2, sData._2, common, threshold)}
        // Format (rData, sData)
        .map{case (rData, sData, _) => (rData, sData)}

    }
  }

  /**
   * Performs similarity join obtaining the pairs of similar records.
   * The input is the Array format.
   *
   * @param records an RDD of (Long, Array[Long])
   * @param splitID a value indicating to split the data by a determined ID. The split data is partitioned
   *                into two groups, R & S sets, where R does not contains any record with ID greater than this value.
   *                & a negative value avoid to split the data.
   * @param threshold a similarity threshold
   * @return an RDD of ((rId, rTokens), (sId, sTokens)) with the pairs of records that pass the verification
   */
  def rddJoinVerifyDABalanced(records: RDD[(Long, Array[Long])], splitID: Long,
                      threshold: Double): RDD[((Long, Array[Long]), (Long, Array[Long]))] = {

    val sc = records.context
    val parallelism = sc.defaultParallelism

    val invertedIndex = records.flatMap { case r @ (_, tokens) =>
      Range(0, prefixLength(tokens.length, threshold)).map(index => (tokens(index), (r, index)) )
    }.partitionBy(new MurmurHashPartitioner(parallelism))
      .groupByKey().filter(_._2.size > 1)
      .map(ii => (ii._1, (nCombinationsEstimation(ii._2.map(_._1._1)), ii._2.map(_._1))))

    invertedIndex.partitionBy(new BalancingPartitioner(parallelism, invertedIndex.map(x => (x._1, x._2._1)).collect()))
      .flatMap { case (token, (_, it)) =>

        // Split data into R and S sets
        val (r, s) = if (splitID >= 0) it.partition { case x => x._1 <= splitID }
        else (it, it)

        // join phase, verifying each pair only once
        r.flatMap { case x =>
          s.filter { case y =>
            x._1 < y._1 &&
              lengthThreshold(x._2.length, y._2.length, threshold)}

            .map { case y =>
              val rLength = x._2.length
              val sLength = y._2.length

              val rPrefixMax = prefixLength(rLength, threshold)
              val sPrefixMax = prefixLength(sLength, threshold)

              // Only the group of the last common prefix token handles the pair
              def getLastCommonToken(rPos: Int, sPos: Int): Long = {
                if (x._2(rPos) == y._2(sPos))
                  x._2(rPos)
                else if (x._2(rPos) > y._2(sPos))
                  getLastCommonToken(rPos - 1, sPos)
                else
                  getLastCommonToken(rPos, sPos - 1)
              }
              // This is the same last-shared-token rule as in rddJoinVerifyDA, so each pair is
              // emitted by exactly one group.
              val lastCommonToken = getLastCommonToken(rPrefixMax - 1, sPrefixMax - 1)
              if (lastCommonToken == token) {
                val alpha = PrefixFilterFunctions.alpha(rLength, sLength, threshold)
                def getCommons(rPos: Int, sPos: Int, commons: Int): Int = {
                  val upperBound = 1 + math.min(rLength - rPos, sLength - sPos)
                  if (upperBound + commons < alpha) {
                    0
                  }else if (  x._2(rPos) >= token ||
                    y._2(sPos) >= token ) {
                    commons
                  } else if (x._2(rPos) == y._2(sPos)) {
                    getCommons(rPos + 1, sPos + 1, commons + 1)
                  } else if (x._2(rPos) > y._2(sPos)) {
                    getCommons(rPos, sPos + 1, commons)
                  } else {
                    getCommons(rPos + 1, sPos, commons)
                  }
                }

                (x, y, getCommons(0, 0, 0) + 1)
              } else {
                (x, y, 0)
              }
            }
        }
          // Filter the pairs with common tokens (> 0)
          .filter{_._3 > 0}
          // Filter by similarity
          .filter{case (rData, sData, common) => verifyRDD(rData._2, sData._2, common, threshold)}
          // Format (rData, sData)
          .map{case (rData, sData, _) => (rData, sData)}

      }
  }

  /**
   * overlap counts the common tokens within both prefixes. Verification resumes after the prefix
   * whose last token is the smaller, at the start of the other array. It only needs the overlap
   * still missing to reach alpha, so with alpha 5 and overlap 3 it needs 2.
   */
  def verifyRDD(xs: Array[Long], ys: Array[Long], overlap: Int, threshold: Double): Boolean = {
    // Counts the common tokens above both prefixes' smaller last token, requiring the overlap still
    // missing to reach alpha
    val (xPrefix, yPrefix) = (prefixLength(xs.length, threshold), prefixLength(ys.length, threshold))
    verify(xs, ys, if (xs(xPrefix-1) <= ys(yPrefix-1)) xPrefix else 0, if (ys(yPrefix-1) <= xs(xPrefix-1)) yPrefix else 0,
      alpha(xs.length, ys.length, threshold)-overlap) >= alpha(xs.length, ys.length, threshold)-overlap
  }

  /**
   * minPos gives the starting positions in xs and ys. One common token is already assumed, so
   * alpha - 1 more are required.
   */
  def verifyRDDFast(xs: Array[Long], ys: Array[Long], minPos: (Int, Int), threshold: Double): Boolean =
  // Continues from the given positions, requiring alpha - 1 more common tokens

    verify(xs, ys, minPos._1, minPos._2, alpha(xs.length, ys.length, threshold)-1) >=
      alpha(xs.length, ys.length, threshold)-1

  def verify(xs: Array[Long], ys: Array[Long], xStart: Int, yStart: Int, minOverlap: Int): Int = {

    // This is a merge over sorted arrays. It exits early when either array has fewer tokens left
    // than are still required, or when the target is met.
    def loop(x: Int, y: Int, overlap: Int): Int = {
      val reqOverlap = minOverlap - overlap
      if (reqOverlap > xs.length - x ||
          reqOverlap > ys.length - y ||
          overlap >= minOverlap) {
        overlap
      } else if (xs(x) == ys(y)) {
        loop(x + 1, y + 1, overlap + 1)
      } else if (xs(x) < ys(y)) {
        loop(x + 1, y, overlap)
      } else {
        loop(x, y + 1, overlap)
      }
    }

    loop(xStart, yStart, 0)
  }

  def pairsFilterDataFrame(rPrefix: DataFrame, sPrefix: DataFrame, threshold: Double): DataFrame = {

    val spark = rPrefix.sparkSession

    // createTempView fails if a view with this name already exists in the session, so this runs
    // once per session unless the views are dropped.
    rPrefix.createTempView("PrefixR")
    sPrefix.createTempView("PrefixS")

    // %1$s substitutes the threshold at every place it appears. PR.rID > PS.rID keeps one ordering
    // per pair, and MIN(POS) keeps the earliest shared prefix positions for each pair.
    spark.sql(
      """
        |SELECT
        | PR.rID AS rid1,
        | PS.rID As rid2,
        | MIN(PR.POS) AS min1,
        | MIN(PS.POS) AS min2
        |FROM PrefixR AS PR
        |JOIN PrefixS AS PS ON PR.tID = PS.tID
        |WHERE PR.len  >= CEIL(%1$s * PS.len)
        |AND PR.rID > PS.rID
        |AND PR.len - PR.pos  >= CEIL(PR.len * 2 * %1$s / (1+%1$s))
        |AND (PR.len  - PR.pos) >= CEIL( (PR.len + PS.len) * %1$s / (1+%1$s) )
        |AND (PS.len  - PS.pos) >= CEIL( (PR.len + PS.len) * %1$s / (1+%1$s) )
        |GROUP BY PR.rID, PS.rID
      """.stripMargin.format(threshold.toString))
  }

}
