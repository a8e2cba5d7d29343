/*
 * Runs and times four variants of a threshold-based set similarity join on Spark over records
 * keyed by Long ids. Each method builds token data with PrefixDataBuilder and gets candidate pairs
 * from a TTJoin method. It then keeps only the pairs that pass JaccardObj.verify at the same
 * threshold, and logs the count with the elapsed milliseconds. The methods share no state and can
 * be called in any order.
 */
package TestObjects

import java.util.Calendar

import DataPreparation.PrefixDataBuilder
import ObveTo.TTJoin
import ZendeVik.{JaccardObj, JaccardOrdered}
import org.apache.log4j.Logger
import org.apache.spark.rdd.RDD

object TestMLTJoin {
  def testJoin(DataSet: RDD[(Long, String)],
               tokenizerType: Int,
               threshold: Double,
               SplitID: Long = -1L,
               methodSwitch: Long = 100000000000L)
              (log: Logger) = {
    val startTime = Calendar.getInstance

    // prefix drives candidate generation, while tokens holds each record's full tokens by id for
    // the later verification joins.
    val (prefix, tokens) = PrefixDataBuilder.prepareMLTData(DataSet, tokenizerType, threshold)

    // The chain below turns each candidate (l, r) into (r, (l, tl)) and then into ((l, tl), (r,
    // tr)), where tl and tr are the tokens of l and r. Pairs whose ids are missing from tokens
    // drop out of the inner joins.
    val candidates: RDD[(Long, Long)] = TTJoin.join(records = prefix, threshold = threshold, splitID = SplitID, methodSwitch = methodSwitch)

    // attach the tokens of both records of each candidate pair
    val verified = candidates.join(tokens)
        .map(x => (x._2._1, (x._1, x._2._2)))
        .join(tokens)
        .map(x => (x._2._1, (x._1, x._2._2)))
        .filter(c => JaccardOrdered.verify(c._1._2,c._2._2,threshold))
        .filter(c => JaccardObj.verify(c._1._2,c._2._2,threshold))

    // count() is the action that runs the whole lazy pipeline, so the measured time covers
    // preparation, joining and verification.
    log.info("MLTJoin: "+verified.count()+" verified in "+(Calendar.getInstance.getTimeInMillis-startTime.getTimeInMillis)+"ms")
  }

  def testBroadcast(DataSet: RDD[(Long, String)],
                    tokenizerType: Int,
                    threshold: Double,
                    SplitID: Long = -1L,
                    methodSwitch: Long = 100000000000L)
                   (log: Logger) = {
    val startTime = Calendar.getInstance

    val (prefix, tokens) = PrefixDataBuilder.prepareMLTData(DataSet, tokenizerType, threshold)

    // collectAsMap pulls every record's tokens to the driver before broadcasting, so the whole
    // token set must fit in driver and executor memory.
    val recordsMap = tokens.context.broadcast(tokens.collectAsMap())

    val candidates: RDD[(Long, Long)] = TTJoin.joinBroadcastVerifyBalancing(
      records = prefix,
      threshold = threshold,
      splitID = SplitID,
      methodSwitch = methodSwitch)(
      recordsMap = recordsMap,
      verify = JaccardOrdered.verify)

    // Map lookup by id throws if a candidate id has no entry in the broadcast map.
    val verified = candidates
      .map(c => (recordsMap.value(c._1), recordsMap.value(c._2), (c._1, c._2)))
      .filter(c => JaccardObj.verify(c._1,c._2,threshold))

    log.info("MLTJoin Broadcast: "+verified.count()+" verified in "+(Calendar.getInstance.getTimeInMillis-startTime.getTimeInMillis)+"ms")
  }

  def testAllTokens(DataSet: RDD[(Long, String)],
                    tokenizerType: Int,
                    threshold: Double,
                    SplitID: Long = -1L,
                    methodSwitch: Long = 100000000000L)
                   (log: Logger) = {
    val startTime = Calendar.getInstance

    val records = PrefixDataBuilder.prepareAllTokens(DataSet, tokenizerType)

    // JaccardOrdered.verify is passed into the join, and each candidate already carries both
    // records' tokens.
    val candidates: RDD[((Long, Array[Long]), (Long, Array[Long]))] = TTJoin.joinAllTokensVerifyBalancing(
      records = records,
      threshold = threshold,
      splitID = SplitID,
      methodSwitch = methodSwitch)(
      verify = JaccardOrdered.verify)

    val verified = candidates.filter(c => JaccardObj.verify(c._1._2,c._2._2,threshold))
    verified.cache()

    val outputSize = verified.count()
    val time = Calendar.getInstance.getTimeInMillis-startTime.getTimeInMillis
    log.info("MLTJoin AllTokens: "+outputSize+" verified in "+time+"ms")
    println(log.getName)
    println("Method Switch: "+methodSwitch)
    println("MLTJoin AllTokens: "+outputSize+" verified in "+time+"ms")
  }

  def testJoinBroadcast(rData: RDD[(Long,String)],
                        sData: RDD[(Long,String)],
                        tokenizerType: Int,
                        threshold: Double)
                       (log: Logger) = {
    val startTime = Calendar.getInstance
    // a self join when no second data set is given
    val sData2 = if(sData.isEmpty()) rData else sData

    val (rTokens,sTokens,sPrefix) = PrefixDataBuilder.prepareDataPPJoinNew(rData,sData2,tokenizerType,threshold)

    // Candidate elements hold (id, tokens) on each side, as the filter below reads c._1._2 and
    // c._2._2.
    val candidates = TTJoin.rddBroadcastRecordsJoinVerify(rTokens,sTokens,threshold)
    val verified = candidates.filter(c => JaccardObj.verify(c._1._2,c._2._2,threshold))

    val outputSize = verified.count()
    val time = Calendar.getInstance.getTimeInMillis-startTime.getTimeInMillis
    log.info("TTJoin Broadcast: "+outputSize+" verified in "+time+"ms")
    println("TTJoin Broadcast: "+outputSize+" verified in "+time+"ms")
  }

}
