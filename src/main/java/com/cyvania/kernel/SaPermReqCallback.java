/*
 * Two callbacks reporting whether a permission request was granted or rejected.
 */
package com.cyvania.kernel;

public interface SaPermReqCallback {
    void onPermissionGranted();
    void onPermissionRejected();
}
