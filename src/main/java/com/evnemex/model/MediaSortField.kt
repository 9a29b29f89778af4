package com.evnemex.model

/**
 * Enum representing the available sort fields for media items.
 */
enum class MediaSortField(val code: Int) {
  /**
   * Sort by the date the item was added.
   */
  DateAdded(0),
  /**
   * Sort by the date the item was created.
   */
  DateCreated(1),
  /**
   * Sort by the item's file name.
   */
  Name(2),
  /**
   * Sort by the file size.
   */
  FileSize(3);

  companion object {
    /**
     * Codes map stored integers back to constants; an unknown code yields null rather than
     * throwing.
     */
    private val codeMap = values().associateBy { it.code }

    /**
     * Returns the matching MediaSortField for a given code, or null if not found.
     */
    fun fromCode(code: Int): MediaSortField? = codeMap[code]
  }
}
