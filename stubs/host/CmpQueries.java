/*
 * Stand-in for two pieces of the JBoss 4 host's CMP engine that OpenEJB's CMP container lacks (the
 * host program is not rebuilt; see ServerHost):
 * - dynamic JBossQL: an ejbSelect method taking (String query, Object[] args), such as the entity
 *   beans' ejbSelectGeneric, runs the query it is handed with its arguments as ?1..?n. JBossQL's
 *   LCASE/UCASE become JPQL's LOWER/UPPER, a trailing OFFSET/LIMIT (a number or ?n) becomes the
 *   first row and row count of the query.
 * - finders that return values: OpenEJB's homes hand back entities only, so a finder whose ejb-jar
 *   query selects a value (COUNT, DISTINCT field) returns the query's values in a Collection, and a
 *   finder typed List returns at most as many entities as its last argument (JBossQL's LIMIT ?n).
 *   ServerHost rebinds the local homes that have such finders with bindHomes after the boot.
 * The container takes the engine through its CmpEngineFactory setting (ServerHost).
 */
package host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.openejb.BeanContext;
import org.apache.openejb.BeanType;
import org.apache.openejb.OpenEJBException;
import org.apache.openejb.RpcContainer;
import org.apache.openejb.core.cmp.CmpCallback;
import org.apache.openejb.core.cmp.CmpEngine;
import org.apache.openejb.core.cmp.ProxyFactory;
import org.apache.openejb.core.cmp.jpa.JpaCmpEngine;
import org.apache.openejb.core.cmp.jpa.JpaCmpEngineFactory;
import org.apache.openejb.loader.SystemInstance;
import org.apache.openejb.spi.ContainerSystem;
import org.apache.openjpa.persistence.OpenJPAQuery;

public class CmpQueries extends JpaCmpEngineFactory {

	/** The parameters of a dynamic JBossQL select method. */
	private static final String DYNAMIC = "(java.lang.String,java.lang.Object[])";

	private static final Pattern ROWS = Pattern.compile("(?i)(?:\\s+OFFSET\\s+(\\?\\d+|\\d+))?(?:\\s+LIMIT\\s+(\\?\\d+|\\d+))?\\s*$");

	@Override
	public CmpEngine create() throws OpenEJBException {
		return new Engine(getCmpCallback());
	}

	/** The CMP engine of the container, with the dynamic selects. */
	static class Engine extends JpaCmpEngine {
		private final CmpCallback callback;

		Engine(CmpCallback callback) {
			super(callback);
			this.callback = callback;
		}

		@Override
		public List<Object> queryBeans(BeanContext beanContext, String signature, Object[] args) throws FinderException {
			if (!signature.endsWith(DYNAMIC))
				return super.queryBeans(beanContext, signature, args);
			List<Object> results = run(entityManager(beanContext), (String) args[0], (Object[]) args[1]);
			for (Object value : results)
				if (value instanceof EntityBean) {
					callback.setEntityContext((EntityBean) value);
					callback.ejbActivate((EntityBean) value);
				}
			return results;
		}
	}

	/** Runs a JBossQL query with its arguments as ?1..?n. */
	static List<Object> run(EntityManager entityManager, String jbossQl, Object[] args) throws FinderException {
		if (args == null)
			args = new Object[0];
		String ql = jbossQl.replaceAll("(?i)\\bLCASE\\s*\\(", "LOWER(").replaceAll("(?i)\\bUCASE\\s*\\(", "UPPER(");
		Matcher rows = ROWS.matcher(ql);
		rows.find();
		Integer first = rowValue(rows.group(1), args);
		Integer max = rowValue(rows.group(2), args);
		List<Object> values = new ArrayList<Object>(Arrays.asList(args));
		try {
			// OpenJPA wants ?1..?n in a row: each parameter named gets the next number
			Matcher parameter = Pattern.compile("\\?(\\d+)").matcher(likePatterns(ql.substring(0, rows.start()), values));
			StringBuffer jpql = new StringBuffer();
			List<Object> bound = new ArrayList<Object>();
			while (parameter.find()) {
				bound.add(values.get(Integer.parseInt(parameter.group(1)) - 1));
				parameter.appendReplacement(jpql, "?" + bound.size());
			}
			parameter.appendTail(jpql);
			Query query = entityManager.createQuery(jpql.toString());
			bind(query, bound.toArray());
			if (first != null)
				query.setFirstResult(first.intValue());
			if (max != null)
				query.setMaxResults(max.intValue());
			return new ArrayList<Object>(query.getResultList());
		}
		catch (RuntimeException ex) {
			FinderException fe = new FinderException("Unable to run '" + jbossQl + "': " + ex.getMessage());
			fe.initCause(ex);
			throw fe;
		}
	}

