/*
 * Computes the Jaccard similarity and distance of token-ID arrays. It also provides two verify
 * variants that merge two sorted arrays, ascending or from the end, to check whether they share at
 * least alpha elements, exiting early once the answer is settled.
 */
package ZendeVik

import DataPreparation.PrefixFilterFunctions

trait Jaccard extends VerifyFunction {
  override def similarity(set1: Array[Long], set2: Array[Long]): Double = {
    val s1 = set1.toSet
    val s2 = set2.toSet
    // The intersection size is derived as |s1|+|s2|-|union|; for {1,2,3} and {2,3,4} this gives
    // (3+3-4)/4 = 0.5, and two empty arrays give 0.0/0, which is NaN.
    val unionCounter = (s1 ++ s2).size
    (s1.size + s2.size - unionCounter) * 1.0 / unionCounter
  }

  override def distance(set1: Array[Long], set2: Array[Long]): Double = {
    1 - similarity(set1, set2)
  }
}

object JaccardObj extends Jaccard

object JaccardOrdered extends Jaccard {
  override def verify(set1: Array[Long], set2: Array[Long], threshold: Double): Boolean = {
    // Both arrays must be sorted ascending without duplicates for the merge to count the overlap
    // correctly.
    val alpha = PrefixFilterFunctions.alpha(set1.length, set2.length, threshold)
    val sizeSet1 = set1.length
    val sizeSet2 = set2.length

    // Merges both ascending sets, stopping once the overlap reaches alpha or can no longer reach it
    def loop(index1: Int, index2: Int, overlap: Int): Boolean = {
      // When an index reaches its array's length, the remaining-count test reduces to alpha >
      // overlap, so it returns false before any out-of-bounds lookup.
      if (overlap >= alpha) true
      else if ((alpha > sizeSet1 + overlap - index1) || (alpha > sizeSet2 + overlap - index2)) false
      else {
        (set1(index1), set2(index2)) match {
          case (x, y) if x == y => loop(index1 + 1, index2 + 1, overlap + 1)
          case (x, y) if x > y => loop(index1, index2 + 1, overlap)
          case (x, y) if x < y => loop(index1 + 1, index2, overlap)
        }
      }
    }
    loop(0, 0, 0)
  }
}

object JaccardOrderedReverse extends Jaccard {
  override def verify(set1: Array[Long], set2: Array[Long], threshold: Double): Boolean = {
    val alpha = PrefixFilterFunctions.alpha(set1.length, set2.length, threshold)
    val sizeSet1 = set1.length
    val sizeSet2 = set2.length

    // Same merge as JaccardOrdered, walking both sets from their last element
    def loop(index1: Int, index2: Int, overlap: Int): Boolean = {
      if (overlap >= alpha) true
      else if ((alpha > sizeSet1 + overlap - index1) || (alpha > sizeSet2 + overlap - index2)) false
      else {
        (set1(sizeSet1 - index1 - 1), set2(sizeSet2 - index2 - 1)) match {
          case (x, y) if x == y => loop(index1 + 1, index2 + 1, overlap + 1)
          // Going backwards, the larger current value has no match left in the other array, so
          // that side advances.
          case (x, y) if x < y => loop(index1, index2 + 1, overlap)
          case (x, y) if x > y => loop(index1 + 1, index2, overlap)
        }
      }
    }
    loop(0, 0, 0)
  }
}
