/*
 * Supplies fixed login answers taken at construction: application and user name, password, token
 * and SSO lifetimes and the SSO flag, each getter handing its value back unchanged. The role
 * picker flag is never set here, so it stays false and roles callbacks are skipped.
 */
package cern.accsoft.security.rba.login;

import cern.accsoft.security.rba.Role;
import cern.accsoft.security.rba.spi.Constants;

import java.util.Date;

public class DefaultCallbackHandler extends AbstractCallbackHandler {

   private final String appName;
   private final String userName;
   private final char[] userPasswd;
   private final int tokenLifetime; 
   private final int SSOLifetime; 

   public DefaultCallbackHandler(String appName, String userName, char[] userPasswd) {
      // Short form: default token lifetime, SSO off, default SSO lifetime.
      this(appName, userName, userPasswd, Constants.DEFAULT_TOKEN_LIFETIME, false, Constants.DEFAULT_SSO_LIFETIME);
   }

   public DefaultCallbackHandler(String appName, String userName, char[] userPasswd, 
         int tokenLifetime, boolean useSSO, int SSOLifetime) {
      this.appName = appName;
      this.userName = userName;
      this.userPasswd = userPasswd;
      this.tokenLifetime = tokenLifetime; 
      setUseSSO(useSSO);
      this.SSOLifetime = SSOLifetime; 
   }

   @Override
   protected String getApplicationName() {
      return this.appName;
   }

   @Override
   protected String getUserName() {
      return this.userName;
   }

   @Override
   protected char[] getUserPassword() {
      // Returns the caller's array itself, so clearing it outside also changes what later
      // callbacks receive.
      return userPasswd;
   }

   @Override
   protected int getTokenLifetime() {
      return tokenLifetime;
   }

   @Override
   protected int getSSOLifetime() {
      return SSOLifetime;
   }

   @Override
   protected Role[] getSelectedRoles(Role[] availableRoles, Role[] selectedRoles, Date sessionStart) {
      return null;
   }

   @Override
   protected void reset() {
      // do nothing
   }
}
