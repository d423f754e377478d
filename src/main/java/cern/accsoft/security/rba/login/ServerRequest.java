/*
 * Contract for sending a parameter map to the server and getting back the raw response bytes.
 */
package cern.accsoft.security.rba.login;

import java.util.Map;

public interface ServerRequest {

    byte[] requestServer(Map<RequestParameter, Object> params) throws ServerRequestException;

    @Deprecated
    void setTimeout(int timeout);

}
