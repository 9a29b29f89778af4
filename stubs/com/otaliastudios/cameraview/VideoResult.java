// Stand-in for CameraView's VideoResult (CameraView needs a device camera): the file a recording was
// written to.
package com.otaliastudios.cameraview;

import java.io.File;

public final class VideoResult {
    private final File file;

    VideoResult(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
