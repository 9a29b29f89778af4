// Stand-in for android-image-cropper's CropImageOptions: the settings a crop activity is started
// with (output target and size, rotation step, initial window and rotation).
package com.theartofdev.edmodo.cropper;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The initial padding ratio defaults to 0 here, so the window starts as the whole image; the
 * library's default is 0.1.
 */
public class CropImageOptions implements Parcelable {
    /** Initial gap between image edges and crop window, as a fraction of the image size. */
    public float initialCropWindowPaddingRatio = 0f;
    /** Rotation step (degrees) of the rotate control. */
    public int rotationDegrees = 90;
    /** When true the activity returns no cropped image, only the crop geometry. */
    public boolean noOutputImage = false;
    /** Where the cropped image goes; null or Uri.EMPTY lets the activity pick a temp file. */
    public Uri outputUri = Uri.EMPTY;
    public Bitmap.CompressFormat outputCompressFormat = Bitmap.CompressFormat.JPEG;
    public int outputCompressQuality = 90;
    public int outputRequestWidth = 0;
    public int outputRequestHeight = 0;
    public CropImageView.RequestSizeOptions outputRequestSizeOptions = CropImageView.RequestSizeOptions.NONE;
    /** Initial crop window in original image pixels; null for the default. */
    public Rect initialCropWindowRectangle = null;
    /** Initial rotation in degrees; -1 for none. */
    public int initialRotation = -1;

    public CropImageOptions() {
    }

    protected CropImageOptions(Parcel in) {
        initialCropWindowPaddingRatio = in.readFloat();
        rotationDegrees = in.readInt();
        noOutputImage = in.readInt() != 0;
        outputUri = in.readParcelable(Uri.class.getClassLoader());
        outputCompressFormat = Bitmap.CompressFormat.valueOf(in.readString());
        outputCompressQuality = in.readInt();
        outputRequestWidth = in.readInt();
        outputRequestHeight = in.readInt();
        outputRequestSizeOptions = CropImageView.RequestSizeOptions.valueOf(in.readString());
        initialCropWindowRectangle = in.readParcelable(Rect.class.getClassLoader());
        initialRotation = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(initialCropWindowPaddingRatio);
        dest.writeInt(rotationDegrees);
        dest.writeInt(noOutputImage ? 1 : 0);
        dest.writeParcelable(outputUri, flags);
        dest.writeString(outputCompressFormat.name());
        dest.writeInt(outputCompressQuality);
        dest.writeInt(outputRequestWidth);
        dest.writeInt(outputRequestHeight);
        dest.writeString(outputRequestSizeOptions.name());
        dest.writeParcelable(initialCropWindowRectangle, flags);
        dest.writeInt(initialRotation);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CropImageOptions> CREATOR = new Creator<CropImageOptions>() {
        @Override
        public CropImageOptions createFromParcel(Parcel in) {
            return new CropImageOptions(in);
        }

        @Override
        public CropImageOptions[] newArray(int size) {
            return new CropImageOptions[size];
        }
    };
}
