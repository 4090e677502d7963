/*
 * JDBC helper whose static initializer and constructors print when the class is loaded and
 * created, along with its class loader. The one-argument constructor loads and initializes a
 * driver class through that same loader. getConnection then asks DriverManager for a connection.
 */
package ch.dunes.vso.sdk.test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class JDBCConnection2
{
  private Connection m_connection = null ;
  
  static {
    // Runs once, when the class is initialized, so it marks when this class's loader brings it in.
    System.out.println("LOADING !!!!!  class JDBCConnection") ;
  }
  
  public JDBCConnection2()
  {
    System.out.println("++(0)classloader : "+this.getClass().getClassLoader());
  }
  
  public JDBCConnection2(String jdbcDriver) throws ClassNotFoundException
  {
    System.out.println("++(1)classloader : "+this.getClass().getClassLoader());
    // Passing true initializes the driver class, which runs its static code; JDBC drivers register
    // themselves with DriverManager there.
    Class.forName(jdbcDriver, true, this.getClass().getClassLoader());
  }
  
  public Connection getConnection(String url, String user, String pwd) throws SQLException
  {
    // Fails early if no driver accepts the url
    DriverManager.getDriver(url) ;
    System.out.println("++getConnection()") ;
    // Reached only when getDriver has found a driver for the URL.
    return DriverManager.getConnection(url, user, pwd) ;
  }
}
