/*
 * Decrypts the given photos and videos out of the app's encrypted store into shared storage on a
 * background thread, then deletes the encrypted copies. doInBackground picks one of two paths. On
 * API 29 and above, exportScoped inserts a pending MediaStore row per item and decrypts into it.
 * Below that, exportLegacy writes files directly, reaching SD cards through document files, and
 * then runs the media scanner. Both paths publish (current, total) progress for each item, store
 * any failure in lastError and go on to the next item. onPreExecute shows the weakly held progress
 * views, and onPostExecute hides them, shows a toast chosen by lastError and notifies the
 * callback.
 */
package com.evnemex.async_tasks

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.documentfile.provider.DocumentFile
import com.facebook.crypto.exception.CryptoInitializationException
import com.facebook.crypto.exception.KeyChainException
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evnemex.EvneMexApp
import com.evnemex.async_tasks.callback.ExportCallback
import com.evnemex.extensions.glide.CryptoFile
import com.evnemex.extensions.glide.PhotoCryptoFile
import com.evnemex.extensions.glide.VideoCryptoFile
import com.evnemex.model.MediaItem
import com.evnemex.model.PhotoItem
import com.evnemex.model.VideoItem
import com.evnemex.utils.AppStorage
import com.evnemex.utils.MediaDeleteHelper
import com.evnemex.utils.StorageUtils
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * When originalFolders is true, each item is written back to the folder of its recorded path. When
 * it is false, every item goes to one shared public folder. progressLayout, currentProgressItemTxt
 * and callback may be null; a null layout or text view just turns off the matching UI updates.
 */
