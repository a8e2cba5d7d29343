/*
 * Checks that MurmurHashPartitioner maps Long keys into its partition range and rejects other key
 * types, and that BalancingPartitioner places each key by the weights it is given.
 */
package Partitioners

import TestObjects.SparkTest
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows, assertTrue}
import org.junit.jupiter.api.Test

class PartitionersTest {

  @Test def murmurHashPartitioner(): Unit = {
    val p = new MurmurHashPartitioner(7)
    assertTrue((-1000L to 1000L).map(p.getPartition).forall(i => i >= 0 && i < 7))
    // An Int key arrives boxed as Integer, so a cast to Long fails.
    assertThrows(classOf[ClassCastException], () => p.getPartition(1))
  }

  // another mapping with as many partitions moves the keys again
  @Test def balancingPartitioner(): Unit = {
    val p = new BalancingPartitioner(2, Array((1L, 10L), (2L, 6L), (3L, 5L)))
    // With weights 10, 6 and 5 over two partitions, key 1 stands alone in 0 and keys 2 and 3,
    // weighing 11 together, go to 1.
    assertEquals(Seq(0, 1, 1), Seq(1L, 2L, 3L).map(p.getPartition))
    val other = new BalancingPartitioner(2, Array((1L, 1L), (2L, 6L), (3L, 10L)))
    val moved = SparkTest.sc.parallelize(Seq(1L, 2L, 3L).map((_, 0))).partitionBy(p).partitionBy(other)
      .mapPartitionsWithIndex((i, keys) => keys.map(k => (k._1, i))).collect().toMap
    assertEquals(Map(1L -> 1, 2L -> 1, 3L -> 0), moved)
  }
}
