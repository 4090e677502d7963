/*
 * Searches stored workflows with findForQuery, and log events with a LogFactory session. Setup
 * stores three workflows in a new category and keeps "Copy Files" as copy, whose category id
 * confines most queries to these three rows. The tests check matching that ignores case,
 * wildcards, negation, null conditions and the gap between total count and returned elements. They
 * also check a log search by text and a purge that keeps only the newest events per originator.
 */
package ch.dunes.model.ejb.server.sessions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ch.dunes.model.client.LogQuery;
import ch.dunes.model.client.LogQueryResult;
import ch.dunes.model.dunes.LogEvent;
import ch.dunes.model.ejb.client.sessions.LogFactory;
import ch.dunes.model.ejb.client.sessions.LogFactoryHome;
import ch.dunes.model.ejb.client.sessions.VSOFactory;
import ch.dunes.model.ejb.client.sessions.VSOFactoryHome;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryAnd;
import ch.dunes.query.QueryElement;
import ch.dunes.query.QueryExpressionEqual;
import ch.dunes.query.QueryExpressionLdap;
import ch.dunes.query.QueryExpressionLike;
import ch.dunes.query.QueryNot;
import ch.dunes.query.QueryOr;
import ch.dunes.util.UserToken;
import host.ServerHarness;

/** Searches: dynamic queries built by DynamicQueryHelper (findForQuery) and log queries, run on the server. */
class FindForQueryTest {

	private static VSOFactory factory;
	/**
	 * The stored "Copy Files" workflow: the tests use its category id to confine queries, and its
	 * id as a log originator.
	 */
	private static Workflow copy;

	@BeforeAll
	static void connect() throws Exception {
		ServerHarness.start();
		for (Map.Entry<Object, Object> setting : ServerHarness.clientProperties().entrySet())
			System.setProperty((String) setting.getKey(), (String) setting.getValue());
		Object ref = new InitialContext().lookup(VSOFactoryHome.JNDI_NAME);
		factory = ((VSOFactoryHome) PortableRemoteObject.narrow(ref, VSOFactoryHome.class)).create(new UserToken("vcoadmin", "vcoadmin"), false);
		WorkflowCategory category = new WorkflowCategory(null, null);
		category.setName("search-test");
		category = factory.insertWorkflowCategory(category);
		// Names chosen so that "copy*" matches two of them ignoring case ("Copy Files", "Copy
		// folders"), and "*files" matches two ("Copy Files", "Delete files").
		for (String name : new String[] { "Copy Files", "Copy folders", "Delete files" }) {
			Workflow workflow = new Workflow(null, null);
			workflow.setName(name);
			workflow.setVersion("0.0.0");
			workflow.setWorkflowCategoryId(category.getId());
			// Stored without content, and the returned workflow carries the id and category id the
			// tests use.
			workflow = factory.insertWorkflow(workflow);
			if (name.equals("Copy Files"))
				copy = workflow;
		}
	}

	@Test
	void workflowsAreFoundByNamePatternIgnoringCase() throws Exception {
		// The lowercase pattern still matches both "Copy" names, because the query lowercases both
		// the column and the parameter.
		DunesQueryResult result = factory.findForQuery("Workflow", new DunesQuery(new QueryExpressionLike("name", "copy*")));
		assertEquals(2, result.getTotalCount());
		assertEquals(2, result.getElements().size());
		assertTrue(result.getElements().stream().allMatch(w -> ((Workflow) w).getName().startsWith("Copy")));
	}

	@Test
	void maxCountLimitsTheElementsButNotTheTotal() throws Exception {
		// With "*files" and the category, two rows match, and the trailing 1 is the max count.
		DunesQuery query = new DunesQuery(new QueryAnd(new QueryExpressionLike("name", "*files"),
				new QueryExpressionEqual("workflowCategoryId", copy.getWorkflowCategoryId())), 1);
		DunesQueryResult result = factory.findForQuery("Workflow", query);
		// The total still counts both matches, while only one element is returned because of the
		// max count.
		assertEquals(2, result.getTotalCount());
		assertEquals(1, result.getElements().size());
	}

	@Test
	void negatedAndNullConditionsSelectTheOthers() throws Exception {
		QueryElement inCategory = new QueryExpressionEqual("workflowCategoryId", copy.getWorkflowCategoryId());
		// Within the category, the negated "copy*" leaves only "Delete files".
		DunesQueryResult notCopy = factory.findForQuery("Workflow", new DunesQuery(new QueryAnd(inCategory, new QueryNot(new QueryExpressionLike("name", "copy*")))));
		assertEquals(1, notCopy.getTotalCount());
		assertEquals("Delete files", ((Workflow) notCopy.getElements().get(0)).getName());
		// None of the three workflows has a description set, so the null Equal matches all 3. The
		// Or's name "none" adds nothing.
		DunesQueryResult withoutDescription = factory.findForQuery("Workflow", new DunesQuery(new QueryAnd(inCategory,
				new QueryOr(new QueryExpressionEqual("description", null), new QueryExpressionEqual("name", "none")))));
		assertEquals(3, withoutDescription.getTotalCount());
	}

	@Test
	void aConditionTheQueryCannotExpressFindsNothing() throws Exception {
		DunesQueryResult result = factory.findForQuery("Workflow", new DunesQuery(new QueryAnd(
				new QueryExpressionLike("name", "copy*"), new QueryExpressionLdap("(cn=copy)"))));
		// Both a null result and an empty element list are accepted when the LDAP expression is
		// part of the condition.
		assertTrue(result == null || result.getElements().isEmpty());
	}

	@Test
	void logEventsOfAWorkflowAreFoundByText() throws Exception {
		Object ref = new InitialContext().lookup(LogFactoryHome.JNDI_NAME);
		// Log events come from their own session bean, reached by a separate JNDI name.
		LogFactory logs = ((LogFactoryHome) PortableRemoteObject.narrow(ref, LogFactoryHome.class)).create();
		LogQuery query = new LogQuery();
		query.setOriginatorId(copy.getId());
		// The uppercase input still finds the "Workflow created" event that storing copy logged
		// under its id.
		query.setUserInputString("CREATED");
		LogQueryResult result = logs.fetchLogEvents(query);
		assertEquals(1, result.getTotalCount());
		assertEquals("Workflow created", ((LogEvent) result.getElements().get(0)).getShortDescription());
	}

	@Test
	void logPurgeKeepsTheNewestEventsOfEachOriginator() throws Exception {
		Object ref = new InitialContext().lookup(LogFactoryHome.JNDI_NAME);
		LogFactory logs = ((LogFactoryHome) PortableRemoteObject.narrow(ref, LogFactoryHome.class)).create();
		for (int i = 0; i < 3; i++) {
			// Three events share the originator "purge-test". The short pause between them keeps
			// them apart in time, so "event 2" is the newest.
			logs.insertLogEvent(0, "event " + i, "details", "dunes://purge-test", "vcoadmin", "purge-test");
			Thread.sleep(20);
		}
		// The limit of one event per originator is set only around the purge, and cleared in
		// finally so it does not outlast the call even if the call throws.
		System.setProperty("ch.dunes.max-log-events", "1");
		try {
			logs.purgeLogEventsByDistinctOriginatorId();
		}
		finally {
			System.clearProperty("ch.dunes.max-log-events");
		}
		LogQuery query = new LogQuery();
		query.setOriginatorId("purge-test");
		LogQueryResult result = logs.fetchLogEvents(query);
		assertEquals(1, result.getTotalCount());
		// Only the last event inserted is left for the originator.
		assertEquals("event 2", ((LogEvent) result.getElements().get(0)).getShortDescription());
	}
}
