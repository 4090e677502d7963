/*
 * Turns a token stream into an AST for queries built from identifiers, parentheses, the comparison
 * operators MATCHS, NOT_MATCHS, CONTAINS, STARTS_WITH and ENDS_WITH, and the connectors OR and
 * AND. It is a recursive-descent parser with one token of lookahead: expr calls mexpr, mexpr calls
 * atom, and atom calls expr again for a parenthesised group. Each rule leaves its subtree in the
 * shared returnAST field, which the caller then attaches to its own ASTPair. The resulting tree is
 * what QueryTreeParser walks.
 */
package ch.dunes.model.sdk.query.antlr;

import antlr.ASTFactory;
import antlr.ASTPair;
import antlr.NoViableAltException;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.collections.AST;
import antlr.collections.impl.BitSet;

public class QueryParser extends antlr.LLkParser       implements QueryLexerTokenTypes
 {

protected QueryParser(TokenBuffer tokenBuf, int k) {
  super(tokenBuf,k);
  // Every constructor sets the token names used in error messages and builds an ASTFactory from
  // the class map, which buildTokenTypeASTClassMap leaves null.
  tokenNames = _tokenNames;
  buildTokenTypeASTClassMap();
  astFactory = new ASTFactory(getTokenTypeToASTClassMap());
}

public QueryParser(TokenBuffer tokenBuf) {
  // Depth 1 is all the rules need, since each decision checks only LA(1).
  this(tokenBuf,1);
}

protected QueryParser(TokenStream lexer, int k) {
  super(lexer,k);
  tokenNames = _tokenNames;
  buildTokenTypeASTClassMap();
  astFactory = new ASTFactory(getTokenTypeToASTClassMap());
}

public QueryParser(TokenStream lexer) {
  this(lexer,1);
}

public QueryParser(ParserSharedInputState state) {
  super(state,1);
  tokenNames = _tokenNames;
  buildTokenTypeASTClassMap();
  astFactory = new ASTFactory(getTokenTypeToASTClassMap());
}

	/**
	 * Grammar: mexpr ((OR | AND) mexpr)*. OR and AND share one precedence level and group left to
	 * right, so "a OR b AND c" yields AND(OR(a, b), c).
	 */
	public final void expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST expr_AST = null;
		
		try {      // for error handling
			mexpr();
			astFactory.addASTChild(currentAST, returnAST);
			{
			_loop3:
			do {
				switch ( LA(1)) {
				case OR:
				{
					{
					AST tmp2_AST = null;
					tmp2_AST = astFactory.create(LT(1));
					// makeASTRoot turns the tree built so far into the first child of the operator
					// node, which is what makes the chain left-associative.
					astFactory.makeASTRoot(currentAST, tmp2_AST);
					match(OR);
					}
					break;
				}
				case AND:
				{
					{
					AST tmp3_AST = null;
					tmp3_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp3_AST);
					match(AND);
					}
					break;
				}
				default:
				{
					break _loop3;
				}
				}
				mexpr();
				astFactory.addASTChild(currentAST, returnAST);
			} while (true);
			}
			expr_AST = (AST)currentAST.root;
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_0);
		}
		returnAST = expr_AST;
	}
	
	/**
	 * Grammar: atom (op atom)* with op one of the five comparison operators, so comparisons bind
	 * tighter than OR and AND: "a MATCHS b AND c" becomes AND(MATCHS(a, b), c).
	 */
	public final void mexpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST mexpr_AST = null;
		
		try {      // for error handling
			atom();
			astFactory.addASTChild(currentAST, returnAST);
			{
			_loop9:
			do {
				switch ( LA(1)) {
				case MATCHS:
				{
					{
					AST tmp4_AST = null;
					tmp4_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp4_AST);
					match(MATCHS);
					}
					break;
				}
				case NOT_MATCHS:
				{
					{
					AST tmp5_AST = null;
					tmp5_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp5_AST);
					match(NOT_MATCHS);
					}
					break;
				}
				case CONTAINS:
				{
					{
					AST tmp6_AST = null;
					tmp6_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp6_AST);
					match(CONTAINS);
					}
					break;
				}
				case STARTS_WITH:
				{
					{
					AST tmp7_AST = null;
					tmp7_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp7_AST);
					match(STARTS_WITH);
					}
					break;
				}
				case ENDS_WITH:
				{
					{
					AST tmp8_AST = null;
					tmp8_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp8_AST);
					match(ENDS_WITH);
					}
					break;
				}
				default:
				{
					break _loop9;
				}
				}
				atom();
				astFactory.addASTChild(currentAST, returnAST);
			} while (true);
			}
			mexpr_AST = (AST)currentAST.root;
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_1);
		}
		returnAST = mexpr_AST;
	}
	
	/**
	 * Grammar: LPAREN expr RPAREN | IDENTIFIER. The parentheses are matched but never added, so
	 * grouping shows only in the shape of the tree.
	 */
	public final void atom() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST atom_AST = null;
		
		try {      // for error handling
			switch ( LA(1)) {
			case LPAREN:
			{
				match(LPAREN);
				expr();
				astFactory.addASTChild(currentAST, returnAST);
				match(RPAREN);
				atom_AST = (AST)currentAST.root;
				break;
			}
			case IDENTIFIER:
			{
				AST tmp10_AST = null;
				tmp10_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp10_AST);
				match(IDENTIFIER);
				atom_AST = (AST)currentAST.root;
				break;
			}
			default:
			{
				// Any other token, including end of input where an operand is expected, is a
				// syntax error.
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_2);
		}
		returnAST = atom_AST;
	}
	
	
	/**
	 * Indexed by token type, so the order must stay aligned with the type constants.
	 */
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"LPAREN",
		"RPAREN",
		"OR",
		"AND",
		"MATCHS",
		"NOT_MATCHS",
		"CONTAINS",
		"STARTS_WITH",
		"ENDS_WITH",
		"IDENTIFIER",
		"WS"
	};
	
	protected void buildTokenTypeASTClassMap() {
		// A null map makes the ASTFactory create its default node type for every token.
		tokenTypeToASTClassMap=null;
	};
	
	/**
	 * Recovery sets: each rule passes its own to recover, which skips tokens until it meets one in
	 * the set.
	 */
	private static final long[] mk_tokenSet_0() {
		long[] data = { 32L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());
	private static final long[] mk_tokenSet_1() {
		long[] data = { 224L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_1 = new BitSet(mk_tokenSet_1());
	private static final long[] mk_tokenSet_2() {
		long[] data = { 8160L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_2 = new BitSet(mk_tokenSet_2());
	
	}
