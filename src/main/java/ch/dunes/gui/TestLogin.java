/*
 * A test frame that acts as the LoginPanelDelegate for a LoginDialog. It accepts any login whose
 * user name is "test" in any case, offers a fixed list of two hosts, and leaves the accept and
 * refuse callbacks empty. main shows the frame and then the dialog, and exits the JVM after
 * ld.show() returns.
 */
package ch.dunes.gui;

import ch.dunes.util.UserToken;

import javax.swing.JFrame;

public class TestLogin extends JFrame implements LoginPanelDelegate {

   /**
    * Counts tryLogin calls.
    */
   int trycnt=0;

   /**
    * @param  args
    */
   public static void main (String[] args) {
      UIUtils.setWindowLookAndFeel();
      TestLogin tl = new TestLogin();
      LoginDialog ld = new LoginDialog(tl,tl,false);
      tl.setBounds(100,100,300,300);
      tl.show();
      ld.show();
      System.exit(0);
   }

   /**
    * @param  host
    * @param  user
    * @param  password
    * @return true if the user is "test"
    */
   public boolean tryLogin( String host, String user, char[] password) {
      trycnt++;
      // Only the user name decides the result; host and password are not checked.
      if(user.equalsIgnoreCase("test")){
         return true;
      }else{
         return false;
      }
   }

   /**
    * @param  host
    * @param  token
    */
   public void acceptLogin( String host, UserToken token) {
   }

   /**
    * @param  e
    */
   public void refuseLogin( Exception e) {
   }

   public String[] getHostList() {
      // Builds a new array on each call.
      String[] hosts = new String[2];
      hosts[0] = "localhost";
      hosts[1] = "10.0.0.12";
      return hosts;
   }

   public void clearHostList() {

   }

   public boolean isHostEditable() {
      return true;
   }

}
