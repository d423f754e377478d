/*
 * Extends the JAAS LoginContext with a context name taken from a LoginPolicy or a legacy string,
 * an RBASubject wrapper and an optional inactivity timeout. After login() and after each logout,
 * setTimeout() reads the subject's application token. When the configuration enables it,
 * setTimeout() starts a TimeoutThread that watches AWT key and mouse activity. If no activity is
 * seen for longer than the application's timeout, the thread notifies the
 * ApplicationTimeoutListeners in registration order. Every constructor registers one listener that
 * forces logout(true), which calls TokenCache.clear() and then re-arms or stops the watcher.
 */
package cern.accsoft.security.rba.login;

import cern.accsoft.commons.util.Assert;
import cern.accsoft.security.rba.RBASubject;
import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.spi.Configuration;
import cern.accsoft.security.rba.spi.RBASubjectImpl;
import cern.accsoft.security.rba.spi.login.TokenCache;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RBALoginContext extends LoginContext {

    private static final Log LOGGER = LogFactory.getLog(RBALoginContext.class);

    public static final String DEFAULT_NAME = "client";
    
    public static final String PERMANENT_NAME = "permanent";

    public static final String EXPLICIT_NAME = "ccc";

    /**
     * Lower-cased name, prefixed with "test-" when the configuration uses the test setup. It is
     * built the same way as the name handed to the superclass, but skips the deprecation check.
     */
    private final String loginContextName;

    private final RBASubject rbaSubject;

    /**
     * Uses LoginPolicy.DEFAULT and a fresh RBASubjectImpl.
     */
    public RBALoginContext(CallbackHandler callbackHandler) throws LoginException {
        this(LoginPolicy.DEFAULT, callbackHandler);
    }

    @Deprecated
    public RBALoginContext(String name, CallbackHandler callbackHandler) throws LoginException {
        this(name, new RBASubjectImpl(), callbackHandler);
    }

    public RBALoginContext(LoginPolicy loginPolicy, CallbackHandler callbackHandler) throws LoginException {
        this(loginPolicy, new RBASubjectImpl(), callbackHandler);
    }

    @Deprecated
    public RBALoginContext(Subject subject, CallbackHandler callbackHandler) throws LoginException {
        this(new RBASubjectImpl(subject), callbackHandler);
    }

    public RBALoginContext(RBASubject subject, CallbackHandler callbackHandler) throws LoginException {
        this(LoginPolicy.DEFAULT, subject, callbackHandler);
    }

    @Deprecated
    public RBALoginContext(String name, Subject subject, CallbackHandler callbackHandler) throws LoginException {
        this(name, new RBASubjectImpl(subject), callbackHandler);
    }

    /**
     * Accepts any text as the context name. A name that matches no LoginPolicy constant, compared
     * ignoring case, is reported as deprecated in the log and on stderr, but is still used.
     */
    @Deprecated
    public RBALoginContext(String name, RBASubject subject, CallbackHandler callbackHandler) throws LoginException {
        // The superclass looks up its JAAS configuration entry by this prepared name, so with the
        // test setup a name such as "Client" is looked up as "test-client".
        super(prepareContextName(name), subject.getSubject(), callbackHandler);

        this.loginContextName = prepareContextNameImpl(name);
        this.rbaSubject = subject;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("rbac.test.setup = " + Configuration.getInstance().useTestSetup());
        }

        // Registered before any listener a caller can add, so it runs first on a timeout.
        // removeApplicationTimeoutListeners() drops it too, after which a timeout no longer logs
        // out.
        addApplicationTimeoutListener(new ApplicationTimeoutListener() {
            @Override
            public void timeoutOccured() {
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn("RBAC: Forced logout due to application timeout");
                }
                try {
                    // Passing true also calls TokenCache.clear(). A LoginException is dropped
                    // here; any other throwable reaches the catch in
                    // fireApplicationTimeoutListeners.
                    logout(true);
                } catch (LoginException ex) {
                    // ignore
                }
            }
        });
    }

    public RBALoginContext(LoginPolicy loginPolicy, RBASubject subject, CallbackHandler callbackHandler) throws LoginException {
        // Same setup as the string constructor, but the name comes from the enum constant, e.g.
        // DEFAULT becomes "default". Because the name always matches a LoginPolicy constant, the
        // deprecation warning never fires on this path.
        super(prepareContextName(loginPolicy.name()), subject.getSubject(), callbackHandler);

        this.loginContextName = prepareContextNameImpl(loginPolicy.name());
        this.rbaSubject = subject;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("rbac.test.setup = " + Configuration.getInstance().useTestSetup());
        }

        addApplicationTimeoutListener(new ApplicationTimeoutListener() {
            @Override
            public void timeoutOccured() {
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn("RBAC: Forced logout due to application timeout");
                }
                try {
                    logout(true);
                } catch (LoginException ex) {
                    // ignore
                }
            }
        });
    }
    
    @Override
    public void login() throws LoginException {
        // The timeout is armed only after super.login() returns. A failed login throws before
        // setTimeout(), so the watcher is left as it was.
        super.login();
        setTimeout();
    }

    /**
     * Optionally calls TokenCache.clear() and logs out through JAAS. It then re-evaluates the
     * timeout from whatever application token the subject holds afterwards; with none, the watcher
     * is stopped and not replaced.
     */
    public void logout(boolean clearCachedToken) throws LoginException {
        if (clearCachedToken) {
            TokenCache.clear();
        }

        // Read before super.logout(), so the expiration listeners are removed from the token that
        // was current at logout.
        RBAToken oldToken = getRBASubject().getAppToken();
        super.logout();
        if (oldToken != null) {
            oldToken.removeExpirationListeners();
        }

        setTimeout();
    }

    @Override
    public void logout() throws LoginException {
        logout(false);
    }

    public String getContextName() {
        return loginContextName;
    }

    public RBASubject getRBASubject() {
        return rbaSubject;
    }

    // ----- Application timeout feature ---------------------------------------

    private final Object timeoutLock = new Object();
    /**
     * Guarded by timeoutLock. Replacing it always cancels the previous watcher first.
     */
    private TimeoutThread timeoutThread;
    /**
     * A LinkedHashSet keeps registration order for notification and ignores a listener added
     * twice. Changes to it, and the copy taken before notifying, are synchronized on the set
     * itself.
     */
    private final Set<ApplicationTimeoutListener> listeners = new LinkedHashSet<>();

    public void addApplicationTimeoutListener(ApplicationTimeoutListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Removing the last listener stops the watcher. A later login or logout can still restart it
     * through setTimeout(), which does not check the listener count.
     */
    public void removeApplicationTimeoutListener(ApplicationTimeoutListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
        if (listeners.isEmpty()) {
            stopTimeoutThread();
        }
    }

    public void removeApplicationTimeoutListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
        stopTimeoutThread();
    }

    /**
     * The name must have text. If it matches no LoginPolicy constant ignoring case, a deprecation
     * warning goes to the log and to stderr. The returned value equals
     * prepareContextNameImpl(name).
     */
    private static String prepareContextName(String name) {
        Assert.hasText(name, "Login context name is null/empty");
        name = name.toLowerCase();

        // Check if backward compatibillity needed
        boolean isPolicyContextName = false;
        for (LoginPolicy loginPolicy : LoginPolicy.values()) {
            if (loginPolicy.name().toLowerCase().equals(name)) {
                isPolicyContextName = true;
                break;
            }
        }

        if (!isPolicyContextName) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn("RBA login context name '" + name + "' is deprecated. Use instead LoginPolicy enum in RBALoginContext constructor.");
            }
            System.err.println("RBA login context name '" + name + "' is deprecated. Use instead LoginPolicy enum in RBALoginContext constructor.");
        }

        return prepareContextNameImpl(name);
    }

    private static String prepareContextNameImpl(String name) {
        name = name.toLowerCase();
        // Example: with the test setup on, "client" becomes "test-client", while "test-client"
        // stays as it is, so the prefix is never doubled.
        if (Configuration.getInstance().useTestSetup() && !name.startsWith("test-")) {
            name = "test-" + name;
        }
        return name;
    }

    /**
     * Runs on the TimeoutThread, not on the AWT event thread.
     */
    private void fireApplicationTimeoutListeners() {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("RBAC: Application timeout occured");
        }

        Set<ApplicationTimeoutListener> listenersCopy;
        synchronized (listeners) {
            // Iterates a snapshot, so a listener may add or remove listeners during its callback
            // without a ConcurrentModificationException.
            listenersCopy = new LinkedHashSet<>(listeners);
        }
        for (ApplicationTimeoutListener listener : listenersCopy) {
            try {
                listener.timeoutOccured();
            } catch (Throwable ex) {
                LOGGER.error("Error in applicaton timeout listener", ex);
            }
        }
    }

    /**
     * With application timeouts disabled in the configuration, this returns without touching the
     * watcher.
     */
    private void setTimeout() {
        if (!Configuration.getInstance().isAppTimeoutEnabled()) {
            return;
        }

        RBAToken token = rbaSubject.getAppToken();
        // With no token, -1 stops the watcher without starting a new one.
        if (token == null) {
            setTimeout(-1);
        } else {
            // An application timeout of 0 or less also leaves no watcher, because setTimeout(int)
            // starts one only for positive minutes.
            setTimeout(token.getApplication().getTimeout());
        }
    }

    /**
     * Cancel and start happen under one lock, so two concurrent calls cannot both start a thread
     * and lose the reference to one of them.
     */
    private void setTimeout(int minutes) {
        synchronized (timeoutLock) {
            stopTimeoutThread();
            if (minutes > 0) {
                timeoutThread = new TimeoutThread(minutes);
                timeoutThread.start();
            }
        }
    }

    private void stopTimeoutThread() {
        synchronized (timeoutLock) {
            if (timeoutThread != null) {
                timeoutThread.cancel();
            }
            timeoutThread = null;
        }
    }

    /**
     * Polling watcher: an AWT event listener marks activity. Every 5 seconds the loop either
     * records the time of that activity or, if none arrived, compares the idle time with the
     * limit.
     */
    private class TimeoutThread extends Thread {

        /**
         * Idle limit in milliseconds, e.g. 30 minutes gives 1,800,000. The long factors keep large
         * minute values from overflowing int.
         */
        private final long timeout;
        /**
         * Volatile because cancel() is called from other threads. The loop sees the change only
         * after its current sleep, so the thread can run up to about 5 seconds past cancel().
         */
        private volatile boolean enabled = true;
        /**
         * Written on the AWT event thread and read by this thread, hence volatile.
         */
        private volatile boolean updated = false;
        /**
         * Idle time counts from construction until the first observed event.
         */
        private long lastUpdate = System.currentTimeMillis();

        private TimeoutThread(int minutes) {
            super("RBAApplicationTimeoutThread");
            this.timeout = minutes * 60L * 1000L;
        }

        void cancel() {
            enabled = false;
        }

        @Override
        public void run() {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("RBAC application timeout thread started");
            }

            Toolkit toolkit = Toolkit.getDefaultToolkit();

            AWTEventListener listener = new AWTEventListener() {
                @Override
                public void eventDispatched(AWTEvent e) {
                    updated = true;
                }
            };

            toolkit.addAWTEventListener(listener, AWTEvent.KEY_EVENT_MASK
                    | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);

            while (enabled) {
                if (updated) {
                    lastUpdate = System.currentTimeMillis();
                    updated = false;
                } else {
                    // Activity is sampled once per 5-second tick, so firing can lag the limit by
                    // up to one tick. Example: with a 60,000 ms limit and ticks at 0, 5, … 60 s,
                    // 60,000 > 60,000 is false, so firing happens at 65 s. If no listener cancels
                    // this thread, it fires again on every later idle tick.
                    if (System.currentTimeMillis() - lastUpdate > timeout) {
                        fireApplicationTimeoutListeners();
                    }
                }

                // An interrupt is ignored; only cancel() ends the loop.
                try {
                    sleep(5 * 1000L); // 5 sec
                } catch (InterruptedException ex) {
                    // ignore
                }
            }

            // Removed only after the loop ends, so the global toolkit listener lives exactly as
            // long as the watcher runs.
            toolkit.removeAWTEventListener(listener);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("RBAC application timeout thread completed");
            }
        }
    }
}
