// Stands in for the CameraX camera library (a device stand-in): the common base of the use cases
// (Preview, VideoCapture) that a camera provider binds and unbinds.
package androidx.camera.core;

public abstract class UseCase {
}
