package Partitioners

import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows, assertTrue}
import org.junit.jupiter.api.Test

class PartitionersTest {

  @Test def murmurHashPartitioner(): Unit = {
    val p = new MurmurHashPartitioner(7)
    assertTrue((-1000L to 1000L).map(p.getPartition).forall(i => i >= 0 && i < 7))
    assertThrows(classOf[ClassCastException], () => p.getPartition(1))
  }

  @Test def balancingPartitioner(): Unit = {
    val p = new BalancingPartitioner(2, Array((1L, 10L), (2L, 6L), (3L, 5L)))
    assertEquals(Seq(0, 1, 1), Seq(1L, 2L, 3L).map(p.getPartition))
  }
}
