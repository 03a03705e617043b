/*
 * Resumes a suspended coroutine from a Thrifty service callback: success passes the Result
 * through, and an error makes the suspension point throw.
 */
package net.garnelia.scale.thrift

import com.microsoft.thrifty.service.ServiceMethodCallback
import kotlin.coroutines.Continuation

class VirDomainUpdateCallback (private val cont: Continuation<Result>) : ServiceMethodCallback<Result> {
    override fun onError(error: Throwable) = cont.resumeWith(kotlin.Result.failure(error))
    override fun onSuccess(result: Result) = cont.resumeWith(kotlin.Result.success(result))
}
