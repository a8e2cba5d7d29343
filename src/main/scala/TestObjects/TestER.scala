/*
 * Runs a prefix-filtered Jaccard similarity join over one or two keyed text datasets on Spark,
 * then times and counts it. When a second dataset is present, it also scores the verified pairs
 * against ground truth. getMapData splits each record into a key and a text, and broadcasts the
 * keys by id. PPJoin tokenizes the merged texts, builds candidate pairs, keeps those passing the
 * threshold, and logs the count and the elapsed milliseconds.
 */
package TestObjects

import DataPreparation.PrefixDataBuilder
import ZendeVik.JaccardObj
import org.apache.log4j.Logger
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.rdd.RDD
import utils.ER

import java.util.Calendar

object TestER {

  // Each record holds a key and its text separated by "||"; keys are broadcast by record id
  def getMapData(in: RDD[(Long, String)]): (RDD[(Long, String)], Broadcast[collection.Map[Long, String]]) = {
    // "||" becomes one character so split can take a Char, because split on the string "||" is
    // read as a regex of empty alternatives. Records without the separator are dropped.
    val tmpData = in
      .map(r => (r._1, r._2.replace("||", 0x00A7.toChar.toString).split(0x00A7.toChar)))
      .filter(r=> r._2.length>1)
    val idMap = in.context.broadcast(
      tmpData
        .map(r => (r._1, r._2(0)))
        .collectAsMap()
    )
    (tmpData.map(r => (r._1, r._2(1))), idMap)
  }

  def PPJoin(inRData: RDD[(Long, String)], inSData: RDD[(Long, String)], gt: RDD[(String, String)],
             tokenizerType: Int,threshold: Double)(log: Logger): Unit = {
    val startTime = Calendar.getInstance()
    val (rData, rMap) = getMapData(inRData)
    val (sData, sMap) = getMapData(inSData)
    println("maps:")
    rMap.value.take(10).foreach(println)
    sMap.value.take(10).foreach(println)

    println("R data:")
    rData.take(10).foreach(println)
    println("S data:")
    sData.take(10).foreach(println)

    // The largest R id is handed to the join as the R/S boundary. -1 marks a self-join on R alone.
    val splitID = if(inSData.isEmpty()) -1L else inRData.map(r=>r._1).max()
    val data = if(splitID < 0) rData else rData.union(sData)

    val tokenizedData = PrefixDataBuilder.prepareAllTokens(data, tokenizerType)
    val candidates = ObveTo.PPJoin.rddJoinVerifyADBalanced(tokenizedData, splitID, threshold)
    val verified = candidates
      .filter (c => JaccardObj.verify(c._1._2, c._2._2, threshold))
    // Caching lets the count here and the key lookup below reuse the verified pairs without
    // recomputing the join.
    verified.cache()
    val outputSize = verified.count()
    val time = Calendar.getInstance().getTimeInMillis - startTime.getTimeInMillis
    log.info("PPJoin Avoid Duplication Balanced: " + outputSize  + " verified in " + time + "ms")
    println("PPJoin Avoid Duplication Balanced: " + outputSize  + " verified in " + time + "ms")

    if(splitID > 0) {
      val candidates = verified.map(c => (rMap.value(c._1._1), sMap.value(c._2._1)))
      val (pc, pq) = ER.estimantePCPQ(gt, candidates)

      log.info("PC: " + pc +" PQ: "+ pq)
      println("PC: " + pc +" PQ: "+ pq)
    }
  }
}
