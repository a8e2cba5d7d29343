package IxriNia

import ObveTo.TTJoin.joinAllTokensVerifyBalancing
import java.util.Calendar
import org.apache.spark.rdd.RDD
import scala.annotation.tailrec

/**
  * Length Based Partitioning
  */
object PartitionedJoin {

  /**
    * Perform length based partitioned join
    * @param records tokenized records
    * @param partitionMinSize minimum number of tuples in a partition
    * @param methodSwitch passed on to the token join
    * @param splitID passed on to the token join
    * @param threshold similarity threshold
    * @return RDD[((rID, Array[Token]), (sID, Array[Token]))]
    */
  def PartitionedMLTJoin(records: RDD[(Long, Array[Long])],
                         threshold: Double,
                         splitID:Long = -1,
                         partitionMinSize:Int=100000,
                         methodSwitch:Long=1000000L)
                        (verify:(Array[Long], Array[Long], Double)=>Boolean):
  RDD[((Long, Array[Long]), (Long, Array[Long]))]={

    /**
      * Calculate the max length a partition should cover along with other required info.
      * @param rl (length, count)
      * @param uBound current max length of the partition
      * @param size number of tuples covered so far
      * @param minSize minimum number of tuples in a partition
      * @return (unassigned lengths with counts, max length in the partition, number of tuples in the partition)
      */
    @tailrec
    def calculateUBound(rl:List[(Int, Int)],
                        uBound:Int,
                        size:Int,
                        minSize:Int):(List[(Int, Int)], Int, Int) = {
      // Stops once the running count reaches minSize or the lengths run out, so the last partition
      // can hold fewer than minSize tuples.
      if(minSize <= size || rl.isEmpty) (rl, uBound, size)
      else calculateUBound(rl.tail, rl.head._1, size + rl.head._2, minSize)
    }

    // The (length, count) histogram is collected to the driver and sorted by ascending length, so
    // each pass covers the next consecutive range of lengths.
    var recordsLengths = records.map(_._2.length)
                                .map(x=>(x,1))
                                .reduceByKey(_+_)
                                .collect()
                                .sortBy(_._1).toList
    // union and filter are lazy, so the printed times cover building each step, not necessarily
    // running the join.
    var out:RDD[((Long, Array[Long]), (Long, Array[Long]))] = records.context.emptyRDD
    // Zero lets every non-empty record into the first range.
    var minLength:Double = 0
    while(recordsLengths.nonEmpty) {
      val startTime = Calendar.getInstance
      // Seeding with the head group means each pass consumes at least one length, so the loop
      // always ends.
      val uBound = calculateUBound(recordsLengths.tail, recordsLengths.head._1, recordsLengths.head._2, partitionMinSize)
      recordsLengths = uBound._1
      // A record of length uBound can match records up to uBound / threshold long. For example, 80
      // / 0.8 gives 100.
      val maxLength = uBound._2 / threshold
      println("Min length: " + minLength + "Max length: " + maxLength + "Size: " + uBound._3 + " in " +  (Calendar.getInstance.getTimeInMillis - startTime.getTimeInMillis))

      // Records above nextMinLength enter the next pass too, so a pair of two of them is left to
      // that pass; the last pass keeps all.
      val (nextMinLength, lastPass) = (maxLength * threshold, recordsLengths.isEmpty)
      out = out.union(joinAllTokensVerifyBalancing(
        records.filter(r => r._2.length <= maxLength && r._2.length > minLength),
        threshold, splitID, methodSwitch)(verify)
        .filter(p => lastPass || math.min(p._1._2.length, p._2._2.length) <= nextMinLength))

      // The next lower bound comes back to about uBound, so records longer than uBound but not
      // above maxLength enter two consecutive partitions.
      minLength = nextMinLength
      println("min length: " + minLength + " in " +  (Calendar.getInstance.getTimeInMillis - startTime.getTimeInMillis))
    }
    out
  }

}
