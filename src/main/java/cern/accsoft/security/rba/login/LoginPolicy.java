package cern.accsoft.security.rba.login;

/** 
 * Defines how the admissible roles shall be determined for obtaining tokens. 
 */
public enum LoginPolicy {

   /**
    * The admissible roles will be determined by the implementation and the settings. 
    */
   DEFAULT,
   
   /** 
    * The admissible roles will be determined by the location. 
    */
   LOCATION,
   
   /**
    * A client will try to obtain the Local, Server or Admin Tokens / roles explicitly. 
    */
   EXPLICIT;
}