	/**
	 * JPQL takes a LIKE pattern only as a literal or a parameter: a pattern JBossQL builds with
	 * LOWER/UPPER/CONCAT of literals and parameters is worked out here and bound as a new parameter.
	 */
	private static String likePatterns(String ql, List<Object> values) {
		StringBuilder out = new StringBuilder();
		Matcher like = Pattern.compile("(?i)\\bLIKE\\s+(?=(LOWER|UPPER|CONCAT)\\s*\\()").matcher(ql);
		int pos = 0;
		while (like.find(pos)) {
			out.append(ql, pos, like.end());
			int[] at = { like.end() };
			values.add(pattern(ql, at, values));
			out.append('?').append(values.size());
			pos = at[0];
		}
		return out.append(ql.substring(pos)).toString();
	}

	/** The value of a pattern expression at at[0]: 'literal', ?n, LOWER(x), UPPER(x) or CONCAT(x, y). */
	private static String pattern(String ql, int[] at, List<Object> values) {
		while (Character.isWhitespace(ql.charAt(at[0])))
			at[0]++;
		char c = ql.charAt(at[0]);
		if (c == '\'') {
			StringBuilder literal = new StringBuilder();
			for (at[0]++; ql.charAt(at[0]) != '\'' || (at[0] + 1 < ql.length() && ql.charAt(at[0] + 1) == '\''); at[0]++) {
				if (ql.charAt(at[0]) == '\'')
					at[0]++;
				literal.append(ql.charAt(at[0]));
			}
			at[0]++;
			return literal.toString();
		}
		if (c == '?') {
			int start = ++at[0];
			while (at[0] < ql.length() && Character.isDigit(ql.charAt(at[0])))
				at[0]++;
			Object value = values.get(Integer.parseInt(ql.substring(start, at[0])) - 1);
			return value == null ? null : value.toString();
		}
		int open = ql.indexOf('(', at[0]);
		String function = ql.substring(at[0], open).trim().toUpperCase();
		at[0] = open + 1;
		List<String> operands = new ArrayList<String>();
		while (true) {
			operands.add(pattern(ql, at, values));
			while (Character.isWhitespace(ql.charAt(at[0])))
				at[0]++;
			if (ql.charAt(at[0]++) == ')')
				break;
		}
		if (function.equals("CONCAT"))
			return operands.get(0) == null || operands.get(1) == null ? null : operands.get(0) + operands.get(1);
		if (operands.get(0) == null)
			return null;
		return function.equals("LOWER") ? operands.get(0).toLowerCase() : operands.get(0).toUpperCase();
	}

	private static Integer rowValue(String value, Object[] args) {
		if (value == null)
			return null;
		if (value.startsWith("?"))
			return ((Number) args[Integer.parseInt(value.substring(1)) - 1]).intValue();
		return Integer.valueOf(value);
	}

	/** Binds each argument whose ?n the query names (a row limit's argument is not named). */
	private static void bind(Query query, Object[] args) {
		for (int i = 0; i < args.length; i++) {
			try {
				query.getParameter(i + 1);
			}
			catch (IllegalArgumentException absent) {
				continue;
			}
			query.setParameter(i + 1, args[i]);
		}
	}

	static EntityManager entityManager(BeanContext beanContext) {
		try {
			return (EntityManager) beanContext.getJndiEnc().lookup(JpaCmpEngine.CMP_PERSISTENCE_CONTEXT_REF_NAME);
		}
		catch (NamingException ex) {
			throw new EJBException(ex);
		}
	}

