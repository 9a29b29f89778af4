// Stand-in for esafirm image picker's ImageType: what a thumbnail the picker loads is for.
package com.esafirm.imagepicker.features.imageloader;

public enum ImageType {
    FOLDER, GALLERY
}
