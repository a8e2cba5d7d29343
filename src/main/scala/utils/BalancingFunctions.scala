package utils

import java.util.Calendar

object BalancingFunctions {

  def distributionFunction(input: Array[(Long, Long)],
                           numPartitions: Int): Map[Long, (Long, Int)] = {
    val start = Calendar.getInstance()
    // Initialize an Array of length NumPartitions that will contain the Volume per Partition
    // Each index is the Partition ID
    val volumeArray = Array.fill[Long](numPartitions)(0)
    // Highest frequencies are placed first, so later small tokens can even out the partition
    // volumes.
    val volumeList = input.sortWith(_._2 > _._2).toList

    // Assigns each (tokenID, frequency) to the partition with the lowest volume so far
    def distributionLoop(inputList: List[(Long, Long)],
                         outputList: List[(Long, (Long, Int))]): List[(Long, (Long, Int))] = {
      inputList match {
        case inputHead :: inputTail =>
          // Ties go to the lowest partition index. With zero partitions this returns index -1.
          val minVolumeIndex = searchMinVolumeIndex(Long.MaxValue, -1, 0)
          volumeArray(minVolumeIndex._2) = minVolumeIndex._1 + inputHead._2
          distributionLoop(inputTail,
            (inputHead._1, (inputHead._2, minVolumeIndex._2)) :: outputList)

        case Nil => outputList
      }
    }

    def searchMinVolumeIndex(currentMinValue: Long,
                             minIndex: Int,
                             currentIndex: Int): (Long, Int) = {
      if (currentIndex < numPartitions) {
        // Check if the current value is higher than the volume of the currentIndex Partition
        if (currentMinValue > volumeArray(currentIndex)) {
          searchMinVolumeIndex(volumeArray(currentIndex), currentIndex, currentIndex + 1)
        } else {
          searchMinVolumeIndex(currentMinValue, minIndex, currentIndex + 1)
        }
      } else {
        (currentMinValue, minIndex)
      }
    }

    val list = distributionLoop(volumeList, List())

    // If a token ID repeats, the entry from its first, highest-frequency assignment is kept, but
    // every copy added volume.
    list.toMap
  }

  def getPartitionThreshold(inputMap: Map[Long, (Long, Int)]): Long = {
    val singleTokenPartitions: Iterable[Long] = inputMap
        .groupBy(_._2._2)
      .filter(_._2.size == 1)
      .map(_._2.head._2._1)

    // Three times the smallest frequency of a token that sits alone in its partition; lone tokens
    // of 40 and 25 give 75.
    if (singleTokenPartitions.isEmpty) Long.MaxValue
    else singleTokenPartitions.min * 3
  }

  /**
   * Counts the elements only.
   */
  def nCombinationsEstimation(input: Iterable[Long]): Long = input.size

}
