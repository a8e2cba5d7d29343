package TestObjects

import DataPreparation.PrefixDataBuilder
import ObveTo.PPJoin
import ZendeVik.JaccardObj
import org.apache.log4j.Logger
import org.apache.spark.rdd.RDD

/**
  * Functions to invoke different version of PPJoin
  * */
object TestPPJoin {

  /**
    * Default Data Processing, Original Prefix Filter
    * */
  def testJoin(rData: RDD[(Long, String)], sData: RDD[(Long, String)], tokenizerType: Int, threshold: Double)(log: Logger): Unit = {
    // The clock starts before the emptiness check and the max lookup, so the reported time
    // includes those Spark jobs as well as tokenizing, joining and verifying.
    val startTime = java.util.Calendar.getInstance
    //union data
    val data = if (sData.isEmpty()) rData else rData.union(sData)
    // An empty sData marks a self-join and yields -1. Otherwise this is the largest rData id, e.g.
    // ids 1 to 500 give 500. RDD.max throws on an empty RDD, so rData must hold at least one
    // record whenever sData is non-empty.
    val splitID : Long= if (sData.isEmpty()) -1 else rData.map(x => x._1).max
    //tokenize & prepare records for PPJoin
    val tokenizedData = PrefixDataBuilder.prepareAllTokens(data, tokenizerType)
    //candidate pair generation and verification
    val candidates = PPJoin.rddJoinVerify(tokenizedData, splitID, threshold)
    // The join keeps the pairs whose similarity reaches the threshold; the Jaccard check, strictly
    // above it, decides which pairs are kept. The second field of each side of the pair is what
    // gets compared.
    val verified = candidates.filter(c => JaccardObj.verify(c._1._2, c._2._2, threshold))
    // RDDs are lazy, so this count is the action that runs the whole pipeline. Without it the
    // elapsed time would measure almost nothing.
    val outputSize = verified.count
    // The duration is read again for the println below, so the logged and printed times can differ
    // by a few milliseconds.
    log.info("PPJoin: " + outputSize + " verified in " + (java.util.Calendar.getInstance.getTimeInMillis - startTime.getTimeInMillis) + "ms")
    println("PPJoin: " + outputSize + " verified in " + (java.util.Calendar.getInstance.getTimeInMillis - startTime.getTimeInMillis) + "ms")
  }

  /**
    * Balanced Data Processing, Original Prefix Filter
    * */
  def testJoinBalanced(rData: RDD[(Long, String)], sData: RDD[(Long, String)], tokenizerType: Int, threshold: Double)(log: Logger): Unit = {
    val startTime = java.util.Calendar.getInstance
    //union data
    val data = if (sData.isEmpty()) rData else rData.union(sData)
    val splitID : Long= if (sData.isEmpty()) -1 else rData.map(x => x._1).max
    //tokenize & prepare records for PPJoin
    val tokenizedData = PrefixDataBuilder.prepareAllTokens(data, tokenizerType)
    //candidate pair generation and verification
    val candidates = PPJoin.rddJoinVerifyBalanced(tokenizedData, splitID, threshold)
    val verified = candidates.filter(c => JaccardObj.verify(c._1._2, c._2._2, threshold))
    val outputSize = verified.count
    log.info("PPJoin Balanced: " + outputSize + " verified in " + (java.util.Calendar.getInstance.getTimeInMillis - startTime.getTimeInMillis) + "ms")
    println("PPJoin Balanced: " + outputSize + " verified in " + (java.util.Calendar.getInstance.getTimeInMillis - startTime.getTimeInMillis) + "ms")
  }

  /**
    * Default Data Processing, Prefix Filter Avoiding Duplicates
    * */
  def testJoinAD(rData: RDD[(Long, String)], sData: RDD[(Long, String)], tokenizerType: Int, threshold: Double)(log: Logger): Unit = {
    val startTime = java.util.Calendar.getInstance
    //union data
    val data = if (sData.isEmpty()) rData else rData.union(sData)
    val splitID : Long= if (sData.isEmpty()) -1 else rData.map(x => x._1).max
    //tokenize & prepare records for PPJoin
    val tokenizedData = PrefixDataBuilder.prepareAllTokens(data, tokenizerType)
    //candidate pair generation and verification
    val candidates = PPJoin.rddJoinVerifyAD(tokenizedData, splitID, threshold)
    val verified = candidates.filter(c => JaccardObj.verify(c._1._2, c._2._2, threshold))
    val outputSize = verified.count
    // The duration is taken once here so the log and console show the same figure.
    val time = java.util.Calendar.getInstance.getTimeInMillis - startTime.getTimeInMillis
    log.info("PPJoin Avoid Duplication: " + outputSize + " verified in " + time + "ms")
    println("PPJoin Avoid Duplication: " + outputSize + " verified in " + time + "ms")
  }

  /**
    * Balanced Data Processing, Prefix Filter Avoiding Duplicates
    * */
  def testJoinADBalanced(rData: RDD[(Long, String)], sData: RDD[(Long, String)], tokenizerType: Int, threshold: Double)(log: Logger): Unit = {
    val startTime = java.util.Calendar.getInstance
    //union data
    val data = if (sData.isEmpty()) rData else rData.union(sData)
    val splitID : Long= if (sData.isEmpty()) -1 else rData.map(x => x._1).max
    //tokenize & prepare records for PPJoin
    val tokenizedData = PrefixDataBuilder.prepareAllTokens(data, tokenizerType)
    //candidate pair generation and verification
    val candidates = PPJoin.rddJoinVerifyADBalanced(tokenizedData, splitID, threshold)
    val verified = candidates.filter(c => JaccardObj.verify(c._1._2, c._2._2, threshold))
    val outputSize = verified.count
    val time = java.util.Calendar.getInstance.getTimeInMillis - startTime.getTimeInMillis
    log.info("PPJoin Avoid Duplication Balanced: " + outputSize + " verified in " + time + "ms")
    println("PPJoin Avoid Duplication Balanced: " + outputSize + " verified in " + time + "ms")
  }