class ExportMediaTask(
    private val mediaItems: Array<MediaItem>,
    progressLayout: View?,
    exportingTxt: View,
    decryptFilesTxt: View,
    currentProgressItemTxt: TextView?,
    totalProgressItemTxt: TextView,
    private val originalFolders: Boolean,
    private val callback: ExportCallback?
) : AsyncTask<Void?, Int, Void?>() {
    private val analytics: FirebaseAnalytics
    private val progressLayout: WeakReference<View?>
    private val exportingTxt: WeakReference<View?>
    private val decryptFilesTxt: WeakReference<View?>
    private val currentProgressItemTxt: WeakReference<TextView?>
    private val totalProgressItemTxt: WeakReference<TextView?>
    /**
     * Set on the background thread and read in onPostExecute. Each failure overwrites the one
     * before, so only the last failing item decides the message. It stays null when no item
     * recorded an error, even if some items were skipped for other reasons.
     */
    private var lastError: Exception? = null

    init {
        analytics = FirebaseAnalytics.getInstance(EvneMexApp.instance)
        this.progressLayout = WeakReference(progressLayout)
        this.exportingTxt = WeakReference(exportingTxt)
        this.decryptFilesTxt = WeakReference(decryptFilesTxt)
        this.currentProgressItemTxt = WeakReference(currentProgressItemTxt)
        this.totalProgressItemTxt = WeakReference(totalProgressItemTxt)
    }

    private fun exportLegacy() {
        // Slots of skipped items stay null; only the filled ones are passed to the media scanner.
        val exportedPaths = arrayOfNulls<String>(mediaItems.size)
        // The SD-card roots are read once, before the loop, and reused for every item.
        val sdCardPaths = StorageUtils.getExternalRootPaths()

        // The shared target folder is created once up front, and only when items are not going
        // back to their original folders.
        if (!originalFolders) {
            AppStorage.publicDirectory.mkdirs()
        }

        for (i in mediaItems.indices) {
            // Progress is 1-based and is published before the item is processed, so a skipped item
            // still moves the counter: the third of ten items shows 3 and 10.
            publishProgress(i + 1, mediaItems.size)
            val mediaItem = mediaItems[i]
            // The decryptor is chosen by item type and built from the item's title.
            var cryptoFile: CryptoFile? = null
            if (mediaItem is PhotoItem) {
                cryptoFile = PhotoCryptoFile(mediaItem.title!!)
            } else if (mediaItem is VideoItem) {
                cryptoFile = VideoCryptoFile(mediaItem.title!!)
            }

            val itemFile: File
            var documentFile: DocumentFile?
            if (originalFolders) {
                itemFile = File(mediaItem.path)
                // If the original location can't be written through a plain File, the code falls
                // back to document-file access on an SD card.
                if (!StorageUtils.isWritable(itemFile)) {
                    // The path is not writable and there are no SD roots to try, so the item is
                    // skipped and NoSdCardMountedException is recorded.
                    if (sdCardPaths.isEmpty()) {
                        lastError = NoSdCardMountedException()
                        continue
                    }

                    documentFile = null
                    // The search visits every root whose path appears in the item path. If a
                    // matching root yields no document file, NoFilePermissionsException is
                    // recorded and the search stops. If no root matches at all, documentFile stays
                    // null and the item is skipped with no error recorded.
                    for (sdPath in sdCardPaths) {
                        if (mediaItem.path!!.contains(sdPath!!)) {
                            documentFile = StorageUtils.getDocumentFile(itemFile, false, true)
                            if (documentFile == null) {
                                lastError = NoFilePermissionsException()
                                break
                            }
                        }
                    }

                    if (documentFile == null) {
                        continue
                    }
                } else {
                    // The location is directly writable, so the plain file is wrapped as is.
                    documentFile = DocumentFile.fromFile(itemFile)
                }
            } else {
                // In shared-folder mode the output name is a fixed prefix plus the item title; the
                // scoped path uses the same display name.
                itemFile = File(
                    AppStorage.publicDirectory,
                    "photoguard_public_" + mediaItem.title
                )
                documentFile = DocumentFile.fromFile(itemFile)
            }

            // Only I/O, key chain and crypto initialisation errors are caught here. Each is
            // reported to Crashlytics and stored in lastError, and the item is skipped, so its
            // encrypted source is not deleted.
            try {
                cryptoFile!!.decryptTo(documentFile!!, this)
            } catch (e: IOException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                lastError = e
                continue
            } catch (e: KeyChainException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                lastError = e
                continue
            } catch (e: CryptoInitializationException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                lastError = e
                continue
            }

            // The path is recorded only after decryption succeeds, so the scanner sees only
            // completed files.
            exportedPaths[i] = itemFile.absolutePath

            // The source is deleted only after a successful decrypt, and before the cancel check,
            // so the item being handled when cancel arrives still finishes completely.
            MediaDeleteHelper.deleteMedia(EvneMexApp.instance, mediaItem)

            // Cancellation is checked only after a successful item, because skipped items jump
            // straight to the next iteration. The scan below still runs for the items done so far.
            if (isCancelled) {
                break
            }
        }

        // Makes the new files visible in the gallery; null slots from skipped items are left out.
        MediaScannerConnection.scanFile(
            EvneMexApp.instance,
            exportedPaths.filterNotNull().toTypedArray(),
            null,
            null
        )
    }

    /**
     * Q is API 29, where writes to shared media go through MediaStore. The return value is always
     * null; results reach onPostExecute only through lastError.
     */
    override fun doInBackground(vararg voids: Void?): Void? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            exportScoped()
        } else {
            exportLegacy()
        }

        return null
    }

    override fun onPostExecute(params: Void?) {
        // Error toasts are ordered from most to least specific: a missing SD card, then missing SD
        // write access, then any other failure.
        if (lastError != null) {
            if (lastError is NoSdCardMountedException) {
                Toast.makeText(
                    EvneMexApp.instance,
                    "SD card is ejected, please mount your SD card",
                    Toast.LENGTH_LONG
                ).show()
            } else if (lastError is NoFilePermissionsException) {
                Toast.makeText(
                    EvneMexApp.instance,
                    "Export failed, No SD card write permissions",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                Toast.makeText(
                    EvneMexApp.instance,
                    "Failed exporting a file to gallery, please try again later.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            if (originalFolders) {
                Toast.makeText(
                    EvneMexApp.instance,
                    "Files exported to their original folders in your gallery",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                Toast.makeText(
                    EvneMexApp.instance,
                    String.format(
                        "Files exported to \"%s\" folder in your gallery",
                        AppStorage.publicDirName
                    ), Toast.LENGTH_LONG
                ).show()
            }

            // Analytics logs the requested item count, and only when no error was recorded.
            val bundle = Bundle()
            bundle.putInt("value", mediaItems.size)
            analytics.logEvent("export_items", bundle)
        }

        // Only the layout reference is checked; the two text views are expected to be reachable
        // whenever the layout is.
        if (progressLayout.get() != null) {
            progressLayout.get()!!.visibility = View.GONE
            exportingTxt.get()!!.visibility = View.GONE
            decryptFilesTxt.get()!!.visibility = View.GONE
        }

        if (this.callback != null) {
            // The callback gets true only when the last error was missing SD write permission.
            this.callback.onFinished(lastError is NoFilePermissionsException)
        }
    }

    /**
     * values[0] is the current item number and values[1] is the total, in the order passed to
     * publishProgress.
     */
    override fun onProgressUpdate(vararg values: Int?) {
        if (currentProgressItemTxt.get() != null) {
            currentProgressItemTxt.get()!!.text = values[0].toString()
            totalProgressItemTxt.get()!!.text = values[1].toString()
        }
    }

    /**
     * Builds the ContentValues and inserts a pending row, then decrypts into it and clears the
     * pending flag. It throws if no volume matches the original path, if the item type is
     * unsupported, or if the insert returns null. A failure after the insert deletes the row
     * before rethrowing.
     */
    @Throws(Exception::class)
    fun exportToMediaStore(context: Context, mediaItem: MediaItem) {
        var collection: Uri? = null
        val values = ContentValues()
        if (originalFolders) {
            val volumeNames: MutableSet<String> =
                MediaStore.getExternalVolumeNames(EvneMexApp.instance)
            val originalPath = mediaItem.path
            volumeLoop@ for (volume in volumeNames) {
                var volumePath = ""
                // The primary volume maps to the main external storage directory; any other volume
                // is taken to sit at /storage/<volume name>.
                if (volume == "external_primary") {
                    volumePath = Environment.getExternalStorageDirectory().absolutePath
                } else {
                    volumePath = "/storage/$volume"
                }
                // The match is a case-insensitive substring test, and the first matching volume
                // wins because of the labelled break.
                if (originalPath!!.lowercase(Locale.ROOT)
                        .contains(volumePath.lowercase(Locale.ROOT))
                ) {
                    // This strips the volume root and the separator after it. With volumePath
                    // /storage/emulated/0 and path /storage/emulated/0/DCIM/Camera/a.jpg,
                    // relativePath is DCIM/Camera/a.jpg and parentDir is DCIM/Camera.
                    val relativePath =
                        originalPath.substring(volumePath.length + 1)
                    val parentDir = File(relativePath).parent

                    if (mediaItem is PhotoItem) {
                        collection = MediaStore.Images.Media.getContentUri(volume)
                    } else if (mediaItem is VideoItem) {
                        collection = MediaStore.Video.Media.getContentUri(volume)
                    } else {
                        throw Exception("Unsupported media item (shouldn't occur)")
                    }

                    // In original-folder mode the display name is the original file name taken
                    // from the path, not the title.
                    values.put(
                        MediaStore.MediaColumns.DISPLAY_NAME,
                        File(mediaItem.path!!).name
                    )
                    // Keep the original folder only where the media store accepts it for this type
                    if (parentDir != null &&
                        ((mediaItem is VideoItem && (parentDir.contains(Environment.DIRECTORY_DCIM) ||
                                parentDir.contains(Environment.DIRECTORY_MOVIES))) ||
                                (mediaItem is PhotoItem && (parentDir.contains(Environment.DIRECTORY_DCIM) ||
                                        parentDir.contains(Environment.DIRECTORY_PICTURES))))
                    ) {
                        // DCIM/Camera is kept for a photo. A photo under Download/x does not
                        // qualify, so it falls to the DCIM "<app name> Public" folder.
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, parentDir)
                    } else {
                        values.put(
                            MediaStore.MediaColumns.RELATIVE_PATH,
                            Environment.DIRECTORY_DCIM + File.separator + String.format(
                                "%s Public",
                                AppStorage.getAppName()
                            )
                        )
                    }

                    values.put(MediaStore.MediaColumns.MIME_TYPE, mediaItem.mimeType)
                    // IS_PENDING 1 hides the row from other apps until it is set back to 0 after
                    // decryption.
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1)
                    break@volumeLoop
                }
            }

            // No external volume contained the original path, so there is no collection to insert
            // into.
            if (collection == null) {
                throw Exception(
                    "Failed to find storage of the original file path: " + originalPath + " volumes:" + volumeNames
                )
            }
        } else {
            // Shared-folder mode uses the prefixed name, the fixed DCIM subfolder and the primary
            // external collection.
            values.put(
                MediaStore.MediaColumns.DISPLAY_NAME,
                "photoguard_public_" + mediaItem.title
            )
            values.put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_DCIM + File.separator + String.format(
                    "%s Public",
                    AppStorage.getAppName()
                )
            )
            values.put(MediaStore.MediaColumns.MIME_TYPE, mediaItem.mimeType)
            values.put(MediaStore.MediaColumns.IS_PENDING, 1)

            if (mediaItem is PhotoItem) {
                collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            } else if (mediaItem is VideoItem) {
                collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            } else {
                throw Exception("Unsupported media item (shouldn't occur)")
            }
        }

        // A null Uri means nothing was inserted, so there is no row to clean up before throwing.
        val itemUri = context.contentResolver.insert(collection!!, values)
        if (itemUri != null) {
            var cryptoFile: CryptoFile? = null
            try {
                if (mediaItem is PhotoItem) {
                    cryptoFile = PhotoCryptoFile(mediaItem.title!!)
                } else if (mediaItem is VideoItem) {
                    cryptoFile = VideoCryptoFile(mediaItem.title!!)
                }

                val documentFile = DocumentFile.fromSingleUri(context, itemUri)

                cryptoFile!!.decryptTo(documentFile!!, this)

                // The same ContentValues is reused, so it is cleared first; the update then only
                // flips IS_PENDING to 0.
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                context.contentResolver.update(itemUri, values, null, null)
            } catch (e: Exception) {
                context.contentResolver.delete(itemUri, null, null)
                throw e
            }
        } else {
            throw IllegalArgumentException("Failed to insert values to media store")
        }
    }

    /**
     * Each item runs in its own try, so one failure is recorded and the loop moves on. The
     * encrypted source is deleted only after its export succeeded. Cancellation is checked only
     * after a successful item.
     */
    fun exportScoped() {
        for (i in mediaItems.indices) {
            val mediaItem = mediaItems[i]
            publishProgress(i + 1, mediaItems.size)

            try {
                exportToMediaStore(EvneMexApp.instance, mediaItem)

                // delete the file
                MediaDeleteHelper.deleteMedia(EvneMexApp.instance, mediaItem)

                if (isCancelled) {
                    break
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                lastError = e
            }
        }
    }

    /**
     * Runs on the main thread before doInBackground and shows the views only if the layout is
     * still reachable.
     */
    override fun onPreExecute() {
        if (progressLayout.get() != null) {
            progressLayout.get()!!.visibility = View.VISIBLE
            exportingTxt.get()!!.visibility = View.VISIBLE
            decryptFilesTxt.get()!!.visibility = View.VISIBLE
        }
    }
}
