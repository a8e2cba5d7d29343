/*
 * Checks both tokenizer codes on one string, and that any other code is rejected.
 */
package utils

import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test

class TokenizerTest {

  @Test def tokenizers(): Unit = {
    // Word drops the comma, the double space and the trailing underscore.
    assertEquals(Seq("a", "b", "c"), Tokenizer.tokenize(Tokenizer.Word)("a,b  c_").toSeq)
    assertEquals(Seq("a,b", "c_"), Tokenizer.tokenize(Tokenizer.SpaceSplit)("a,b  c_").toSeq)
    assertThrows(classOf[MatchError], () => Tokenizer.tokenize(2))
  }
}
