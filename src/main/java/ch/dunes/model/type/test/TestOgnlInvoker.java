/*
 * JUnit 3 tests checking that OgnlInvoker.getValue resolves "#name" expressions against entries
 * put in valuesMap. Each test stores a value and evaluates an expression with a null factory,
 * edition false and a remote-mode ConvertorContext. It then passes the result to assertType, which
 * requires exactly the expected runtime class. JUnit 3 builds a new TestCase instance for each
 * test method, so valuesMap starts empty in every test.
 */
package ch.dunes.model.type.test;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.presentation.ValueConvertionException;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.OgnlInvoker;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;
import junit.framework.TestCase;

import ognl.OgnlException;

public class TestOgnlInvoker extends TestCase {
	/**
	 * Passed as null in every getValue call, so the expressions are resolved from valuesMap alone.
	 */
	IVSOFactory factory = null;
	Map<String, Object> valuesMap = new HashMap<String, Object>();
	boolean edition = false;
	ConvertorContext context = new ConvertorContext(ConvertorContext.Mode.Remote);

	public void testGetString() throws RemoteException, ValueConvertionException, OgnlException, ConvertorException, DunesServerException {
		valuesMap.put("testString", "MyString");
		assertType("java.lang.String", OgnlInvoker.getValue("#testString", factory, valuesMap, edition, context));
	}

	public void testGetBid() throws RemoteException, ValueConvertionException, OgnlException, ConvertorException, DunesServerException {
		MockBid bid = new MockBid();
		bid.date = new Date();
		bid.name = "Test";
		bid.amount = 20;
		valuesMap.put("testBid", bid);
		Object value = OgnlInvoker.getValue("#testBid", factory, valuesMap, edition, context);
		// An inner class's runtime name joins the outer class name and MockBid with "$", giving
		// ch.dunes.model.type.test.TestOgnlInvoker$MockBid.
		assertType(getClass().getName() + "$MockBid", value);
		assertType("java.lang.String", OgnlInvoker.getValue("#testBid.name", factory, valuesMap, edition, context));
		assertType("java.util.Date", OgnlInvoker.getValue("#testBid.date", factory, valuesMap, edition, context));
	}
	
	public void testGetDate() throws RemoteException, ValueConvertionException, OgnlException, ConvertorException, DunesServerException {
		valuesMap.put("testDate", new Date());
		assertType("java.util.Date", OgnlInvoker.getValue("#testDate", factory, valuesMap, edition, context));
	}

	/**
	 * Compares the exact class name, so a subclass fails; a java.sql.Timestamp would not pass as
	 * "java.util.Date".
	 */
	protected static void assertType(String expectedType, Object value) {
		Assert.assertNotNull("The object should not be null", value);
		Assert.assertTrue("Should be a " + expectedType + " but is a " + value.getClass().getName(),
				value.getClass().getName().equals(expectedType));
	}
	
	/**
	 * Public fields let the "#testBid.name" and "#testBid.date" expressions read their values
	 * directly.
	 */
	class MockBid {
		public Long id;

		public String name;

		public double amount;

		public Date date;

		public Boolean isBuyout;

		public String itemName;
	}
}
