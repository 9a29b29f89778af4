/*
 * Marks an item whose SD-card document file could not be obtained.
 */
package com.evnemex.async_tasks

class NoFilePermissionsException : Exception() {
}
