/*
 * Converts objects to and from strings using Java serialization wrapped in Base64: toString
 * serializes and appends the encoded text, and toObject decodes and deserializes it. Class names
 * are resolved against the class loaders of the modules in the ModulesFactory given to the
 * constructor, so classes found only inside a plug-in module can be restored.
 */
package ch.dunes.vso.sdk;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.type.Convertor;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Collection;

import org.jboss.util.Base64;

/**
 * POJOConvertor, use to convert a String into a POJO.
 * 
 *
 */
public class POJOConvertor implements Convertor {

	/**
	 * Inner class that reads the enclosing convertor's moduleFactory on every class lookup.
	 */
	public class LocalObjectInputStream extends ObjectInputStream {

	    public LocalObjectInputStream(InputStream in) throws IOException {
			super(in);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			// Loaders are tried in the iteration order of the module map's values, and the first
			// that loads the name wins. Passing false to Class.forName skips static initializers.
			Collection<SDKModuleDescription> modules = moduleFactory.getModules().values();
			String className = desc.getName();
			for(SDKModuleDescription md : modules)
			{
				Class clazz = null;
				// Try to load the class from each module class loader
				try
				{
					clazz = Class.forName(className, false, md.getClassLoader());
				}
				catch(ClassNotFoundException ex)
				{
					clazz = null;
				}
				if (clazz!=null)
					return clazz;
			}
			throw new ClassNotFoundException(className);
		}
    }

	
	private ModulesFactory moduleFactory;

	public POJOConvertor(ModulesFactory factory) {
		moduleFactory = factory;
	}

	public Object toObject(String value, IObjectFactory factory, ConvertorContext context) throws ConvertorException {
		if (value!=null)
		{
			try {
				byte[] datas = Base64.decode(value);
				// A null decode result is reported as bad data before any stream is built.
				if (datas==null)
					throw new ConvertorException("Bad POJO datas");
				ByteArrayInputStream in = new ByteArrayInputStream(datas);
				ObjectInputStream objectInput = new LocalObjectInputStream(in);
				return objectInput.readObject();
			} catch (NumberFormatException e) {
				throw new ConvertorException("Bad Base64 file format", e);
			} catch (IOException e) {
				throw new ConvertorException("Unable to re-create object from datas", e);
			} catch (ClassNotFoundException e) {
				// no module class loader knows the serialized class
				throw new ConvertorException("Missing class to decode object", e);
			}
		}
		else
			return null;
	}

	/**
	 * Flushes so every serialized byte reaches the array before encoding. A value that is not
	 * serializable surfaces as an IOException wrapped in ConvertorException.
	 */
	public void toString(StringBuffer buffer, Object value, ConvertorContext context) throws ConvertorException {
    	try {
    		ByteArrayOutputStream out = new ByteArrayOutputStream();
    		ObjectOutputStream objectStream = new ObjectOutputStream(out);
    		objectStream.writeObject(value);
    		objectStream.flush();
    		out.flush();
    		String encoded = Base64.encodeBytes(out.toByteArray());
			buffer.append(encoded);
		} catch (IOException e) {
			throw new ConvertorException("Unable to serialize object of class : "+value.getClass().getName(), e);
		}
	}

}
