package TestObjects

import org.apache.spark.rdd.RDD
import org.apache.spark.{SparkConf, SparkContext}

/** The one local SparkContext that all test classes share, and the library tests' small data */
object SparkTest {
  lazy val sc: SparkContext = SparkContext.getOrCreate(new SparkConf().setAppName("tests").setMaster("local[2]"))

  /**
    * Jaccard similarities above 0.8: 0-1 and 3-4 are equal, 0-2, 1-2 and 2-7 give 5/6. 0-7 and 1-7
    * give 4/6, 5-6 give 3/5.
    */
  val lines = Seq("a b c d e", "a b c d e", "a b c d e f", "x", "x", "g h i j", "g h i k", "a b c d f")
  val similar: Set[(Long, Long)] = Set((0L, 1L), (0L, 2L), (1L, 2L), (2L, 7L), (3L, 4L))
  // The pairs whose prefixes at 0.8 share a token: the similar ones, and 0-7 and 1-7 through one of a-d
  val prefixPairs: Set[(Long, Long)] = similar ++ Set((0L, 7L), (1L, 7L))

  // one partition, so that the zipWithUniqueId numberings follow the frequency order
  def data: RDD[(Long, String)] = sc.parallelize(lines.indices.map(i => (i.toLong, lines(i))), 1)
}
