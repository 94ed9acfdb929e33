package de.obvivex.tksuitees;

import java.security.Permission;

/** Runs app code that may end the process (System.exit, as the app's restart does) and tells whether it tried. */
public final class NoExit {
    private static final class ExitCalled extends SecurityException {}

    private NoExit() {}

    @SuppressWarnings("removal")
    public static boolean run(Runnable code) {
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int status) { throw new ExitCalled(); }
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkPermission(Permission perm, Object context) {}
        });
        try {
            code.run();
            return false;
        } catch (ExitCalled e) {
            return true;
        } finally {
            System.setSecurityManager(old);
        }
    }
}
