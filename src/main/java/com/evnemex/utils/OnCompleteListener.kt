/*
 * Single callback signalling that an operation has finished, carrying no result.
 */
package com.evnemex.utils

interface OnCompleteListener {
    fun onComplete()
}