  /**
    * Balanced Data Processing, Module Partitioning, Prefix Filter Avoiding Duplicates
    * */
  def testJoinADMPBalanced(rData: RDD[(Long, String)], sData: RDD[(Long, String)], tokenizerType: Int, threshold: Double, partitions: Int)(log: Logger): Unit = {
    val startTime = java.util.Calendar.getInstance
    //union data
    val data = if (sData.isEmpty()) rData else rData.union(sData)
    val splitID : Long= if (sData.isEmpty()) -1 else rData.map(x => x._1).max
    //tokenize & prepare records for PPJoin
    val tokenizedData = PrefixDataBuilder.prepareAllTokens(data, tokenizerType)
    //candidate pair generation and verification
    val candidates = PPJoin.rddJoinVerifyADMPBalanced(tokenizedData, splitID, threshold, partitions)
    val verified = candidates.filter(c => JaccardObj.verify(c._1._2, c._2._2, threshold))
    val outputSize = verified.count
    val time = java.util.Calendar.getInstance.getTimeInMillis - startTime.getTimeInMillis
    log.info("PPJoin Module Partition Avoid Duplication Balanced: " + outputSize + " verified in " + time + "ms")
    println("PPJoin Module Partition Avoid Duplication Balanced: " + outputSize + " verified in " + time + "ms")
  }

  /**
    * Balanced Data Processing, Max Unique Token Partitioning, Prefix Filter Avoiding Duplicates
    * */
  def testJoinADMUTBalanced(rData: RDD[(Long, String)], sData: RDD[(Long, String)], tokenizerType: Int, threshold: Double)(log: Logger): Unit = {
    val startTime = java.util.Calendar.getInstance
    //union data
    val data = if (sData.isEmpty()) rData else rData.union(sData)
    val splitID : Long= if (sData.isEmpty()) -1 else rData.map(x => x._1).max
    //tokenize & prepare records for PPJoin
    val (tokenizedData, maxUniqueToken) = PrefixDataBuilder.prepareAllTokensWithMUT(data, tokenizerType)
    //candidate pair generation and verification
    val candidates = PPJoin.rddJoinVerifyADBalancedMUT(tokenizedData, maxUniqueToken, splitID, threshold)
    val verified = candidates.filter(c => JaccardObj.verify(c._1._2, c._2._2, threshold))
    val outputSize = verified.count
    val time = java.util.Calendar.getInstance.getTimeInMillis - startTime.getTimeInMillis
    log.info("PPJoin Avoid Duplication AUT Balanced: " + outputSize + " verified in " + time + "ms")
    println("PPJoin Avoid Duplication AUT Balanced: " + outputSize + " verified in " + time + "ms")
  }

  /**
    * Balanced Data Processing, Pivot List Partitioning, Prefix Filter Avoiding Duplicates
    * */
  def testJoinPPBalanced(rData: RDD[(Long, String)], sData: RDD[(Long, String)], tokenizerType: Int, threshold: Double, minDocsPartition: Int)(log: Logger): Unit = {
    val startTime = java.util.Calendar.getInstance
    //union data
    val data = if (sData.isEmpty()) rData else rData.union(sData)
    val splitID : Long= if (sData.isEmpty()) -1 else rData.map(x => x._1).max
    //tokenize & prepare records for PPJoin
    val (tokenizedData, pivotList) = PrefixDataBuilder.prepareAllTokensPP(data, tokenizerType, minDocsPartition, threshold)
    // The pivot list size goes to the console only, not to the log.
    println("Pivot list size: " + pivotList.length)
    //candidate pair generation and verification
    val candidates = PPJoin.rddJoinVerifyPPBalanced(tokenizedData, pivotList, splitID, threshold)
    val verified = candidates.filter(c => JaccardObj.verify(c._1._2, c._2._2, threshold))
    val outputSize = verified.count
    val time = java.util.Calendar.getInstance.getTimeInMillis - startTime.getTimeInMillis
    log.info("PPJoin Pivot Partition Balanced: " + outputSize + " verified in " + time + "ms")
    println("PPJoin Pivot Partition Balanced: " + outputSize + " verified in " + time + "ms")
  }

  /**
    * Broadcast Join
    * */
  def testJoinBroadcast(rData: RDD[(Long, String)], sData: RDD[(Long, String)], tokenizerType: Int, threshold: Double)(log: Logger): Unit = {
    val startTime = java.util.Calendar.getInstance
    // With no sData the broadcast join runs rData against itself, so it still produces self-join
    // output instead of an empty result.
    val sData1 = if (sData.isEmpty()) rData else sData
    //tokenize & prepare records for PPJoin with Broadcast data
    val (rTokens, sTokens, sPrefix) = PrefixDataBuilder.prepareDataPPJoinNew(rData, sData1, tokenizerType, threshold)
    //candidate pair generation and verification
    val candidates = PPJoin.rddBroadcastJoinVerify(rTokens, sTokens, sPrefix, threshold)
    val verified = candidates.filter(c => JaccardObj.verify(c._1._2, c._2._2, threshold))
    val outputSize = verified.count
    val time = java.util.Calendar.getInstance.getTimeInMillis - startTime.getTimeInMillis
    log.info("PPJoin Broadcast: " + outputSize + " verified in " + time + "ms")
    println("PPJoin Broadcast: " + outputSize + " verified in " + time + "ms")
  }

}
