/*
 * Turns tokenized records into integer token ids and the prefix entries used by prefix-filtering
 * set-similarity joins on Spark. Each prepare method tokenizes its input with Tokenizer and caches
 * the result. It then builds a token-to-id map on the driver through getTokenIDF, broadcasts it,
 * and rewrites every non-empty record as its distinct ids sorted ascending. Ids grow with token
 * count, so each record's rarest tokens come first. The prepareTokens family then cuts each sorted
 * record to the length that PrefixFilterFunctions.prefixLength gives for the threshold, and emits
 * hashed, raw, combined or chained prefix forms.
 */
package DataPreparation

import org.apache.spark.rdd.RDD
import scala.util.hashing.MurmurHash3
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.types._
import utils.Tokenizer

/**
 * Column names and Spark SQL types for the prefix DataFrames built in prepareDataFrame.
 */
object PrefixDataFields {
	val TokenID = "tID"
	val RowID   = "rID"
	val Position = "pos"
	val Length = "len"

	/**
	 * The qualified names in the cases are matched as constants rather than bound as new
	 * variables. tID and rID map to LongType, and any other name, pos and len included, maps to
	 * IntegerType, matching the Long, Long, Int, Int tuples that fill the rows.
	 */
	def getTypeByField(field:String):DataType = field match {
		case (PrefixDataFields.TokenID) 	=> LongType		
		case (PrefixDataFields.RowID) 		=> LongType		
		case _ => IntegerType
	}

	def getStructField(field:String):StructField = StructField(field, getTypeByField(field))
}

/**
 * One prefix entry: a token id, the record it came from, its 1-based place in the record's sorted
 * prefix, and the record's count of distinct tokens.
 */
class PrefixData(val tokenID:Long, val rowID:Long,  val position:Int, val length:Int) extends Serializable{

	def prefixLength(threshold:Double) = PrefixFilterFunctions.prefixLength(length, threshold)

}

object PrefixDataBuilder {

    /**
     * Emits one tuple per prefix position n: the token's decimal string hashed to an Int, the
     * record id, n+1 and the record length. For 10 tokens at threshold 0.8 the prefix is 3, giving
     * positions 1 to 3.
     */
    def prepareTokens(data:(Long, Array[Long]), threshold:Double): Iterable[(Int, Long, Int, Int)] = {
            val tokens = data._2
            val numTokens = tokens.length
            Range(0, PrefixFilterFunctions.prefixLength(numTokens, threshold)).map (n =>
                    (MurmurHash3.stringHash(tokens(n).toString), data._1, (n+1), numTokens)
                    )
   }

    /**
     * Same as prepareTokens, but keeps the Long token id unhashed, as PrefixData and the DataFrame
     * schema expect.
     */
    def prepareTokensPPJoin(data:(Long, Array[Long]), threshold:Double): Iterable[(Long, Long, Int, Int)] = {
            val tokens = data._2
            val numTokens = tokens.length
            Range(0, PrefixFilterFunctions.prefixLength(numTokens, threshold)).map (n =>
                    (tokens(n), data._1, (n+1), numTokens)
                    )
   }
    /**
     * Keeps the prefix plus commons further tokens, with splitAt stopping at the array end, and
     * hashes every commons-sized combination. For 10 tokens at 0.8 it keeps 3+3=6 tokens and gives
     * C(6,3)=20 hashes. A record keeping fewer than commons tokens gives none.
     */
    def prepareTokensNC(data:(Long, Array[Long]), threshold:Double, commons:Int = 3) = {
            val tokens = data._2
            val numTokens = tokens.length
            val prefixTokens = tokens.splitAt(PrefixFilterFunctions.prefixLength(numTokens, threshold) + commons)._1
            (data._1, numTokens, prefixTokens.combinations(commons).map(a => MurmurHash3.arrayHash(a)).toArray)
   }

    /**
     * Keeps one token past the prefix. Because multiLevelTokens prepends, prefix [a,b,c] yields
     * (b,[c]) then (a,[b,c]), and a one-token prefix yields an empty array.
     */
    def prepareMLTokens(data:(Long, Array[Long]), threshold:Double) = {
        val tokens = data._2
        val numTokens = tokens.length
        val prefixTokens = tokens.slice(0, PrefixFilterFunctions.prefixLength(numTokens, threshold)+1)
        val lengthPrefix = prefixTokens.length
   		// pairs each prefix token with the prefix tokens that follow it
   		def multiLevelTokens(index:Int, prev:List[(Long, Array[Long])]): List[(Long, Array[Long])] = {
    		if(index < lengthPrefix -1) multiLevelTokens(index + 1, (prefixTokens(index), prefixTokens.slice(index +1 , lengthPrefix)):: prev)
    		else prev
    	}
            (data._1, numTokens, multiLevelTokens(0, List()).toArray)
   }

