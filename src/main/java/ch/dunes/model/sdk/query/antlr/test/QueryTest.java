/*
 * Runs the query pipeline once on a fixed string: it is lexed and parsed into an AST, the tree is
 * printed, and the tree parser turns it into a QElement whose text form is printed.
 */
package ch.dunes.model.sdk.query.antlr.test;

import antlr.collections.AST;

import ch.dunes.model.sdk.query.antlr.QueryLexer;
import ch.dunes.model.sdk.query.antlr.QueryParser;
import ch.dunes.model.sdk.query.antlr.QueryTreeParser;
import ch.dunes.model.sdk.query.objs.QElement;

import java.io.StringReader;

public class QueryTest
{
	public static void main(String[] args)
	{
		try
		{
			QueryLexer lexer = new QueryLexer(new StringReader("${this}.key==bibli==3"));

			QueryParser parser = new QueryParser(lexer);
			// expr() must run before getAST(), which returns the tree built by this parse.
			parser.expr();
			
			AST ast = parser.getAST();
			
			// Display tree as numeric sexpr
			System.out.println ( "-> '"+ast.toStringTree()+"'" );
			QElement elem = new QueryTreeParser().expr(ast);
			System.out.println (elem.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
