package vault.core.media.model

import android.net.Uri
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A photo or video picked from the device or shared into the app, before import: where to read it
 * (imageUri) and what the content resolver told about it. id is -1 and the nullable fields are null
 * when the resolver told nothing.
 */
@Parcelize
data class MediaItem(
    val id: Long,
    val displayName: String?,
    val path: String?,
    val bucketName: String?,
    val mimeType: String?,
    val imageUri: Uri,
    val type: MediaType,
    val dateTaken: Long
) : Parcelable
