package com.evnemex.model

/**
 * Enum representing the sort order.
 */
enum class SortOrder(val code: Int) {
  /**
   * Sort in ascending order.
   */
  Ascending(0),
  /**
   * Sort in descending order.
   */
  Descending(1);

  companion object {
    /**
     * Codes 0 and 1 are the stored values; renumbering breaks preferences already saved.
     */
    private val codeMap = values().associateBy { it.code }

    /**
     * Returns the matching SortOrder for a given code, or null if not found.
     */
    fun fromCode(code: Int): SortOrder? = codeMap[code]
  }
}
