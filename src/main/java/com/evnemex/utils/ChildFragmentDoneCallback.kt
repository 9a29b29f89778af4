package com.evnemex.utils

/**
 * The name the dialogs use for their parent fragment's result callback; the same interface as
 * OnActivityResultListener, which the parent fragments implement.
 */
typealias ChildFragmentDoneCallback = OnActivityResultListener