	def prepareDataPPJoin(R:RDD[(Long, String)], S:RDD[(Long, String)], tokenizerType:Int, threshold:Double) = 
	{
        val rTokens = Tokenizer.tokenize(R, tokenizerType)
        val sTokens = Tokenizer.tokenize(S, tokenizerType) 

        // Caching spares re-tokenizing when the map-building job and the later filters both read
        // these RDDs.
        rTokens.cache()
        sTokens.cache()

        // Ids come from the tokens of both sides, so every R and S token has one.
        val tokenMap = getTokenMap(rTokens.union(sTokens))
        // Records whose tokenization is empty are dropped. Sorting the ids ascending puts the
        // least frequent tokens at the front, where the prefix is taken.
        val r = rTokens.filter(x => x._2.length > 0).map(x => (x._1, x._2.distinct.map(tokenMap.value).sorted))
        val s = sTokens.filter(x => x._2.length > 0).map(x => (x._1, x._2.distinct.map(tokenMap.value).sorted))

        (r.flatMap(x => prepareTokensPPJoin(x, threshold)).map(t => new PrefixData(t._1, t._2, t._3, t._4)),
            s.flatMap(x => prepareTokensPPJoin(x, threshold)).map(t => new PrefixData(t._1, t._2, t._3, t._4)), r, s)        

	}

	/**
	 * Like prepareDataPPJoin, but only S is expanded into prefix entries; R is returned as whole
	 * sorted records.
	 */
	def prepareDataPPJoinNew(R:RDD[(Long, String)], S:RDD[(Long, String)], tokenizerType:Int, threshold:Double) = 
	{
        val rTokens = Tokenizer.tokenize(R, tokenizerType)
        val sTokens = Tokenizer.tokenize(S, tokenizerType) 

        rTokens.cache()
        sTokens.cache()

        val tokenMap = getTokenMap(rTokens.union(sTokens))
        val r = rTokens.filter(x => x._2.length > 0).map(x => (x._1, x._2.distinct.map(tokenMap.value).sorted))
        val s = sTokens.filter(x => x._2.length > 0).map(x => (x._1, x._2.distinct.map(tokenMap.value).sorted))

        (r, s,
            s.flatMap(x => prepareTokensPPJoin(x, threshold)).map(t => new PrefixData(t._1, t._2, t._3, t._4)))        

	}


 	// Keys each prefix entry by its hashed token with (record id, length), so records sharing a
 	// prefix token meet under one key. The sorted records are returned alongside.
 	def prepareDataSimple(Input:RDD[(Long, String)], tokenizerType:Int, threshold:Double) = 
	{
        val Tokens = Tokenizer.tokenize(Input, tokenizerType)
        Tokens.cache()
        val tokenMap = getTokenMap(Tokens)
	    val RecordsLongTokens = Tokens.filter(x => x._2.length > 0).map(x => (x._1, x._2.distinct.map(tokenMap.value).sorted))
       (RecordsLongTokens.flatMap(x => prepareTokens(x, threshold)).map(t => (t._1, (t._2, t._4))), RecordsLongTokens)
	}

 	def prepareNC(Input:RDD[(Long, String)], tokenizerType:Int, threshold:Double) = 
	{
        val Tokens = Tokenizer.tokenize(Input, tokenizerType)
        Tokens.cache()
        val tokenMap = getTokenMap(Tokens)
	    val RecordsLongTokens = Tokens.filter(x => x._2.length > 0).map(x => (x._1, x._2.distinct.map(tokenMap.value).sorted))

        RecordsLongTokens.cache()   
	    val RecordsHashedTokens = RecordsLongTokens.map(x => prepareTokensNC(x, threshold))
       (RecordsHashedTokens, RecordsLongTokens)
	}

	def prepareMLTData(Input:RDD[(Long, String)], tokenizerType:Int, threshold:Double) = 
	{
        val Tokens = Tokenizer.tokenize(Input, tokenizerType)
        Tokens.cache()
        val tokenMap = getTokenMap(Tokens)
	    val RecordsLongTokens = Tokens.filter(x => x._2.length > 0).map(x => (x._1, x._2.distinct.map(tokenMap.value).sorted))
        RecordsLongTokens.cache()   
	    val RecordsHashedTokens = RecordsLongTokens.map(x => prepareMLTokens(x, threshold))
       (RecordsHashedTokens, RecordsLongTokens)
	}

