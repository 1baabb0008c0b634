/*
 * Builds the membership library's object graph by hand: each provide function constructs a fresh
 * implementation, and the functions call one another so that a use case pulls in its repositories
 * and each repository pulls in its remote and cache. The store is chosen through Market.current
 * (Google Play or Amazon) and the product back end through MembershipManager.config.productServer,
 * both read at call time. Every object built keeps the choice that was current when it was
 * created. A value outside the handled cases throws rather than falling back to a default. The
 * object holds no fields, so two calls build two separate graphs.
 */
package kr.co.sysavan.pinkfongid.membership.injection

import android.content.Context

import kr.co.sysavan.pinkfongid.membership.Config.Server
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.Market.AMAZON
import kr.co.sysavan.pinkfongid.membership.data.Market.GOOGLE_PLAY
import kr.co.sysavan.pinkfongid.membership.data.source.local.PreferenceStorage
import kr.co.sysavan.pinkfongid.membership.data.source.local.Storage
import kr.co.sysavan.pinkfongid.membership.data.source.local.membership.MembershipCache
import kr.co.sysavan.pinkfongid.membership.data.source.local.membership.MembershipCacheImpl
import kr.co.sysavan.pinkfongid.membership.data.source.local.product.ProductCache
import kr.co.sysavan.pinkfongid.membership.data.source.local.product.ProductCacheImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.Api
import kr.co.sysavan.pinkfongid.membership.data.source.remote.market.AmazonMarketRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.market.GoogleMarketRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.market.MarketRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipApiService
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.amazon.AmazonMembershipRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.google.GoogleMembershipRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductApiService
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.interactive.InteractiveProductRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.pinkfongtv.PtvProductRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.user.UserRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.user.UserRemoteImpl
import kr.co.sysavan.pinkfongid.membership.domain.MembershipUseCase
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.domain.amazon.AmazonMembershipUseCaseImpl
import kr.co.sysavan.pinkfongid.membership.domain.amazon.interactive.InteractiveAmazonProductUseCaseImpl
import kr.co.sysavan.pinkfongid.membership.domain.google.GoogleMembershipUseCaseImpl
import kr.co.sysavan.pinkfongid.membership.domain.google.interactive.InteractiveGoogleProductUseCaseImpl
import kr.co.sysavan.pinkfongid.membership.domain.google.pinkfongtv.PtvGoogleProductUseCaseImpl
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepository
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepositoryImpl
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepository
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepositoryImpl
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductRepository
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductRepositoryImpl
import kr.co.sysavan.pinkfongid.membership.repository.user.UserRepository
import kr.co.sysavan.pinkfongid.membership.repository.user.UserRepositoryImpl

/**
 * Has no state of its own; internal visibility keeps it inside this module.
 */
internal object Injector {

    /**
     * Wraps the application context rather than the one passed in, so keeping the storage does not
     * keep a shorter-lived context such as an Activity alive.
     */
    fun provideStorage(context: Context): Storage {
        return PreferenceStorage(context.applicationContext)
    }

    fun provideUserRemote(): UserRemote {
        // The id is read from MembershipManager when this runs and handed to the constructor; the
        // remote is not built from any later value.
        val pinkfongId = MembershipManager.pinkfongId
        return UserRemoteImpl(pinkfongId)
    }

    /**
     * Both branches receive the same apiService, so only the implementation class depends on the
     * store. Any other Market value throws IllegalStateException through error().
     */
    fun provideMembershipRemote(apiService: MembershipApiService): MembershipRemote {
        return when (Market.current) {
            GOOGLE_PLAY -> GoogleMembershipRemoteImpl(apiService)
            AMAZON -> AmazonMembershipRemoteImpl(apiService)
            else -> error("Market not found when initialize membership remote")
        }
    }

    fun provideProductRemote(apiService: ProductApiService): ProductRemote {
        // Dispatches on the runtime subtype of productServer. A subtype other than Pinkfongtv or
        // Interactive throws IllegalArgumentException with no message.
        return when (MembershipManager.config.productServer) {
            is Server.Pinkfongtv -> PtvProductRemoteImpl(apiService)
            is Server.Interactive -> InteractiveProductRemoteImpl(apiService)
            else -> throw IllegalArgumentException()
        }
    }

