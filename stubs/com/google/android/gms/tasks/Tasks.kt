// Stand-in for Google Play services' tasks: only a task that has already finished, and the
// blocking await that the SDK calls.
package com.google.android.gms.tasks

import java.util.concurrent.ExecutionException

class Task<T> internal constructor(internal val result: T?, internal val exception: Exception?)

object Tasks {
    @JvmStatic
    @Throws(ExecutionException::class)
    fun <T> await(task: Task<T>): T {
        task.exception?.let { throw ExecutionException(it) }
        @Suppress("UNCHECKED_CAST")
        return task.result as T
    }
}
