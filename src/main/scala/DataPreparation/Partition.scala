package DataPreparation

import org.apache.spark.broadcast.Broadcast
import org.apache.spark.rdd.RDD
import scala.util.hashing.{MurmurHash3 => Hasher}
import scala.collection.Map
import utils.Tokenizer.tokenize

/**
  * Methods for dividing a token array into partitions
  */
object Partition {

  /**
    * Get number of partitions for a tokens array of given length and the similarity threshold
    * @param length length of the token array
    * @param threshold similarity threshold
    * @return number of partitions for the given array
    */
  def getNumPartitions(length:Int, threshold:Double):Int = math.ceil((1-threshold) * length / threshold).toInt

  /**
    * Build a list of array partitions for the given array
    * @param data array to be partitioned
    * @param threshold similarity threshold
    * @tparam T datatype of the array
    * @return list of array partition
    */
  def getPartitions[T](data: Array[T], threshold:Double):List[Array[T]]={
    // Example: 10 tokens at threshold 0.8 give ceil(0.2 * 10 / 0.8) = ceil(2.5) = 3 partitions.
    val numPartitions = getNumPartitions(data.length, threshold)
    // Rounding the size up keeps the count at or below numPartitions: 10 tokens with 3 partitions
    // gives size 4, so the slices are [0,4), [4,8) and [8,10), and the last one is shortest.
    val size = math.ceil(data.length.toDouble/numPartitions).toInt

    def partition(start:Int, previous: List[Array[T]]):List[Array[T]] = {
      // The strict comparison sends a slice that ends exactly at the array end to the else branch,
      // so no empty trailing slice is added.
      if(start + size < data.length)
        partition(start + size, data.slice(start, start + size) :: previous)
      else
        data.slice(start, data.length) :: previous
    }
    // Slices are prepended while recursing, so the list is reversed to restore array order.
    partition(0, List()).reverse
  }

  /**
    * Create a signature for a given tokens array. Each array partition produces a signature.
    * Two tokens arrays that have at least one identical signature form a candidate pair.
    * @param data input tokens array
    * @param threshold similarity threshold
    * @return (rID, length, [signatureTokens])
    */
  def prepareSignature(data: (Long, Array[Long]), threshold:Double): (Long, Int, Array[Int]) ={
    (data._1,
      data._2.length,
      getPartitions(data._2, threshold).map(p => Hasher.arrayHash(p)).toArray
    )
  }

  /**
    * Tokenize and create signature for the given input dataset
    * @param records input dataset
    * @param tokenizerType type of tokenizer
    * @param threshold similarity threshold
    * @return Tuple of tokens with length and signature arrays.
    *         RDD[(rID: Long, length: Int, Array[signature: Token])],
    *         RDD[(rID: Long, Array[token: Token])]
    */
  def prepareData(records:RDD[(Long, String)],
                  tokenizerType: Int,
                  threshold:Double):(RDD[(Long, Int, Array[Int])], RDD[(Long, Array[Long])]) = {

    //tokenize input dataset.
    val tokens = tokenize(records, tokenizerType).cache()
    // The broadcast needs the SparkContext, and tokens is cached because it is read twice: once
    // for counting and once for id mapping.
    val context = tokens.context

    //create global token ordering. Assign unique integer id to the tokens, ordered by ascending frequency.
    val tokenMap:Broadcast[Map[String, Long]] =
      // collectAsMap brings the whole vocabulary to the driver. It is built from the same RDD, so
      // every token is a key and tokenMap.value never misses below.
      context.broadcast(
        tokens.flatMap(r=>r._2)
          .map(x=>(x, 1)).reduceByKey(_+_)
          .sortBy(_._2).map(_._1)
          .zipWithUniqueId
          .collectAsMap
      )

    //map the tokens in each record with token id. Records with empty token arrays are ignored.
    val recordsLongTokens = tokens.filter(r=>r._2.length>0)
      .map(r=>(r._1, r._2.distinct.map(tokenMap.value).sorted))
      .cache()

    //create signatures for each input record
    (recordsLongTokens.map(x=>prepareSignature(x, threshold)), recordsLongTokens)
  }

}
