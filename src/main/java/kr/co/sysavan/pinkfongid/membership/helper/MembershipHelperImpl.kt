/*
 * Runs membership operations for callers. Each use-case call runs on the IO dispatcher inside a
 * coroutine started on the main dispatcher, and its result goes to the caller's callback back on
 * the main dispatcher. Purchase and sync results are reduced from owned items to their permission
 * strings before delivery. The local reads run synchronously on the caller's thread. Every
 * launched coroutine is a child of one supervisor job, so cancelAll can stop them as a group.
 */
package kr.co.sysavan.pinkfongid.membership.helper

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.getPermission
import kr.co.sysavan.pinkfongid.membership.data.param.OwnedItemParams
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import kr.co.sysavan.pinkfongid.membership.domain.MembershipUseCase
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase

internal class MembershipHelperImpl(
    private val membershipUseCase: MembershipUseCase,
    private val productUseCase: ProductUseCase,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : MembershipHelper, CoroutineScope {

    /**
     * A supervisor job keeps one failing child from cancelling the scope, so later calls can still
     * launch.
     */
    private val job: CompletableJob = SupervisorJob()
    override val coroutineContext: CoroutineContext = Dispatchers.Main + job

    override fun getOwnedItems(params: OwnedItemParams) {
        launch {
            val result = withContext(ioDispatcher) {
                membershipUseCase.fetchOwnedItems()
            }
            // When the callback is null, the fetch still runs but its result is dropped.
            params.callback?.invoke(result)
        }
    }

    override fun getOwnedItemsFromLocal(): List<OwnedItem> {
        return membershipUseCase.getOwnedItemsFromLocal()
    }

    override fun getPermissions(): List<String> {
        return membershipUseCase.getOwnedItemsFromLocal().getPermission()
    }

    override fun purchase(params: PurchaseParams) {
        launch {
            val result = withContext(ioDispatcher) {
                membershipUseCase.purchase(params)
            }.let { result ->
                when (result) {
                    is Result.Success -> Result.success(result.data.getPermission())
                    is Result.Error -> result
                }
            }
            params.callback?.invoke(result)
        }
    }

    override fun sync(params: SyncParams) {
        launch {
            val result = withContext(ioDispatcher) {
                membershipUseCase.sync()
            }.let { result ->
                when (result) {
                    is Result.Success -> Result.success(result.data.getPermission())
                    is Result.Error -> result
                }
            }
            params.callback?.invoke(result)
        }
    }

    override fun logoutAndSync(onResult: (Result<List<OwnedItem>>) -> Unit) {
        launch {
            // The steps run in sequence within one IO context; the results of logout and of
            // clearing both caches are discarded, and only the sync's result reaches onResult.
            val result = withContext(ioDispatcher) {
                membershipUseCase.logout()
                productUseCase.clearCache()
                membershipUseCase.clearCache()
                membershipUseCase.sync()
            }
            onResult(result)
        }
    }

    override fun cancelAll() {
        // Only the children are cancelled, not the parent job, so the scope stays usable for later
        // calls; the isActive checks skip a finished parent or child.
        if (job.isActive) {
            val iterator = job.children.iterator()
            while (iterator.hasNext()) {
                val job = iterator.next()
                if (job.isActive) {
                    job.cancel()
                }
            }
        }
    }
}
