package net.garnelia.utils;

/**
 * Single-method callback interface; implementers supply onSuccess, which takes no arguments.
 */
public interface PermissionCallback {
    void onSuccess();
}
