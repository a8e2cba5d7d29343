/*
 * Assigns Long keys to partitions by Murmur hash modulo numPartitions, keeping the result in
 * range; NCommons groups token hashes with it.
 */
package Partitioners

import com.clearspring.analytics.hash.MurmurHash
import org.apache.spark.Partitioner

class MurmurHashPartitioner(override val numPartitions: Int) extends Partitioner {

  override def getPartition(key: Any): Int = {
    val k = key.asInstanceOf[Long]
    // Example: a hash of -37 with 16 partitions gives 37 % 16 = 5.
    val p = math.abs(MurmurHash.hashLong(k)) % numPartitions
    // abs(Int.MinValue) stays negative
    if (p < 0) p + numPartitions else p
  }

  override def equals(other: scala.Any): Boolean = other match {
    case h: MurmurHashPartitioner => h.numPartitions == numPartitions
    case _                      => false
  }

}
