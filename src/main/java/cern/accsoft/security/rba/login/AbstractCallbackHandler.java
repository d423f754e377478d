/*
 * Answers login callbacks from abstract getters that subclasses supply, plus three flags held
 * here. handle walks the array in order and picks a branch by callback type. Application, user,
 * SSO, roles and reset callbacks each call their matching getters, and any other type throws. The
 * flags start false and are read afresh on every call, so a setter affects the next handle call.
 * For a user callback the name is fetched and set before the password.
 */
package cern.accsoft.security.rba.login;

import cern.accsoft.security.rba.Role;
import cern.accsoft.security.rba.spi.login.ApplicationCallback;
import cern.accsoft.security.rba.spi.login.ResetCallback;
import cern.accsoft.security.rba.spi.login.RolesCallback;
import cern.accsoft.security.rba.spi.login.SSOCallback;
import cern.accsoft.security.rba.spi.login.UserCallback;

import java.util.Date;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractCallbackHandler implements CallbackHandler {

   private static final Log LOGGER = LogFactory.getLog(AbstractCallbackHandler.class);

   protected abstract String getApplicationName();

   protected abstract String getUserName();

   protected abstract char[] getUserPassword();

   protected abstract int getTokenLifetime();
   
   protected abstract int getSSOLifetime();
   
   protected abstract Role[] getSelectedRoles(Role[] availableRoles, Role[] selectedRoles, Date sessionStart);
  
   protected abstract void reset();
   
   /**
    * Gates the roles branch of handle: while false, a RolesCallback is passed over and keeps
    * whatever selection it already carries.
    */
   private boolean rolePickerEnabled = false;
   
   /**
    * Only copied into each ApplicationCallback; nothing else in this class reads it.
    */
   private boolean useLocalSSO = false;
   
   private boolean useSSO = false;
   
   public boolean isRolePickerEnabled() {
      return rolePickerEnabled;
   }

   public void setRolePickerEnabled(boolean enabled) {
      this.rolePickerEnabled = enabled;
   }

   public boolean isUseLocalSSO() {
      return useLocalSSO;
   }

   public void setUseLocalSSO(boolean useLocalSSO) {
      this.useLocalSSO = useLocalSSO;
   }

   public boolean getUseSSO() {
      return useSSO;
   }

   public void setUseSSO(boolean useSSO) {
      this.useSSO = useSSO;
   }

   @Override
   public void handle(Callback[] cc) throws UnsupportedCallbackException {
      // Callbacks are handled in array order, so if one is unsupported, the ones before it have
      // already been filled when the exception is thrown.
      for (int i = 0; i < cc.length; i++) {
         Callback callback = cc[i];

         if (callback instanceof ApplicationCallback) {
            if (LOGGER.isDebugEnabled()) {
               LOGGER.debug("Handling application callback");
            }
            ((ApplicationCallback) callback).setName(getApplicationName());
            ((ApplicationCallback) callback).setLifetime(getTokenLifetime());
            ((ApplicationCallback) callback).setRolePickerEnabled(isRolePickerEnabled());
            ((ApplicationCallback) callback).setUseLocalSSO(isUseLocalSSO());
            ((ApplicationCallback) callback).setUseSSO(getUseSSO());
         } else if (callback instanceof UserCallback) {
            if (LOGGER.isDebugEnabled()) {
               LOGGER.debug("Handling user callback");
            }
            ((UserCallback) callback).setName(getUserName());
            ((UserCallback) callback).setPassword(getUserPassword());
         } else if (callback instanceof SSOCallback) {
            if (LOGGER.isDebugEnabled()) {
               LOGGER.debug("Handling SSO callback");
            }
            ((SSOCallback) callback).setLifetime(getSSOLifetime());
         } else if (callback instanceof RolesCallback) {
            // With the picker disabled the callback is skipped rather than rejected, so
            // getSelectedRoles is not called and no exception is raised.
            if (isRolePickerEnabled()) {
               if (LOGGER.isDebugEnabled()) {
                  LOGGER.debug("Handling roles callback");
               }
               RolesCallback rc = (RolesCallback) callback;
               // The subclass gets the callback's available roles, its current selection and the
               // session start, and whatever it returns, null included, replaces the selection.
               Role[] selectedRoles = getSelectedRoles(rc.getAvailableRoles(), 
                     rc.getSelectedRoles(), rc.getSessionStart());
               rc.setSelectedRoles(selectedRoles);
            }
         } else if (callback instanceof ResetCallback) {
            if (LOGGER.isDebugEnabled()) {
               LOGGER.debug("Handling reset callback");
            }
            // Subclasses decide what reset means; the dialog-backed handler uses it to make the
            // next name or password request prompt again.
            reset();
         } else {
            // Throwing ends the loop, so callbacks after the unsupported one are left untouched.
            throw new UnsupportedCallbackException(callback,
                  "Callback is not supported: " + callback.getClass().getName());
         }
      }
   }
}
