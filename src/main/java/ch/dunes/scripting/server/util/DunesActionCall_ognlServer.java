/*
 * Runs a server-side script action when an OGNL expression calls "call" on a DunesActionCall
 * target. The factory is read from the OGNL context under "__vsoFactory", and the script module
 * comes from the target. The arguments are wrapped as StringRepresentation values and executed
 * through ServerActionHelper. The result is then converted back to a Java object in Remote mode. A
 * missing factory, any other method name and every static call end in MethodFailedException.
 */
package ch.dunes.scripting.server.util;

import ch.dunes.model.StringRepresentation;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.ognl.DunesActionCall;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.model.util.ServerActionHelper;

import java.util.Map;
import java.util.Vector;

import ognl.MethodAccessor;
import ognl.MethodFailedException;

import org.jboss.logging.Logger;

public class DunesActionCall_ognlServer implements MethodAccessor
{
   protected static Logger log = Logger.getLogger(DunesActionCall_ognlServer.class);

   /** {@inheritDoc} */
   public Object callMethod(Map context, Object target, String methodName, Object[] args) throws MethodFailedException
   {
      IVSOFactoryClient factory = null;
      // A null context is treated like a missing factory and reaches the final throw.
      Object contextFactory = (context != null) ? context.get("__vsoFactory") : null;
      if (contextFactory instanceof IVSOFactoryClient)
      {
         factory = (IVSOFactoryClient) contextFactory;
         // The target must be a DunesActionCall; this cast sits outside the try, so a mismatch is
         // not wrapped in MethodFailedException.
         ScriptModule module = ((DunesActionCall) target).getScriptModule();
         
         if ("call".equals(methodName))
         {
            try
            {
               // Offset 0 converts every argument, so a call with three arguments sends three
               // representations.
               StringRepresentation[] newArgs = extractStringRepresentation(args, 0);
               StringRepresentation rep = null;
               
               // The script text and the action's full name both come from the same module as the
               // target.
               rep = ServerActionHelper.executeServerAction(factory, module, module
                     .getScriptModuleContent().getScript(), newArgs, -1, false, module
                     .getActionFullName());
               
               // A null representation is returned as null without any conversion.
               if (rep == null)
                  return null;
               return rep.fetchObjectValue(factory, new ConvertorContext(ConvertorContext.Mode.Remote));
            }
            catch (Exception e)
            {
               // Any failure, including a conversion error on the arguments, is rethrown with its
               // message prefixed by ", ".
               throw new MethodFailedException(", " + e.getMessage(), "call", e);
            }
         }
         
         // Only "call" is handled; every other name fails with the name given as the failing
         // method.
         throw new MethodFailedException(", Static method '" + methodName + "' not found", methodName, null);
      }
      
      throw new MethodFailedException(
            ", Property '__vsoFactory' not set in the context, unable to get a VSOFactory", "ROOT", null);
   }

   /** {@inheritDoc} */
   public Object callStaticMethod(Map context, Class targetClass, String methodName, Object[] args)
         throws MethodFailedException
   {
      // Static invocation is never supported through this accessor.
      throw new MethodFailedException(this, "No static method", null);
   }

   private StringRepresentation[] extractStringRepresentation(Object[] args, int offset)
         throws UnsupportedTypeException, ConvertorException
   {
      // A null args array leaves this empty, so a zero-length array is returned.
      Vector<StringRepresentation> result = new Vector<StringRepresentation>();
      
      if (args != null)
      {
         for (int i = offset; i < args.length; i++)
         {
            StringRepresentation rep = new StringRepresentation(args[i]);
            result.add(rep);
         }
      }
      StringRepresentation[] toReturn = new StringRepresentation[result.size()];
      result.toArray(toReturn);
      return toReturn;
   }
}