    /**
     * Both store-specific remotes are given Market.INSTANCE; only the class differs by store.
     */
    fun provideMarketRemote(): MarketRemote {
        return when (Market.current) {
            GOOGLE_PLAY -> GoogleMarketRemoteImpl(Market.INSTANCE)
            AMAZON -> AmazonMarketRemoteImpl(Market.INSTANCE)
            else -> error("Market not found when initialize market remote")
        }
    }

    /**
     * Calls provideStorage itself, so each cache gets its own PreferenceStorage instance.
     */
    fun provideMembershipCache(context: Context): MembershipCache {
        return MembershipCacheImpl(provideStorage(context))
    }

    /**
     * Unlike the membership cache, this one also receives the configured product server.
     */
    fun provideProductCache(context: Context): ProductCache {
        return ProductCacheImpl(provideStorage(context), MembershipManager.config.productServer)
    }

    /**
     * Builds a new UserRemote, so it captures the pinkfongId as of this call.
     */
    fun provideUserRepository(): UserRepository {
        return UserRepositoryImpl(provideUserRemote())
    }

    fun provideMarketRepository(): MarketRepository {
        return MarketRepositoryImpl(provideMarketRemote())
    }

    /**
     * Kotlin evaluates the arguments left to right, so an unknown market throws in
     * provideMembershipRemote before the cache is ever built.
     */
    fun provideOwnedItemRepository(context: Context): OwnedItemRepository {
        return OwnedItemRepositoryImpl(
            provideMembershipRemote(Api.MEMBERSHIP),
            provideMembershipCache(context)
        )
    }

    /**
     * An unknown product server throws in provideProductRemote before any storage or cache is
     * created.
     */
    fun provideProductRepository(context: Context): ProductRepository {
        return ProductRepositoryImpl(
            provideProductRemote(Api.PRODUCT),
            provideProductCache(context)
        )
    }

    /**
     * Both stores take the same three repositories in the same order. Each branch builds its own
     * fresh set.
     */
    fun provideMembershipUseCase(context: Context): MembershipUseCase {
        return when (Market.current) {
            GOOGLE_PLAY -> GoogleMembershipUseCaseImpl(
                provideOwnedItemRepository(context),
                provideMarketRepository(),
                provideUserRepository()
            )
            AMAZON -> AmazonMembershipUseCaseImpl(
                provideOwnedItemRepository(context),
                provideMarketRepository(),
                provideUserRepository()
            )
            else -> error("Market not found when initialize membership usecase")
        }
    }

    fun provideProductUseCase(context: Context): ProductUseCase {
        // All four repositories are built before either when is checked. For example, with an
        // unknown product server this line throws IllegalArgumentException first. With a known
        // server but an unknown market, the next line throws the membership-remote
        // IllegalStateException, so the product-usecase message below is not reached.
        val productRepository = provideProductRepository(context)
        val ownedItemRepository = provideOwnedItemRepository(context)
        val marketRepository = provideMarketRepository()
        val userRepository = provideUserRepository()
        // The outer when picks the server family and the inner when picks the store, so a use case
        // is tied to both choices.
        return when (MembershipManager.config.productServer) {
            is Server.Pinkfongtv -> {
                when (Market.current) {
                    GOOGLE_PLAY -> PtvGoogleProductUseCaseImpl(
                        productRepository,
                        ownedItemRepository,
                        marketRepository,
                        userRepository
                    )
                    else -> TODO()
                }
            }
            is Server.Interactive -> {
                // The Interactive server handles both Google Play and Amazon, each with its own
                // use case taking the same four repositories.
                when (Market.current) {
                    GOOGLE_PLAY -> InteractiveGoogleProductUseCaseImpl(
                        productRepository,
                        ownedItemRepository,
                        marketRepository,
                        userRepository
                    )
                    AMAZON -> InteractiveAmazonProductUseCaseImpl(
                        productRepository,
                        ownedItemRepository,
                        marketRepository,
                        userRepository,
                    )
                    else -> error("Market not found when initialize product usecase")
                }
            }
            else -> throw IllegalArgumentException()
        }
    }
}