	/**
	 * Rebinds the local homes of the CMP entities at root/openejb/local/prefix+ejb-name whose finders
	 * include value or limited finders with homes that run those finders.
	 */
	public static void bindHomes(Context root, String prefix) throws NamingException {
		ContainerSystem containers = SystemInstance.get().getComponent(ContainerSystem.class);
		for (BeanContext beanContext : containers.deployments()) {
			if (beanContext.getComponentType() != BeanType.CMP_ENTITY || beanContext.getLocalHomeInterface() == null)
				continue;
			ValueFinders finders = new ValueFinders(beanContext);
			boolean needed = false;
			for (Method method : beanContext.getLocalHomeInterface().getMethods())
				needed |= finders.runsHere(method);
			if (!needed)
				continue;
			String name = "openejb/local/" + prefix + beanContext.getEjbName();
			finders.home = root.lookup(name);
			root.rebind(name, Proxy.newProxyInstance(beanContext.getClassLoader(), finders.home.getClass().getInterfaces(), finders));
		}
	}

	/** A local home whose value and limited finders run their queries here; all else goes to the container's home. */
	static class ValueFinders implements InvocationHandler {
		private final BeanContext beanContext;
		private final Map<Method, Boolean> here = new ConcurrentHashMap<Method, Boolean>();
		Object home;

		ValueFinders(BeanContext beanContext) {
			this.beanContext = beanContext;
		}

		/** A finder typed List, or one whose query selects something else than OBJECT(...). */
		boolean runsHere(Method method) {
			Boolean result = here.get(method);
			if (result == null) {
				result = Boolean.FALSE;
				if (method.getName().startsWith("find") && !method.getName().equals("findByPrimaryKey")) {
					if (method.getReturnType() == List.class)
						result = Boolean.TRUE;
					else {
						EntityManager entityManager = entityManager(beanContext).getEntityManagerFactory().createEntityManager();
						try {
							Query query = namedQuery(entityManager, method);
							String ql = query == null ? "SELECT OBJECT(" : query.unwrap(OpenJPAQuery.class).getQueryString();
							result = Boolean.valueOf(!ql.replaceAll("\\s+", " ").toUpperCase().matches("SELECT (DISTINCT )?OBJECT\\s*\\(.*"));
						}
						finally {
							entityManager.close();
						}
					}
				}
				here.put(method, result);
			}
			return result.booleanValue();
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (!runsHere(method)) {
				try {
					return method.invoke(home, args);
				}
				catch (InvocationTargetException ex) {
					throw ex.getCause();
				}
			}
			Query query = namedQuery(entityManager(beanContext), method);
			if (query == null)
				throw new FinderException("No query defined for method " + method.getName());
			Object[] values = args == null ? new Object[0] : args;
			try {
				bind(query, values);
				if (method.getReturnType() == List.class)
					query.setMaxResults(((Number) values[values.length - 1]).intValue());
				List<Object> results = new ArrayList<Object>();
				ProxyFactory proxies = null;
				for (Object value : query.getResultList()) {
					if (value instanceof EntityBean) {
						if (proxies == null)
							proxies = new ProxyFactory(beanContext);
						value = proxies.createLocalProxy((EntityBean) value, (RpcContainer) beanContext.getContainer());
					}
					results.add(value);
				}
				return results;
			}
			catch (RuntimeException ex) {
				FinderException fe = new FinderException(method.getName() + ": " + ex.getMessage());
				fe.initCause(ex);
				throw fe;
			}
		}

		/** The finder's query, under its name with parameter types, else its plain name (as the container names it). */
		private Query namedQuery(EntityManager entityManager, Method method) {
			StringBuilder name = new StringBuilder(beanContext.getAbstractSchemaName()).append('.').append(method.getName());
			String shortName = name.toString();
			if (method.getParameterTypes().length > 0) {
				name.append('(');
				for (int i = 0; i < method.getParameterTypes().length; i++)
					name.append(i > 0 ? "," : "").append(method.getParameterTypes()[i].getCanonicalName());
				name.append(')');
			}
			for (String queryName : new String[] { name.toString(), shortName }) {
				try {
					return entityManager.createNamedQuery(queryName);
				}
				catch (IllegalArgumentException absent) {
					// try the next name
				}
			}
			return null;
		}
	}
}
