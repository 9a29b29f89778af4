// Stand-in for CameraView's CameraOptions (CameraView needs a device camera): what the opened camera
// supports, handed to CameraListener.onCameraOpened.
package com.otaliastudios.cameraview;

import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import java.util.Collection;
import java.util.Collections;

public final class CameraOptions {
    private final Collection<Facing> supportedFacing;
    private final Collection<Flash> supportedFlash;
    private final boolean zoomSupported;

    CameraOptions(Collection<Facing> supportedFacing, Collection<Flash> supportedFlash, boolean zoomSupported) {
        this.supportedFacing = Collections.unmodifiableCollection(supportedFacing);
        this.supportedFlash = Collections.unmodifiableCollection(supportedFlash);
        this.zoomSupported = zoomSupported;
    }

    public Collection<Facing> getSupportedFacing() {
        return supportedFacing;
    }

    public Collection<Flash> getSupportedFlash() {
        return supportedFlash;
    }

    public boolean isZoomSupported() {
        return zoomSupported;
    }
}
