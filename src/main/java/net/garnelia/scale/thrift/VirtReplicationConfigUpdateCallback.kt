/*
 * Resumes the waiting coroutine when the service call finishes, passing on its Result on success
 * or making the suspension point throw the reported error.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.service.ServiceMethodCallback
import kotlin.coroutines.Continuation

class VirtReplicationConfigUpdateCallback (private val cont: Continuation<Result>) : ServiceMethodCallback<Result> {
    override fun onError(error: Throwable) = cont.resumeWith(kotlin.Result.failure(error))
    override fun onSuccess(result: Result) = cont.resumeWith(kotlin.Result.success(result))
}
