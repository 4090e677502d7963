/*
 * Turns a character stream into ANTLR tokens, one per nextToken call, with a one-character
 * lookahead. The lookahead lets an identifier stop at an operator, and lets '<' tell itself apart
 * from '<>', without consuming the next token's first character. A two-character operator whose
 * second character is missing or wrong makes the call throw TokenStreamException.
 */
package ch.dunes.model.sdk.query.antlr;

import antlr.CommonToken;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;

import java.io.IOException;
import java.io.Reader;

/**
 * Splits an SDK query into the tokens QueryParser reads: ( ) || &amp;&amp; == != &lt;&gt; &lt; &gt;
 * (the operands of the query objects) and identifiers, which run up to the next white space or
 * operator. White space is skipped.
 */
public class QueryLexer implements TokenStream, QueryLexerTokenTypes {

	private final Reader input;
	/**
	 * Lookahead slot, where -2 means empty. It must differ from -1, which Reader.read returns at
	 * end of stream, and from every char value.
	 */
	private int next = -2;

	public QueryLexer(Reader input) {
		this.input = input;
	}

	private int peek() throws IOException {
		if (next == -2) {
			next = input.read();
		}
		return next;
	}

	/**
	 * Clears the slot after peek, so a peek followed by read returns the same character once and
	 * then moves on.
	 */
	private int read() throws IOException {
		int c = peek();
		next = -2;
		return c;
	}

	private static boolean isOperatorStart(int c) {
		return c == '(' || c == ')' || c == '|' || c == '&' || c == '=' || c == '!' || c == '<' || c == '>';
	}

	public Token nextToken() throws TokenStreamException {
		try {
			while (peek() != -1 && Character.isWhitespace((char) peek())) {
				read();
			}
			int c = read();
			switch (c) {
			case -1:
				return new CommonToken(Token.EOF_TYPE, null);
			case '(':
				return new CommonToken(LPAREN, "(");
			case ')':
				return new CommonToken(RPAREN, ")");
			case '|':
				expect('|');
				return new CommonToken(OR, "||");
			case '&':
				expect('&');
				return new CommonToken(AND, "&&");
			case '=':
				expect('=');
				return new CommonToken(MATCHS, "==");
			case '!':
				expect('=');
				return new CommonToken(NOT_MATCHS, "!=");
			case '<':
				// "<>" gives CONTAINS. Otherwise the peeked character stays in the slot for the
				// next token, so "<abc" gives STARTS_WITH, then IDENTIFIER "abc".
				if (peek() == '>') {
					read();
					return new CommonToken(CONTAINS, "<>");
				}
				return new CommonToken(STARTS_WITH, "<");
			case '>':
				return new CommonToken(ENDS_WITH, ">");
			default:
				StringBuffer sb = new StringBuffer();
				sb.append((char) c);
				// An identifier ends at white space or at any operator start, so "name==x" gives
				// IDENTIFIER "name", MATCHS, IDENTIFIER "x".
				while (peek() != -1 && !Character.isWhitespace((char) peek()) && !isOperatorStart(peek())) {
					sb.append((char) read());
				}
				return new CommonToken(IDENTIFIER, sb.toString());
			}
		} catch (IOException e) {
			// Only the IOException's message is kept in the new exception.
			throw new TokenStreamException(e.getMessage());
		}
	}

	private void expect(char expected) throws IOException, TokenStreamException {
		int c = read();
		if (c != expected) {
			throw new TokenStreamException("Expected '" + expected + "' but found " + (c == -1 ? "end of query" : "'" + (char) c + "'"));
		}
	}
}
