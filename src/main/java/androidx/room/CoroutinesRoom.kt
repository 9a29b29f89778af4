package androidx.room

import java.util.concurrent.Callable
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Helper class to run a callable in a coroutine on one of the database dispatchers and suspend
 * until it finishes its execution.
 */
class CoroutinesRoom private constructor() {
    companion object {
        /**
         * Executes the given callable on the transaction or the query dispatcher.
         */
        @JvmStatic
        suspend fun <R> execute(
            db: RoomDatabase,
            inTransaction: Boolean,
            callable: Callable<R>
        ): R {
            // When the database is open and already in a transaction, the callable runs inline on
            // the current thread instead of switching dispatchers.
            if (db.isOpen && db.inTransaction()) {
                return callable.call()
            }
            // Use the transaction dispatcher if we are on a transaction coroutine, otherwise
            // use the database dispatchers.
            var context =
                coroutineContext[TransactionElement.Key]?.transactionDispatcher
            // No transaction dispatcher in this coroutine's context, so inTransaction chooses
            // between the transaction and query dispatchers.
            if (context == null) {
                context = if (inTransaction) {
                    db.transactionExecutor.asCoroutineDispatcher()
                } else {
                    db.queryExecutor.asCoroutineDispatcher()
                }
            }
            // Suspends the caller until the callable returns; exceptions it throws reach the
            // caller.
            return withContext(context) {
                callable.call()
            }
        }
    }
}
