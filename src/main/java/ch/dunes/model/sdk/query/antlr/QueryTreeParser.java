/*
 * Converts the AST built by QueryParser into a tree of QElement query objects. expr recurses down
 * the tree: each operator node has two children that are converted first and then wrapped in the
 * matching QOperator or QExpression object, and each IDENTIFIER leaf becomes a QString with its
 * text. The shared _retTree field tells the caller where the walk continues after a subtree.
 */
package ch.dunes.model.sdk.query.antlr;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.collections.AST;

import ch.dunes.model.sdk.query.objs.QElement;
import ch.dunes.model.sdk.query.objs.QExpressionContains;
import ch.dunes.model.sdk.query.objs.QExpressionEndsWith;
import ch.dunes.model.sdk.query.objs.QExpressionMatchs;
import ch.dunes.model.sdk.query.objs.QExpressionNotMatchs;
import ch.dunes.model.sdk.query.objs.QExpressionStartsWith;
import ch.dunes.model.sdk.query.objs.QOperatorAnd;
import ch.dunes.model.sdk.query.objs.QOperatorOr;
import ch.dunes.model.sdk.query.objs.QString;

public class QueryTreeParser extends antlr.TreeParser       implements QueryTreeParserTokenTypes
 {
public QueryTreeParser() {
	tokenNames = _tokenNames;
}

	/**
	 * Example: the tree AND(MATCHS(a, b), c) yields QOperatorAnd(QExpressionMatchs(QString a,
	 * QString b), QString c); on return _retTree holds the sibling after the node just handled.
	 */
	public final QElement  expr(AST _t) throws RecognitionException {
		QElement q;
		
		AST expr_AST_in = (AST)_t;
		AST i = null;
		QElement b1; QElement b2;
		q=null;
		
		try {      // for error handling
			// A missing node is replaced by ASTNULL so the switch still has a type to test; it
			// falls to default and is reported as an error.
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case OR:
			{
				AST __t11 = _t;
				AST tmp11_AST_in = (AST)_t;
				match(_t,OR);
				// Descend into the children: after the first operand is converted, _retTree points
				// at the second.
				_t = _t.getFirstChild();
				b1=expr(_t);
				_t = _retTree;
				b2=expr(_t);
				_t = _retTree;
				// Going back to the operator node and taking its sibling skips the whole subtree
				// for the caller.
				_t = __t11;
				_t = _t.getNextSibling();
				q = new QOperatorOr(b1,b2);
				break;
			}
			case AND:
			{
				AST __t12 = _t;
				AST tmp12_AST_in = (AST)_t;
				match(_t,AND);
				_t = _t.getFirstChild();
				b1=expr(_t);
				_t = _retTree;
				b2=expr(_t);
				_t = _retTree;
				_t = __t12;
				_t = _t.getNextSibling();
				q = new QOperatorAnd(b1,b2);
				break;
			}
			case MATCHS:
			{
				AST __t13 = _t;
				AST tmp13_AST_in = (AST)_t;
				match(_t,MATCHS);
				_t = _t.getFirstChild();
				b1=expr(_t);
				_t = _retTree;
				b2=expr(_t);
				_t = _retTree;
				_t = __t13;
				_t = _t.getNextSibling();
				q = new QExpressionMatchs(b1,b2);
				break;
			}
			case NOT_MATCHS:
			{
				AST __t14 = _t;
				AST tmp14_AST_in = (AST)_t;
				match(_t,NOT_MATCHS);
				_t = _t.getFirstChild();
				b1=expr(_t);
				_t = _retTree;
				b2=expr(_t);
				_t = _retTree;
				_t = __t14;
				_t = _t.getNextSibling();
				q = new QExpressionNotMatchs(b1,b2);
				break;
			}
			case CONTAINS:
			{
				AST __t15 = _t;
				AST tmp15_AST_in = (AST)_t;
				match(_t,CONTAINS);
				_t = _t.getFirstChild();
				b1=expr(_t);
				_t = _retTree;
				b2=expr(_t);
				_t = _retTree;
				_t = __t15;
				_t = _t.getNextSibling();
				q = new QExpressionContains(b1,b2);
				break;
			}
			case STARTS_WITH:
			{
				AST __t16 = _t;
				AST tmp16_AST_in = (AST)_t;
				match(_t,STARTS_WITH);
				_t = _t.getFirstChild();
				b1=expr(_t);
				_t = _retTree;
				b2=expr(_t);
				_t = _retTree;
				_t = __t16;
				_t = _t.getNextSibling();
				q = new QExpressionStartsWith(b1,b2);
				break;
			}
			case ENDS_WITH:
			{
				AST __t17 = _t;
				AST tmp17_AST_in = (AST)_t;
				match(_t,ENDS_WITH);
				_t = _t.getFirstChild();
				b1=expr(_t);
				_t = _retTree;
				b2=expr(_t);
				_t = _retTree;
				_t = __t17;
				_t = _t.getNextSibling();
				q = new QExpressionEndsWith(b1,b2);
				break;
			}
			case IDENTIFIER:
			{
				i = _t;
				match(_t,IDENTIFIER);
				_t = _t.getNextSibling();
				// The leaf text becomes the QString value unchanged.
				q = new QString(i.getText());
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		}
		catch (RecognitionException ex) {
			// After reporting, the walk moves to the next sibling and q stays null if no element
			// was built, so an enclosing operator can receive a null operand.
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return q;
	}
	
	
	/**
	 * Same order as the parser's names, indexed by token type.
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
	
	}
