/*
 * Marks an item skipped because no SD card root is available.
 */
package com.evnemex.async_tasks

class NoSdCardMountedException : Exception()
