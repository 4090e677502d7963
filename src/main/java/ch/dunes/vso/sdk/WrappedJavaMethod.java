package ch.dunes.vso.sdk;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

/**
 * A method of a plug-in object as scripts call it: the Java methods whose name (and, for
 * annotated functions, signature) the translator matches, called on the wrapped object with the
 * script arguments converted; the first one whose parameter count fits is taken.
 */
public class WrappedJavaMethod extends BaseFunction {

	private static final long serialVersionUID = 1L;

	private final IWrapperFactory factory;
	private final DynamicWrapperTranslator translator;
	private final String scriptingName;
	private final DynamicWrapper owner;

	public WrappedJavaMethod(IWrapperFactory factory, DynamicWrapperTranslator translator, String scriptingName, DynamicWrapper owner) {
		this.factory = factory;
		this.translator = translator;
		this.scriptingName = scriptingName;
		this.owner = owner;
	}

	/** Whether the wrapper's Java class has a method that this name matches. */
	public boolean methodExists(DynamicWrapper wrapper) {
		Class clazz = wrapper.getJavaObject() != null ? wrapper.getJavaObject().getClass() : wrapper.getWrappedClass();
		if (clazz != null) {
			for (Method m : clazz.getMethods()) {
				if (translator.isMatching(m)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		DynamicWrapper target = (thisObj instanceof DynamicWrapper) ? (DynamicWrapper) thisObj : owner;
		Object javaObject = target.getJavaObject();
		if (javaObject == null) {
			throw new EvaluatorException("Method '" + scriptingName + "' called on a " + target.getClassName() + " prototype");
		}
		int count = args == null ? 0 : args.length;
		for (Method m : javaObject.getClass().getMethods()) {
			if (m.getParameterTypes().length == count && translator.isMatching(m)) {
				Object[] realArgs = new Object[count];
				for (int i = 0; i < count; i++) {
					realArgs[i] = DynamicWrapperHelper.convertArgument(args[i], m.getParameterTypes()[i]);
				}
				try {
					return DynamicWrapperHelper.javaToJS(scope, m.invoke(javaObject, realArgs));
				} catch (IllegalAccessException e) {
					throw new EvaluatorException("Unable to call '" + scriptingName + "' : " + e.getMessage());
				} catch (InvocationTargetException e) {
					Throwable cause = e.getTargetException();
					throw new EvaluatorException(cause.getClass().getName() + ": " + cause.getMessage());
				}
			}
		}
		throw new EvaluatorException("No method '" + scriptingName + "' with " + count + " argument(s) on " + target.getClassName()
				+ (factory != null ? " (plug-in " + factory.getWrapperName() + ")" : ""));
	}

	@Override
	public String getFunctionName() {
		return scriptingName;
	}
}
