/*
 * Checks that AccessMapBuilder splits a comma-separated name list into requests sized by the
 * command, sets the command's timeout on the request, and stops after the first failing bunch.
 * RecordingRequest sits between the builder and the test server. It keeps each bunch sent and each
 * reply, or it throws without contacting the server.
 */
package cern.accsoft.security.rba.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cern.accsoft.security.rba.TestSupport;
import cern.accsoft.security.rba.TokenFormat;
import cern.accsoft.security.rba.login.RequestParameter;
import cern.accsoft.security.rba.login.ServerRequest;
import cern.accsoft.security.rba.login.ServerRequestException;
import cern.accsoft.security.rba.spi.RoleImpl;
import cern.accsoft.security.rba.spi.login.ServerRequestImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class AccessMapBuilderTest {

    /** Records each bunch it is sent and, unless told to fail, hands the request on to the stand-in. */
    private static final class RecordingRequest implements ServerRequest {
        /**
         * Bunches and replies are kept in call order, so index 0 is the first request.
         */
        final List<String> bunches = new ArrayList<String>();
        final List<String> replies = new ArrayList<String>();
        final boolean failing;
        /**
         * Set by the builder through setTimeout and compared with the command's own timeout.
         */
        int timeout;

        RecordingRequest(boolean failing) {
            this.failing = failing;
        }

        @Override
        public byte[] requestServer(Map<RequestParameter, Object> params) throws ServerRequestException {
            // PARAMETER carries one bunch as a single comma-joined string.
            bunches.add((String) params.get(RequestParameter.PARAMETER));
            if (failing) {
                throw new ServerRequestException("refused", null);
            }
            // A fresh ServerRequestImpl makes the real request to the server started before each
            // test.
            byte[] reply = new ServerRequestImpl().requestServer(params);
            replies.add(new String(reply));
            return reply;
        }

        @Override
        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }
    }

    @Before
    public void startServer() throws Exception {
        TestSupport.startServer();
    }

    private static RecordingRequest makeMaps(boolean failing, AccessMapCommand command, String names)
            throws Exception {
        AccessMapBuilder builder = new AccessMapBuilder();
        RecordingRequest request = new RecordingRequest(failing);
        builder.setRequest(request);
        builder.setVerbose(true);
        builder.makeMaps(TestSupport.token(TokenFormat.COMBINED, 5, null, new RoleImpl("Operator")), command,
                names);
        return request;
    }

    @Test
    public void sendsTheNamesInBunchesOfTheCommandsSize() throws Exception {
        // MAPS_FOR_SERVER sends the seven names as five and then two, so its bunch size is five.
        RecordingRequest request = makeMaps(false, AccessMapCommand.MAPS_FOR_SERVER,
                "MCS_Test2_B,b,c,d,e,f,BPGCNGS");
        assertEquals(Arrays.asList("MCS_Test2_B,b,c,d,e", "f,BPGCNGS"), request.bunches);
        assertEquals(AccessMapCommand.MAPS_FOR_SERVER.getTimeout(), request.timeout);
        assertTrue(request.replies.get(0), request.replies.get(0).startsWith(
                "makeMapsForServer MCS_Test2_B: 2 entries\n  MCS_Test2/MCS_Test2_B/PropAllButBools get: "));
        // The second reply must report the BPGCNGS entries; only the presence of that line is
        // checked.
        assertTrue(request.replies.get(1), request.replies.get(1).contains("makeMapsForServer BPGCNGS: 1 entries"));

        // MAPS_FOR_CLASS sends one name per request.
        assertEquals(Arrays.asList("a", "b"), makeMaps(false, AccessMapCommand.MAPS_FOR_CLASS, "a,b").bunches);
    }

    @Test
    public void theFirstFailingBunchStopsTheRun() throws Exception {
        // Only "a" is recorded, so MAPS_FOR_FRONT_END sends one name per request, and the builder
        // stops after the first failure. makeMaps returns normally here instead of throwing.
        assertEquals(Arrays.asList("a"), makeMaps(true, AccessMapCommand.MAPS_FOR_FRONT_END, "a,b,c").bunches);
    }
}
