package cbsw;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.helpers.DefaultValidationEventHandler;

/**
 * <hr>
 * {@link Cbsw}
 *
 * A container class for the utilities library
 */
public class Cbsw {

  /** Unmarshall a possibly remote XML configuration file
   * @return JAXB unmarshalled object
   *
   */
  public static Object unmarshal(String name, Class ... classes)
  {
    // Returns null when the file cannot be fetched or read; a JAXB failure ends the JVM instead,
    // with status 1.
    Object retval=null;
    
    try {
      // use a local file of the same name, or download a copy
      URL url = new URL(name);
      // The last path segment names the local file, so a URL ending in "/" yields an empty name,
      // and a path of "/" alone none, which returns null.
      String[] urlParts=url.getPath().split("/");
      if(urlParts.length==0) throw new IOException("No file name in "+name);
      String fileName=urlParts[urlParts.length-1];
      File file = new File(fileName);
      // A readable local file of that name takes precedence; otherwise the remote copy is saved as
      // "www-" plus the name, overwriting any earlier download.
      if(!file.canRead())
      {
        try(InputStream in=url.openStream()) {
          Files.copy(in, Paths.get("www-"+fileName),StandardCopyOption.REPLACE_EXISTING);
        }
        file = new File("www-"+fileName);
      }
      JAXBContext context = JAXBContext.newInstance(classes);
      Unmarshaller unm = context.createUnmarshaller();
      // The default handler makes the first validation warning or error abort the unmarshal.
      unm.setEventHandler(new DefaultValidationEventHandler());
      System.out.println("Unmarshalling configuration from "+file.getAbsolutePath());
      retval=unm.unmarshal(file);
    } catch (JAXBException e) {
      e.printStackTrace();
      System.exit(1);
    } catch (IOException e) {
      System.err.println("Cbsw.unmarshal() Warning: "+e.getMessage());
    }
    return retval;
  }
  
  /**
   * The name is "method|arg|arg": zero to two String arguments choose the static method signature;
   * more than two parts are silently ignored.
   */
  public static void exec(Class<?> cls, String name)
  {
    System.out.println("Cbsw.exec() ["+name+"]");
    String[] command=name.split("\\|");
    
    try {
      if(command.length==1)
      {
        java.lang.reflect.Method method = cls.getMethod(command[0]);
        // The receiver is ignored for static methods, so only static methods of cls work here.
        method.invoke(cls);
      } else if(command.length==2)
      {
        java.lang.reflect.Method method = cls.getMethod(command[0],String.class);
        method.invoke(cls,command[1]);
      } else if(command.length==3)
      {
        java.lang.reflect.Method method = cls.getMethod(command[0],String.class,String.class);
        method.invoke(cls,command[1],command[2]);
      }
    } catch (Exception e) {
      // Any lookup or invocation failure is only logged, never propagated.
      System.out.println("Cbsw.exec(): "+e.toString()+ " for "+cls.toString()+"["+name+"]");
    }
  }
}
