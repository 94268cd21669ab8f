// Stand-in for PermissionsDispatcher's permissions.dispatcher.PermissionRequest (3.x, support-library
// line; 4.x is AndroidX): a pending permission request that the rationale UI either lets proceed or
// cancels.
package permissions.dispatcher;

public interface PermissionRequest {
    void proceed();

    void cancel();
}
