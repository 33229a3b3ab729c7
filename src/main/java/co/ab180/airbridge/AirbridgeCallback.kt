/*
 * Receives the outcome of an asynchronous SDK call through separate success, failure and
 * completion methods.
 */
package co.ab180.airbridge
interface AirbridgeCallback<T> {
    fun onSuccess(result: T)
    fun onFailure(throwable: Throwable)
    fun onComplete()
}
