package com.evnemex.model

/**
 * Enum representing the available sort fields for albums.
 */
enum class AlbumSortField(val code: Int) {
  /**
   * Sort by the date of the most recently added media item in the album.
   */
  MostRecentAddedItemDate(0),
  /**
   * Sort by the date the album was created.
   */
  DateCreated(1),
  /**
   * Sort by the album name.
   */
  Name(2);

  companion object {
    /**
     * Built once from the enum constants; codes must stay unique or associateBy keeps only the
     * last one.
     */
    private val codeMap = values().associateBy { it.code }

    /**
     * Returns the matching AlbumSortField for a given code, or null if not found.
     */
    fun fromCode(code: Int): AlbumSortField? = codeMap[code]
  }
}
