package utils

import TestObjects.SparkTest.sc
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ERTest {
  val groundTruth = sc.parallelize(Seq(("a", "x"), ("b", "y"), ("c", "z")))

  // clean-clean counts a left key once if any of its candidates matches; dirty needs the exact pair
  @Test def estimatePCPQ(): Unit = {
    assertEquals((1.0 / 3, 1.0 / 3), ER.estimantePCPQ(groundTruth, sc.parallelize(Seq(("a", "w"), ("a", "x"), ("b", "q")))))
    assertEquals((1.0 / 3, 0.5), ER.estimantePCPQ(groundTruth, sc.parallelize(Seq(("a", "x"), ("y", "b"))), isCleanClean = false))
  }
}
