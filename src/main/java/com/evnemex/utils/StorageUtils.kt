package com.evnemex.utils

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import com.evnemex.EvneMexApp
import java.io.File

object StorageUtils {
    /**
     * Root folders of the removable volumes (SD cards), e.g. "/storage/1A2B-3C4D": the part of
     * each app-specific external folder before its "/Android/data/" segment, the primary one left
     * out.
     */
    @JvmStatic
    fun getExternalRootPaths(): Array<String?> {
        val dirs = EvneMexApp.instance.getExternalFilesDirs(null)
        // Entry 0 is the primary storage. Null entries are volumes not available now, and they are
        // dropped.
        return dirs.drop(1).filterNotNull()
            .map { it.absolutePath.substringBefore("/Android/data/") }
            .toTypedArray()
    }

    /**
     * Whether the app may write the file, or create it when it is missing.
     */
    @JvmStatic
    fun isWritable(file: File): Boolean {
        // A missing file counts as writable when its folder is; a path with no parent gives false.
        val target = if (file.exists()) file else file.parentFile
        return target != null && target.canWrite()
    }

    /**
     * The document for a file on a removable volume, reached through the folder grant the user
     * gave (ACTION_OPEN_DOCUMENT_TREE, kept as a persisted URI permission). Missing folders, and
     * the file itself, are created when [canCreate] is set. Null without a grant for the volume.
     */
    @JvmStatic
    fun getDocumentFile(file: File, isDirectory: Boolean, canCreate: Boolean): DocumentFile? {
        val context: Context = EvneMexApp.instance
        val root = getExternalRootPaths().filterNotNull()
            .firstOrNull { file.absolutePath.startsWith("$it/") } ?: return null
        // The volume id is the root's last segment, e.g. "1A2B-3C4D"; only a grant on the whole
        // volume has the tree id "1A2B-3C4D:".
        val volumeId = File(root).name
        val treeUri: Uri = context.contentResolver.persistedUriPermissions
            .firstOrNull {
                it.isWritePermission && DocumentsContract.getTreeDocumentId(it.uri) == "$volumeId:"
            }?.uri ?: return null
        var document = DocumentFile.fromTreeUri(context, treeUri) ?: return null
        // "/storage/1A2B-3C4D/Vault/a.jpg" gives ["Vault", "a.jpg"]; empty segments from doubled
        // slashes are dropped.
        val parts = file.absolutePath.substring(root.length + 1).split("/").filter { it.isNotEmpty() }
        for ((index, name) in parts.withIndex()) {
            val last = index == parts.size - 1
            document = document.findFile(name) ?: when {
                !canCreate -> return null
                // Only the last name can become a file, with the MIME type taken from its
                // extension or octet-stream when unknown. A failed create returns null.
                last && !isDirectory -> document.createFile(MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(file.extension) ?: "application/octet-stream", name)
                else -> document.createDirectory(name)
            } ?: return null
        }
        return document
    }

    @JvmStatic
    fun deleteRecursively(file: File): Boolean = file.deleteRecursively()
}
