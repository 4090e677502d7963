package ch.dunes.model.sdk.query.antlr;

/**
 * The token types of the SDK query grammar, in the order of the parsers' _tokenNames.
 */
public interface QueryTreeParserTokenTypes {
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	int LPAREN = 4;
	int RPAREN = 5;
	int OR = 6;
	int AND = 7;
	int MATCHS = 8;
	int NOT_MATCHS = 9;
	int CONTAINS = 10;
	int STARTS_WITH = 11;
	int ENDS_WITH = 12;
	int IDENTIFIER = 13;
	int WS = 14;
}
