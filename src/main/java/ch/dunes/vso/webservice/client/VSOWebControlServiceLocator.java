package ch.dunes.vso.webservice.client;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;

/**
 * Finds the VSOWebControl web service ("webservice" port, Axis 1.4 RPC): each call of the
 * returned VSOWebControl is sent as the operation of the same name, its data classes mapped to
 * the types of the server's deployment (server-config.wsdd).
 */
public class VSOWebControlServiceLocator {

	/** Namespace of the service's operations and types, as deployed on the server. */
	public static final String NAMESPACE = "urn:vso-webcontrol";

	private static final Class[] BEANS = { Workflow.class, WorkflowParameter.class, WorkflowToken.class,
			WorkflowTokenAttribute.class };

	private final Service service = new Service();

	public VSOWebControlServiceLocator() {
		for (Class bean : BEANS) {
			QName qname = new QName(NAMESPACE, bean.getSimpleName());
			service.getTypeMappingRegistry().getDefaultTypeMapping().register(bean, qname,
					new BeanSerializerFactory(bean, qname), new BeanDeserializerFactory(bean, qname));
		}
	}

	/**
	 * The XML type of a Java type: its mapping, or a SOAP array for an array.
	 */
	private QName xmlType(Class type) {
		if (type.isArray())
			return org.apache.axis.Constants.SOAP_ARRAY;
		return ((org.apache.axis.encoding.TypeMapping) service.getTypeMappingRegistry().getDefaultTypeMapping()).getTypeQName(type);
	}

	public VSOWebControl getwebservice(final URL portAddress) throws ServiceException {
		return (VSOWebControl) Proxy.newProxyInstance(VSOWebControl.class.getClassLoader(),
				new Class[] { VSOWebControl.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getDeclaringClass() == Object.class)
							return method.invoke(this, args);
						Call call = (Call) service.createCall();
						call.setTargetEndpointAddress(portAddress);
						call.setOperationName(new QName(NAMESPACE, method.getName()));
						Class[] types = method.getParameterTypes();
						for (int i = 0; i < types.length; i++)
							call.addParameter("arg" + i, xmlType(types[i]), types[i], ParameterMode.IN);
						Class returnType = method.getReturnType();
						if (returnType == void.class)
							call.setReturnType(org.apache.axis.Constants.XSD_ANYTYPE);
						else
							call.setReturnType(xmlType(returnType), returnType);
						return call.invoke(args == null ? new Object[0] : args);
					}
				});
	}
}
