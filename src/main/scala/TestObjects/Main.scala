/*
 * Reads one or two text files of numbered records on a SparkContext and runs the join named on the
 * command line, logging through a Logger. main checks that the first argument is a known algorithm
 * and that one or two input files remain. It creates the context and always stops it, even when
 * the join throws. run parses the arguments and dispatches to TestPPJoin, TestMLTJoin or TestER,
 * and can be called with an existing context and logger.
 */
package TestObjects

import org.apache.log4j.Logger
import org.apache.spark.rdd.RDD
import org.apache.spark.{SparkConf, SparkContext}

/**
  * Runs one join from the command line:
  * <algorithm> <threshold> <tokenizer: 0 Word, 1 SpaceSplit> <R file> [S file] [extra value]
  */
object Main {

  // Each algorithm with the extra value it takes, or "" when it takes none
  val algorithms: Map[String, String] = Map(
    "PPJoin" -> "", "PPJoinBalanced" -> "", "PPJoinAD" -> "", "PPJoinADBalanced" -> "",
    "PPJoinADMPBalanced" -> "partitions", "PPJoinADMUTBalanced" -> "", "PPJoinPPBalanced" -> "minDocsPartition",
    "PPJoinBroadcast" -> "", "MLTJoin" -> "methodSwitch", "MLTJoinBroadcast" -> "methodSwitch",
    "MLTJoinAllTokens" -> "methodSwitch", "TTJoinBroadcast" -> "", "ER" -> "groundTruthFile")

  val usage: String = "usage: <algorithm> <threshold> <tokenizer 0|1> <R file> [S file] [extra]; algorithms: " +
    algorithms.toSeq.sorted.map(a => if (a._2.isEmpty) a._1 else a._1 + " <" + a._2 + ">").mkString(", ")

  def main(args: Array[String]): Unit = {
    // The file count is whatever remains after the algorithm, threshold, tokenizer and any extra
    // value. PPJoin 0.8 0 r s gives 5 - 3 = 2, MLTJoin 0.8 0 r 0 gives 5 - 3 - 1 = 1, and an
    // unknown or missing algorithm gives 0.
    val files = if (args.isEmpty || !algorithms.contains(args(0))) 0
    else args.length - 3 - (if (algorithms(args(0)).isEmpty) 0 else 1)
    if (files < 1 || files > 2) {
      System.err.println(usage)
      sys.exit(1)
    }
    // setIfMissing keeps a master given by spark-submit, and otherwise runs locally on all cores.
    val sc = new SparkContext(new SparkConf().setAppName("SimJoin").setIfMissing("spark.master", "local[*]"))
    try run(sc, args)(Logger.getLogger("TestObjects")) finally sc.stop()
  }

  // one record per line, numbered in line order from firstID
  def read(sc: SparkContext, path: String, firstID: Long): RDD[(Long, String)] =
    // Blank lines are kept as records, so they take ids too.
    sc.textFile(path).zipWithIndex.map(l => (l._2 + firstID, l._1))

  def run(sc: SparkContext, args: Array[String])(log: Logger): Unit = {
    val threshold = args(1).toDouble
    val tokenizerType = args(2).toInt
    val extra = if (algorithms(args(0)).isEmpty) None else Some(args.last)
    // The input paths sit between the tokenizer and the optional extra value at the end.
    val files = args.slice(3, args.length - extra.size)
    val r = read(sc, files(0), 0)
    // S's ids carry on after R's, so the joins can tell R from S by id
    val rSize = r.count()
    val s = if (files.length > 1) read(sc, files(1), rSize) else sc.emptyRDD[(Long, String)]
    // This is the last R id, or -1 for a self-join: with 150 R lines, S starts at 150 and splitID
    // is 149.
    val splitID = if (files.length > 1) rSize - 1 else -1L
    args(0) match {
      case "PPJoin" => TestPPJoin.testJoin(r, s, tokenizerType, threshold)(log)
      case "PPJoinBalanced" => TestPPJoin.testJoinBalanced(r, s, tokenizerType, threshold)(log)
      case "PPJoinAD" => TestPPJoin.testJoinAD(r, s, tokenizerType, threshold)(log)
      case "PPJoinADBalanced" => TestPPJoin.testJoinADBalanced(r, s, tokenizerType, threshold)(log)
      case "PPJoinADMPBalanced" => TestPPJoin.testJoinADMPBalanced(r, s, tokenizerType, threshold, extra.get.toInt)(log)
      case "PPJoinADMUTBalanced" => TestPPJoin.testJoinADMUTBalanced(r, s, tokenizerType, threshold)(log)
      case "PPJoinPPBalanced" => TestPPJoin.testJoinPPBalanced(r, s, tokenizerType, threshold, extra.get.toInt)(log)
      case "PPJoinBroadcast" => TestPPJoin.testJoinBroadcast(r, s, tokenizerType, threshold)(log)
      // The MLT joins take R and S as one RDD and tell them apart by splitID; the extra value
      // becomes a Long here and an Int for the PPJoin variants.
      case "MLTJoin" => TestMLTJoin.testJoin(r.union(s), tokenizerType, threshold, splitID, extra.get.toLong)(log)
      case "MLTJoinBroadcast" => TestMLTJoin.testBroadcast(r.union(s), tokenizerType, threshold, splitID, extra.get.toLong)(log)
      case "MLTJoinAllTokens" => TestMLTJoin.testAllTokens(r.union(s), tokenizerType, threshold, splitID, extra.get.toLong)(log)
      case "TTJoinBroadcast" => TestMLTJoin.testJoinBroadcast(r, s, tokenizerType, threshold)(log)
      // Lines without a comma, or with nothing after it, split into fewer than two fields and are
      // dropped.
      case "ER" =>
        // one "rKey,sKey" pair per line
        val groundTruth = sc.textFile(extra.get).map(_.split(',')).filter(_.length > 1).map(p => (p(0), p(1)))
        TestER.PPJoin(r, s, groundTruth, tokenizerType, threshold)(log)
    }
  }
}
