/*
 * Sends Long keys to partitions by looking each one up in a map that
 * BalancingFunctions.distributionFunction builds once from the id pairs and the partition count.
 */
package Partitioners

import org.apache.spark.Partitioner
import utils.BalancingFunctions

class BalancingPartitioner(override val numPartitions: Int, val ids: Array[(Long, Long)]) extends Partitioner {

  val idsMap = BalancingFunctions.distributionFunction(ids, numPartitions)

  override def getPartition(key: Any): Int = {
    val k = key.asInstanceOf[Long]
    idsMap(k)._2
  }

  override def equals(other: scala.Any): Boolean = other match {
    // Equal partitioners let Spark skip reshuffling data that is already partitioned.
    case h: BalancingPartitioner => h.numPartitions == numPartitions && h.idsMap == idsMap
    case _                      => false
  }

}
