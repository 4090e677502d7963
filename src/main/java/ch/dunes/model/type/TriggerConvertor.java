/*
 * Stores any Serializable object as Base64 text of its Java serialization stream and restores it
 * with an ObjectInputStream.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.jboss.util.Base64;

public class TriggerConvertor implements Convertor
{
  
 
  /**
   * Null input returns null. A null decode result, a NumberFormatException from decoding, stream
   * errors and classes missing at read time all become a ConvertorException, with the cause
   * attached where there is one.
   */
  public Object toObject(String value, IObjectFactory factory, ConvertorContext context) throws ConvertorException
  {
    try 
    {
      if (value !=null) 
      {
        byte[] data = Base64.decode(value);
        if (data == null) throw new ConvertorException("Bad POJO datas");
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        ObjectInputStream ois = new ObjectInputStream(bais);
        return ois.readObject();
      }
    } 
    catch (NumberFormatException e1) 
    {
      throw new ConvertorException("Bad Base64 file format", e1);
    } 
    catch (IOException e1) 
    {
      throw new ConvertorException("Unable to re-create object from datas", e1);
    }
    catch (ClassNotFoundException e1) 
    {
      throw new ConvertorException("Missing class to decode object", e1);
    }
    return null;
  }



  /**
   * A value that cannot be serialized raises an IOException, reported with its class name.
   * Flushing the ObjectOutputStream before toByteArray puts its buffered bytes into the array.
   */
  public void toString(StringBuffer sb, Object value, ConvertorContext context) throws ConvertorException
  {
    try 
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      oos.writeObject(value);
      oos.flush();
      baos.flush();
      sb.append(Base64.encodeBytes(baos.toByteArray()));
    } 
    catch (IOException e) 
    {
      throw new ConvertorException("Unable to serialize object of class : "+value.getClass().getName(),e);
    }
  }

}
