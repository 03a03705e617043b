/*
 * Adapts Thrifty's callback interface to a coroutine continuation, resuming it with the returned
 * list of VirtReplicationConfig or rethrowing the error at the suspension point.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.service.ServiceMethodCallback
import kotlin.coroutines.Continuation

class VirtReplicationConfigReadCallback (private val cont: Continuation<List<VirtReplicationConfig>>) : ServiceMethodCallback<List<VirtReplicationConfig>> {
    override fun onError(error: Throwable) = cont.resumeWith(kotlin.Result.failure(error))
    override fun onSuccess(result: List<VirtReplicationConfig>) = cont.resumeWith(kotlin.Result.success(result))
}
