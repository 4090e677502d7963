/*
 * Checks, without a server, the JBossQL text and argument array that DynamicQueryHelper builds
 * from a DunesQuery tree. String comparisons are lowercased on both sides and passed as numbered
 * parameters, and `*` wildcards turn into `%`. A max count becomes a LIMIT clause, and a count
 * query leaves it out. Raw query text is passed through unchanged, and an empty query selects
 * every row.
 */
package ch.dunes.model.ejb.server.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.dunes.query.DunesQuery;
import ch.dunes.query.QueryAnd;
import ch.dunes.query.QueryExpressionEqual;
import ch.dunes.query.QueryExpressionLike;
import ch.dunes.query.QueryNot;
import ch.dunes.query.QueryOr;
import ch.dunes.query.QueryTelkel;

import org.junit.jupiter.api.Test;

/**
 * The dynamic queries findForQuery and findCountForQuery hand to the persistence layer.
 */
class DynamicQueryHelperTest {

	private final DynamicQueryHelper helper = new DynamicQueryHelper();

	@Test
	void stringValuesAreCaseInsensitiveParametersWithWildcards() {
		// Traced: the Like gives ?1 with "Test%", and the integer Equal gives ?2 with no LCASE.
		// The null Equal inside the Not becomes IS NULL and takes no parameter, so only two
		// arguments appear. The max count 10L becomes LIMIT 10.
		DunesQuery query = new DunesQuery(new QueryAnd(new QueryExpressionLike("name", "Test*"),
				new QueryOr(new QueryExpressionEqual("version", Integer.valueOf(2)), new QueryNot(
						new QueryExpressionEqual("description", null)))), 10L);
		JBossQLQuery result = helper.convertToJBossQLSelectQuery("Workflow", query);
		assertEquals("SELECT OBJECT(c) FROM Workflow c WHERE (LCASE(c.name) LIKE LCASE(?1) AND "
				+ "(c.version = ?2 OR  NOT (c.description IS NULL))) LIMIT 10", result.getQuery());
		assertArrayEquals(new Object[] { "Test%", Integer.valueOf(2) }, result.getArgs());
	}

	@Test
	void countQueryRestartsParametersAndHasNoLimit() {
		// This select already used ?1 on the same helper, yet the count query below numbers its
		// one argument ?1 again. Its max count of 5 yields no LIMIT.
		helper.convertToJBossQLSelectQuery("Task", new DunesQuery(new QueryExpressionEqual("name", "a"), 5L));
		JBossQLQuery result = helper.convertToJBossQLCountQuery("Task", new DunesQuery(new QueryExpressionEqual(
				"name", "b"), 5L));
		assertEquals("SELECT COUNT(c) FROM Task c WHERE LCASE(c.name) = LCASE(?1)", result.getQuery());
		assertArrayEquals(new Object[] { "b" }, result.getArgs());
	}

	@Test
	void rawQueryIsKeptAndEmptyQuerySelectsAll() {
		// The QueryTelkel text is appended after WHERE as given, with no parameters taken from it.
		JBossQLQuery raw = helper.convertToJBossQLSelectQuery("WorkflowToken", new DunesQuery(new QueryTelkel(
				"c.globalState <> 'completed'")));
		assertEquals("SELECT OBJECT(c) FROM WorkflowToken c WHERE c.globalState <> 'completed'", raw.getQuery());
		// A DunesQuery with no condition gives no WHERE clause and an empty argument array.
		JBossQLQuery all = helper.convertToJBossQLSelectQuery("Package", new DunesQuery());
		assertEquals("SELECT OBJECT(c) FROM Package c", all.getQuery());
		assertEquals(0, all.getArgs().length);
	}
}
