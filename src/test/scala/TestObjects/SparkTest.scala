package TestObjects

import org.apache.spark.{SparkConf, SparkContext}

/** The one local SparkContext that all test classes share */
object SparkTest {
  lazy val sc: SparkContext = SparkContext.getOrCreate(new SparkConf().setAppName("tests").setMaster("local[2]"))
}
