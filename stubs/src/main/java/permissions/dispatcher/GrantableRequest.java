// Stand-in for PermissionsDispatcher's permissions.dispatcher.GrantableRequest: a PermissionRequest
// that also carries the work to run once the permission is granted.
package permissions.dispatcher;

public interface GrantableRequest extends PermissionRequest {
    void grant();
}
