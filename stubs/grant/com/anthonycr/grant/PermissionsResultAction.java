// Stand-in for com.anthonycr.grant, a library that no registry serves: only the members that
// MainActivity calls, written from its calls.
package com.anthonycr.grant;

/** Told by PermissionsManager whether the permissions it was asked for are held. */
public abstract class PermissionsResultAction {
    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
