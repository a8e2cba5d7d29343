/*
 * Contract for set measures, where verify by default means similarity strictly above the
 * threshold.
 */
package ZendeVik

trait VerifyFunction {
  def similarity(set1: Array[Long], set2: Array[Long]): Double
  def distance(set1: Array[Long], set2: Array[Long]): Double
  def verify(set1: Array[Long], set2: Array[Long], threshold: Double): Boolean = similarity(set1, set2) > threshold
}
