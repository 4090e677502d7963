/*
 * Feeds query text through QueryLexer, QueryParser and QueryTreeParser, and compares the text of
 * the resulting query object. Bare words become quoted strings, and each binary operator is
 * wrapped in parentheses, keeping the grouping of the input. A lone '=' is rejected by the lexer.
 */
package ch.dunes.model.sdk.query.antlr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;

import antlr.TokenStreamException;

import org.junit.jupiter.api.Test;

/** An SDK query lexed, parsed and turned into query objects. */
public class QueryParserTest {

	private static String parse(String query) throws Exception {
		QueryParser parser = new QueryParser(new QueryLexer(new StringReader(query)));
		// expr must run first; getAST returns the tree built by that parse.
		parser.expr();
		return new QueryTreeParser().expr(parser.getAST()).toString();
	}

	@Test
	public void operatorsBecomeQueryObjects() throws Exception {
		assertEquals("('name' == 'vm1' && '${this}.key' != '3')", parse("name == vm1 && ${this}.key != 3"));
		assertEquals("('a' <> 'b' || 'c' < 'd')", parse("a<>b || c < d"));
		assertEquals("('a' > 'b' && ('c' == 'd' || 'e' == 'f'))", parse("a > b && (c==d || e==f)"));
	}

	@Test
	public void aLoneOperatorCharacterIsAnError() throws Exception {
		QueryLexer lexer = new QueryLexer(new StringReader("a = b"));
		// The first token is a; the next one starts at a single '=', which the lexer is expected
		// to reject with TokenStreamException.
		lexer.nextToken();
		assertThrows(TokenStreamException.class, () -> lexer.nextToken());
	}
}
