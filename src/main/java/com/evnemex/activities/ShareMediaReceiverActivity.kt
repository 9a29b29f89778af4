/*
 * Receives media shared from other apps and hands it to AuthActivity. onCreate gathers the stream
 * URIs of a single or multiple send. If a lock type is stored, it logs the count, turns each URI
 * into a MediaItem and starts AuthActivity with the list; otherwise it shows a toast. Each URI is
 * described by queryMediaInfo, or by buildFallbackItem when that query throws, and the activity
 * finishes on every path.
 */
package com.evnemex.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evnemex.AuthActivity
import com.evnemex.EvneMexApp
import com.evnemex.secret.calculator.R
import vault.core.media.model.MediaItem
import vault.core.media.model.MediaType
import java.util.Date

class ShareMediaReceiverActivity : AppCompatActivity()
{
    /**
     * queryMediaInfo reads these by position (0 id, 1 display name, 2 file path, 3 date taken, 4
     * MIME type, 5 bucket), so their order must stay as it is.
     */
    private val columns = arrayOf(MediaStore.Files.FileColumns._ID,
        MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.DATA,
        MediaStore.MediaColumns.DATE_TAKEN,
        MediaStore.MediaColumns.MIME_TYPE,
        MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        EvneMexApp.getInstance().setLifecycleListenerActive(false)

        val action = intent.action
        val type = intent.type
        var imageUris: ArrayList<Uri>? = null
        // Both actions require a non-null type; any other intent, or a send with no stream extra,
        // leaves imageUris null and ends in the unsupported-files toast.
        if (Intent.ACTION_SEND_MULTIPLE == action && type != null)
        {
            imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
        } else if (Intent.ACTION_SEND == action && type != null)
        {
            val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            if (uri != null)
            {
                imageUris = ArrayList()
                imageUris.add(uri)
            }
        }

        if (imageUris != null)
        {
            // A stored lock_type of -1, which is also the default, means no lock has been set up
            // yet.
            if (getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).getInt("lock_type", -1) != -1)
            {
                val bundle = Bundle()
                // The logged value counts the URIs received, before any of them fail to convert.
                bundle.putInt(FirebaseAnalytics.Param.VALUE, imageUris.size)
                FirebaseAnalytics.getInstance(EvneMexApp.getInstance()).logEvent("share_from_outside", bundle)

                val authIntent = Intent(this, AuthActivity::class.java)
                authIntent.putExtra("KEY_IS_STARTED_FROM_EXTERNAL_SHARE", true)

                val mediaItems = buildMediaItems(imageUris)
                // If every URI failed, the activity just finishes; each failure has already shown
                // its own toast.
                if (mediaItems.size == 0){
                    finish()
                }
                else{
                    authIntent.putExtra("KEY_IMAGES_LIST", mediaItems)
                    authIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    startActivity(authIntent)
                    finish()
                }
            } else
            {
                Toast.makeText(this, getString(R.string.app_name) + " " +
                        "is not configured, please open the app to configure it", Toast.LENGTH_LONG).show()
                finish()
            }

        } else
        {
            Toast.makeText(this, getString(R.string.app_name) + " does not support adding these files",
                Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * Keeps input order; a URI whose fallback also throws is reported to Crashlytics and left out,
     * so the result can be shorter than uris.
     */
    private fun buildMediaItems(uris: List<Uri>): ArrayList<MediaItem>
    {
        val mediaItems = ArrayList<MediaItem>()

        for (uri in uris)
        {
            try
            {
                var mediaItem: MediaItem
                try
                {
                    mediaItem = queryMediaInfo(uri)
                } catch (e: Exception)
                {
                    // The content resolver gave no usable data, so the media type is taken
                    // from the intent type or, failing that, from the file extension.
                    mediaItem = buildFallbackItem(uri)
                }

                mediaItems.add(mediaItem)
            } catch (e: Exception)
            {
                Toast.makeText(this, getString(R.string.real_app_name) + " doesn't support adding " +
                        "following uri: $uri", Toast.LENGTH_LONG).show()
                FirebaseCrashlytics.getInstance().log("Problematic uri: $uri")
                FirebaseCrashlytics.getInstance().recordException(e)
            }

        }
        return mediaItems
    }

    private fun buildFallbackItem(uri: Uri): MediaItem
    {
        val mediaType = if (intent?.type?.startsWith("image") == true)
        {
            MediaType.IMAGE
        } else if (intent?.type?.startsWith("video") == true)
        {
            MediaType.VIDEO
        } else
        {
            val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
            val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)

            // Any known MIME type not starting with image becomes VIDEO; an unknown extension
            // gives a null type, and the !! then throws, which buildMediaItems catches.
            if (mimeType!!.startsWith("image"))
            {
                MediaType.IMAGE
            } else
            {
                MediaType.VIDEO
            }
        }

        // With no resolver data, the id is -1, the name, path, bucket and MIME type are null, and
        // the date is the current time in milliseconds.
        return MediaItem(-1, null, null, null, null, uri, mediaType, Date().time)
    }

    fun queryMediaInfo(uri: Uri): MediaItem
    {
        // use closes the cursor. A null cursor or one with no rows throws, which sends the caller
        // to buildFallbackItem. Only the first row is read.
        contentResolver.query(uri, columns, null, null, null).use { metaCursor ->
            if (metaCursor!!.moveToFirst())
            {
                val id = metaCursor.getLong(metaCursor.getColumnIndex(columns[0]))
                val displayName = metaCursor.getString(metaCursor.getColumnIndex(columns[1]))
                val realPath = metaCursor.getString(metaCursor.getColumnIndex(columns[2]))
                val dateTaken = metaCursor.getLong(metaCursor.getColumnIndex(columns[3]))
                val mimeType = metaCursor.getString(metaCursor.getColumnIndex(columns[4]))
                val bucketName = metaCursor.getString(metaCursor.getColumnIndex(columns[5]))

                // Only a video MIME type gives VIDEO, so "video/mp4" is VIDEO while "image/png" or
                // anything else is IMAGE; a null type throws and leads to the fallback.
                val mediaType = if (mimeType.startsWith("video"))
                {
                    MediaType.VIDEO
                } else
                {
                    MediaType.IMAGE
                }

                return MediaItem(id, displayName, realPath, bucketName, mimeType, uri, mediaType, dateTaken)
            } else
            {
                throw Exception("Couldn't find uri")
            }
        }
    }
}