 def prepareAllTokens(Input:RDD[(Long, String)], tokenizerType:Int) = 
	{
        val Tokens = Tokenizer.tokenize(Input, tokenizerType)
        Tokens.cache()
        val tokenMap = getTokenMap(Tokens)
	     Tokens.filter(x => x._2.length > 0).map(x => (x._1, x._2.distinct.map(tokenMap.value).sorted))
	}

	def prepareAllTokensWithMUT(Input:RDD[(Long, String)], tokenizerType:Int) = 
	{
        val Tokens = Tokenizer.tokenize(Input, tokenizerType)
        Tokens.cache()
        val (tokenMap, maxUniqueToken) = getTokenMapWithMaxUniqueToken(Tokens)
	     (Tokens.filter(x => x._2.length > 0).map(x => (x._1, x._2.distinct.map(tokenMap.value).sorted)),
	     	maxUniqueToken)
	}

	/**
	 * Returns the sorted records with a list of pivot token ids that split the id range into
	 * intervals by token count.
	 */
	def prepareAllTokensPP(Input:RDD[(Long, String)], tokenizerType:Int, minCommonDocs:Int, threshold:Double)= 
	{
        val Tokens = Tokenizer.tokenize(Input, tokenizerType)
        Tokens.cache()
        val (tokenMap, tokenIDF) = getTokenMapWithIDF(Tokens)
	    val recordsTokens = Tokens.filter(x => x._2.length > 0).map(x => (x._1, x._2.distinct.map(tokenMap.value).sorted))
	    // The largest last-prefix token over all records bounds the ids that can appear in any
	    // prefix.
	    val maxPrefixToken = recordsTokens.map{r =>
				val tokensArray = r._2
				val prefixSize = PrefixFilterFunctions.prefixLength(tokensArray.size, threshold)
				// the last token inside the prefix
				tokensArray(prefixSize - 1)
	    	}.max
	    // Long division by 30 makes the limit 0 when that token's count is under 30, and every
	    // remaining token then becomes a pivot.
	    val maxPrefixTokenFrequency = tokenIDF.filter(_._1 == maxPrefixToken).head._2._2 /30
	    // Only tokens counted more than once and not above maxPrefixToken are kept, as (id, count)
	    // pairs in id order.
	    val remains = tokenIDF.filter(t => (t._2._2 > 1 && t._1 <= maxPrefixToken)).map(t => t._1->t._2._2).sorted.toList

	    // collects a pivot token each time the accumulated frequency reaches maxPrefixTokenFrequency
	    def getPivots(remains:List[(Long, Long)], actualSize:Long, prev:List[Long]):List[Long] = 
	    	// The first token is always a pivot and seeds the sum with its count. A later token
	    	// becomes a pivot, resetting the sum to 0, when it is last or when adding its count
	    	// reaches the limit. With limit 10 and pairs (2,3),(3,4),(4,5),(5,2),(6,9), the pivots
	    	// are 2, 4 and 6.
	    	if(remains.isEmpty) prev
	    	else if (prev.isEmpty) getPivots(remains.tail, remains.head._2, remains.head._1::prev)
	    	else if(remains.tail.isEmpty || remains.head._2 + actualSize >= maxPrefixTokenFrequency) getPivots(remains.tail, 0, remains.head._1::prev)
	    	else getPivots(remains.tail, actualSize + remains.head._2, prev)

       // 0 heads the list as the lower bound below every token id, so that the first pivot opens
       // an interval too
       (recordsTokens,
	     0L :: (getPivots(remains, 0, List())).reverse
 			)
	}

 	// zipWithUniqueId over the count-sorted RDD gives ids from 0 that are unique but can have
 	// gaps, since they follow the partition layout. The driver-side map is returned with the
 	// records.
 	def prepareAllTokensWithMap(Input:RDD[(Long, String)], tokenizerType:Int) = 
	{
        val Tokens = Tokenizer.tokenize(Input, tokenizerType)
        Tokens.cache()
  			val tm = Tokens.flatMap(_._2).map((_,1)).reduceByKey(_ + _).sortBy(_._2).map(_._1)
			.zipWithUniqueId.collectAsMap()
			val tokenMap = Tokens.context.broadcast(tm)

	    (Tokens.filter(x => x._2.length > 0).map(x => (x._1, x._2.distinct.map(tokenMap.value).sorted)), tm)
	}

