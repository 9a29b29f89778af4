package androidx.room

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

/**
 * CoroutineContext element that specifies a dispatcher to be used in a transaction.
 */
internal class TransactionElement : CoroutineContext.Element {
    companion object Key : CoroutineContext.Key<TransactionElement>
    override val key: CoroutineContext.Key<TransactionElement>
        get() = TransactionElement

    /**
     * Stays null until set from within this class; CoroutinesRoom.execute then falls back to the
     * database's own dispatchers.
     */
    var transactionDispatcher: ContinuationInterceptor? = null
        private set
}
