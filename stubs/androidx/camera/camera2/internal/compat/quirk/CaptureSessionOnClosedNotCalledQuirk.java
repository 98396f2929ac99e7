// Stand-in for an outside camera library's quirk class.
package androidx.camera.camera2.internal.compat.quirk;

/**
 * Empty here, while CameraX's class implements its Quirk interface.
 */
public class CaptureSessionOnClosedNotCalledQuirk {}