	def prepareDataFrame(R:RDD[(Long, String)], S:RDD[(Long, String)], tokenizerType:Int, threshold:Double) = 
	{
        val rTokens = Tokenizer.tokenize(R, tokenizerType)
        val sTokens = Tokenizer.tokenize(S, tokenizerType)

        rTokens.cache()
        sTokens.cache()

        val tokenMap = getTokenMap(rTokens.union(sTokens))

		// getOrCreate reuses the running session if there is one.
		val session = SparkSession.builder.getOrCreate

		val fields = Array(
							PrefixDataFields.getStructField(PrefixDataFields.TokenID),
							PrefixDataFields.getStructField(PrefixDataFields.RowID),
							PrefixDataFields.getStructField(PrefixDataFields.Position),
							PrefixDataFields.getStructField(PrefixDataFields.Length))

		val schema = StructType(fields)

		val r = rTokens.filter(x => x._2.length > 0).map(x => (x._1, x._2.distinct.map(tokenMap.value).sorted))
		val s = sTokens.filter(x => x._2.length > 0).map(x => (x._1, x._2.distinct.map(tokenMap.value).sorted))

        (session.createDataFrame(r.flatMap(x => prepareTokensPPJoin(x, threshold)).map(t => Row(t._1, t._2, t._3, t._4)),schema),
            session.createDataFrame(s.flatMap(x => prepareTokensPPJoin(x, threshold)).map(t => Row(t._1, t._2, t._3, t._4)),schema),r,s)
	}

	/**
	 * The broadcast ships the string-to-id map once per executor rather than inside every task
	 * closure.
	 */
	def getTokenMap(tokens:RDD[(Long, Array[String])]) =  
			tokens.context.broadcast(IDFtoTokenMap(getTokenIDF(tokens)))

	/**
	 * Inverts (id, (token, count)) into token to id.
	 */
	def IDFtoTokenMap(tokenIDF:Array[(Long, (String, Long))]): scala.collection.Map[String, Long] = 
			tokenIDF.map(x => x._2._1 -> x._1).toMap

	def getTokenMapWithMaxUniqueToken(tokens:RDD[(Long, Array[String])]) = {
		// Ids rise with frequency, so frequency-1 tokens hold the lowest ids and this is the
		// largest of them. With no such token it is 0, below every id, so no token is skipped.
		val tokenIDF = getTokenIDF(tokens)
        (tokens.context.broadcast(IDFtoTokenMap(getTokenIDF(tokens))),
        	tokenIDF.filter(_._2._2 == 1).map(_._1).foldLeft(0L)(math.max))
	}

	/**
	 * Also returns the driver-side (id, (token, count)) array, which prepareAllTokensPP scans for
	 * counts.
	 */
	def getTokenMapWithIDF(tokens:RDD[(Long, Array[String])]) = {
		val tokenIDF = getTokenIDF(tokens)
        (tokens.context.broadcast(IDFtoTokenMap(getTokenIDF(tokens))),
        	tokenIDF)
	}

	// numbers the tokens from 1 in ascending order of document frequency
	def getTokenIDF(tokens:RDD[(Long, Array[String])]) = {
           // The var works because collect brings the counts to the driver before numbering runs
           // over a local array. Counts include repeats within a record, since distinct has not
           // run yet. Tokens with equal counts keep the order collect returned.
           var counter:Long = 0
           tokens .flatMap(_._2)
			.map((_, 1L))
			.reduceByKey(_ + _)
			.collect
			.sortBy(_._2)
			.map(t => {
				counter += 1
				counter -> t
			})
       }
}

object PrefixFilterFunctions{

    /**
     * An overlap o reaches Jaccard threshold t when o/(r+s-o) >= t, that is o >= t(r+s)/(1+t). For
     * r=4, s=6 and t=0.8 this gives 4.44, rounded up to 5.
     */
    def alpha(rLength:Int, sLength:Int, threshold:Double) = 
    	math.ceil(threshold * (rLength + sLength) / (1.0 + threshold)).toInt

    /**
     * Length 10 at threshold 0.8 gives 10-8+1=3, and length 5 at 0.5 gives 5-3+1=3.
     */
    def prefixLength(length:Int, threshold:Double) = 
    	length - math.ceil(length.toDouble * threshold).toInt + 1

    /**
     * True when the shorter length is at least threshold times the longer. Lengths 4 and 5 at 0.8
     * pass since 4 >= 4.0, while 3 and 5 fail.
     */
    def lengthThreshold(rLength:Int, sLength:Int, threshold:Double) = 
    	rLength match{
    		case x if x < sLength => x.toDouble >= threshold * sLength.toDouble
    		case x if x > sLength => sLength.toDouble >= threshold * x.toDouble
    		case _ => true
    	}
}
