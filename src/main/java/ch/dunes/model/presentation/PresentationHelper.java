/*
 * Searches a presentation tree for elements whose OGNL qualifiers or group descriptions refer to a
 * parameter as #name, and applies a reflective callback to every element. The search passes one
 * Result through a recursive walk. Its restriction starts at BEFORE and switches to START_FROM_NOW
 * once the walk reaches the PresentationParameter with that name. From then on, qualifier matches
 * are collected into its element list, and containsReference decides what counts as a reference.
 */
package ch.dunes.model.presentation;

import ch.dunes.model.type.TypeQualifierValue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PresentationHelper {

	private static enum Restriction {
		BEFORE, START_FROM_NOW
	};

	/**
	 * Mutable state shared by the whole walk, so a switch made inside a nested group also holds
	 * for the later siblings of outer groups.
	 */
	private static class Result {
		public Restriction restriction;
		public boolean isForWebform;
		public Vector<PresentationElement> elements;

		public Result() {
			this.isForWebform = false;
			this.elements = new Vector<PresentationElement>();
		}
	}

	/**
	 * Find the presentation elements of the presentation that might be using
	 * the value of the parameter named parameterName.
	 */
	public static Vector<PresentationElement> findPresentationElementsUsingParameter(
			Presentation presentation, String parameterName,
			boolean isForWebform) {
		List list = presentation.getElements();
		Result r = new Result();
		r.restriction = Restriction.BEFORE;
		r.isForWebform = isForWebform;
		for (PresentationElement e : (List<PresentationElement>) list) {
			getParametersUsingParameter(e, parameterName, r);
			if ((r.restriction != Restriction.START_FROM_NOW)
					&& (e instanceof PresentationParameter)) {
				if (((PresentationParameter) e)
						.isParameterNamed(parameterName)) {
					r.restriction = Restriction.START_FROM_NOW;
				}
			}
		}
		return r.elements;
	}

	/**
	 * We browse all the presentation to find elements that might contain
	 * reference to the parameter named parameterName. These elements are
	 * collected in r.elements.
	 */
	private static void getParametersUsingParameter(PresentationElement element,
			String parameterName, Result r) {
		boolean found = false;
		// Qualifier values are tested only after the named parameter has been passed, and for a
		// webform validator qualifiers are skipped; the break keeps an element from being added
		// twice.
		if (r.restriction == Restriction.START_FROM_NOW) {
			for (TypeQualifierValue tq : element.getTypeQualifierValues()) {
				if ((tq.getKind() != null)
						&& (tq.getKind().equals("ognl"))) {
					if (((r.isForWebform == false) || (tq.getTypeQualifier()
							.isValidator() == false))
							&& (PresentationHelper.containsReference(tq
									.getContentValue(), parameterName))) {
						r.elements.add(element);
						found = true;
						break;
					}
				}
			}
		}
		if (element instanceof PresentationGroup) {
			PresentationGroup pg = (PresentationGroup) element;
			// Group descriptions are checked whatever the restriction, so a group placed before
			// the parameter can still be collected.
			if ((found == false) && (element.getDescription() != null)) {
				// check the description
				String desc = element.getDescription();
				if (containsReference(desc, parameterName)) {
					r.elements.add(element);
				}
			}
			for (PresentationElement e : pg.getElements()) {
				getParametersUsingParameter(e, parameterName, r);
			}
		} else if (element instanceof PresentationParameter) {
			// The matching parameter is tested while the restriction is still BEFORE, so its own
			// qualifiers never count.
			if ((r.restriction == Restriction.BEFORE)
					&& (((PresentationParameter) element)
							.isParameterNamed(parameterName))) {
				r.restriction = Restriction.START_FROM_NOW;
			}
		}
	}

	/**
	 * text must not be null, and only the first occurrence is examined. With ref myref,
	 * "here#myreference.id" finds # at 4 and endIndex 10, where the next char 'e' is a word
	 * character, so the result is false. "#myref.id" gives '.', so true, and a match at the very
	 * end is also true.
	 */
	public static boolean containsReference(String text, String refText) {
		String s = "#" + refText;
		int i = text.indexOf(s);
		if (i > -1) {
			// we need to find a non matching character
			int endIndex = i + s.length();
			if (text.length() > endIndex) {
				String iChar = text.substring(endIndex, endIndex + 1);
				return iChar.matches("\\W");
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Regular expression variant of containsReference.
	 */
	private static boolean containsReference_(String text, String refText) {
		// the reference must be followed by a non-word character or the end
		String refMatch = ".*(#" + refText + ")(\\W+.*|$)";
		// matches() must cover the whole text, and backtracking lets any occurrence of #refText
		// qualify, not only the first.
		Pattern p = Pattern.compile(refMatch);
		Matcher m = p.matcher(text);
		return m.matches();
	}

	/**
	 * Checks containsReference against eight samples 10000 times, prints mismatches to stderr and
	 * the elapsed milliseconds to stdout.
	 */
	public static void main(String[] args) {
		String testRef = "myref";
		String[] textsToTest = { "#myref.id", "here#myreference.id", "#myref",
				" #myref ", "@myref", "#nothing", "here#myref.id",
				"xxx_#myref_.id" };
		boolean[] shouldFind = { true, false, true, true, false, false, true,
				false };
		Calendar start = Calendar.getInstance();
		for (int i = 0; i < 10000; i++) {
			for (int j = 0; j < textsToTest.length; j++) {
				boolean ok = (containsReference(textsToTest[j], testRef) == shouldFind[j]);
				if (!ok) {
					System.err.print("Error: '" + textsToTest[j]
							+ "' should be " + shouldFind[j] + "\n");
				}
			}
		}
		Calendar end = Calendar.getInstance();
		long diff = end.getTimeInMillis() - start.getTimeInMillis();
		System.out.print(diff);
	}

	/**
	 * Invokes method on holder once per element in pre-order, starting with the presentation
	 * itself; an exception from invoke stops the walk and propagates.
	 */
	public static void applyOnAllPresentationElements(
			Presentation presentation, Object holder, Method method)
			throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {
		applyOnPresentationElement(presentation, holder, method);
	}

	private static void applyOnPresentationElement(PresentationElement e,
			Object holder, Method method) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		method.invoke(holder, new Object[] { e });
		if (e instanceof PresentationGroup) {
			for (PresentationElement kid : ((PresentationGroup) e)
					.getElements()) {
				applyOnPresentationElement(kid, holder, method);
			}
		}
	}
}
