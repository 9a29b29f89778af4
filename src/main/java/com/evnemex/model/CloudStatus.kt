/*
 * Cloud sync states, each tied to a fixed integer code.
 */
package com.evnemex.model

enum class CloudStatus(val code: Int) {
    SYNCED(0),
    UPLOADING(1),
    DOWNLOADING(2),
    WAITING_FOR_DELETE(3),
    UPLOAD_FAILURE(4),
    DOWNLOAD_FAILURE(5),
    WAITING_FOR_CONTENT_UPLOAD(6),
    WAITING_FOR_METADATA_UPLOAD(7),
    UPLOADING_METADATA(8),
    WAITING_FOR_CONTENT_DOWNLOAD(9),
    FILE_SIZE_TOO_LARGE(10);

    companion object {
        /**
         * The map is built once from all values, so fromCode is a lookup, and an unknown code
         * yields null.
         */
        val codeMap: Map<Int, CloudStatus> = values().associateBy { it.code }
        fun fromCode(code: Int) = codeMap[code]
    }
}
