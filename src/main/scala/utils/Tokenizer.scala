package utils

import org.apache.spark.rdd.RDD

/**
  * Converts sentences to tokens
  */
object Tokenizer {
  val DEFAULT_SPLITTING = "[\\W_]"

  val Word = 0
  val SpaceSplit = 1

  def tokenizerToString(tokenizeType: Int) = {
    // Capitalized vals match by equality, so any other number throws MatchError.
    tokenizeType match {
      case Word => "WORD"
      case SpaceSplit => "SPACE SPLIT"
    }
  }

  def tokenize(tokenizeType: Int) = {
    tokenizeType match {
      case Word => (input: String) => word(input)
      case SpaceSplit => (input: String) => spaceSplit(input)
    }
  }

  /**
    * The basic tokenizer of our model
    *
    * @param input the text to split on non-word characters and underscores
    * @return an array of split substrings
    */
  def word(input: String): Array[String] = {
    // Repeated delimiters leave empty strings, e.g. "a__b" gives "a", "", "b"; the filter drops
    // them.
    input.split(DEFAULT_SPLITTING).filter(s => s.length > 0)
  }

  def spaceSplit(input: String): Array[String] = {
    input.split(' ').filter(s => s.length > 0)
  }

  def tokenize(data: RDD[(Long, String)], tokenizerType: Int): RDD[(Long, Array[String])] = {
    // An unknown type fails only when the map runs.
    data.map(row => (row._1, tokenize(tokenizerType)(row._2)))
  }
}
