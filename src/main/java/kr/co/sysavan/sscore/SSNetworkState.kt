/*
 * Tracks whether the device has a usable network and publishes it as a Boolean StateFlow.
 * initialize() seeds the value and attaches a process lifecycle observer. While the process is
 * started, API 24+ feeds changes through a default-network callback and older devices through a
 * connectivity broadcast receiver. Both paths schedule flow writes on one shared actor, passing a
 * delay of 0 for connected and 1000 ms for disconnected. Below API 24 isNetworkConnected bypasses
 * the flow and queries NetworkInfo directly, and isMeteredNetwork adds the metered check on top of
 * it.
 */
package kr.co.sysavan.sscore

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.net.ConnectivityManagerCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

@SuppressLint("MissingPermission")
object SSNetworkState {
    private val initializeFlag = SSInitializeFlag()

    private val logger: SSLogger by lazy { SSLogger.getLogger {} }

    // Build.VERSION_CODES.N 이상/미만에 따라 네트워크 감지 방식을 나눈다
    internal val osSince24 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
    private val connManager by lazy {
        // The `!!` throws if the service is missing. Because this is lazy, SSShared.appctx must be
        // ready by the first call.
        ContextCompat.getSystemService(SSShared.appctx, ConnectivityManager::class.java)!!
    }

    /**
     * The receiver and the callback both route their writes through this single actor on the IO
     * dispatcher.
     */
    private val pendingSingleActor = SSPendingSingleActor(CoroutineScope(Dispatchers.IO))

    // API 24 이상에서 기본 네트워크의 연결 변화를 감지하는 Callback
    // API 24 미만에서는 BroadcastReceiver 를 사용해서 네트워크 연결과 끊김을 감지한다
    private lateinit var networkConnectedChecker: NetworkConnectedChecker

    /**
     * This stays false until initialize() seeds it. On API 24+ it only changes while the process
     * is STARTED, because the callback is unregistered in onStop.
     */
    private val _networkConnectedFlow = MutableStateFlow(false)
    val networkConnectedFlow = _networkConnectedFlow.asStateFlow()

    // 실제 네트워크가 연결되거나, 연결이 끊기는 것 감지
    // NetworkInfo 로 부터 네트워크 상태를 체크.
    @Suppress("DEPRECATION")
    private val networkStateBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            logger.verbose("NetworkBroadcaseReceiver onReceive")

            // The state is sampled when the broadcast arrives, so a delayed write stores that
            // snapshot rather than re-reading the state later.
            val connected = isNetworkConnectedUnder24()
            // 끊김은 1초 늦게 반영하고, 연결은 바로 반영한다
            pendingSingleActor.launch(if (connected) 0 else 1000) {
                _networkConnectedFlow.value = connected
            }
        }
    }

    private fun isNetworkAvailable(network: Network?): Boolean {
        if (network == null) {
            return false
        }
        // Capabilities can be null for a network the system no longer knows, and that counts as
        // unavailable.
        val networkCapabilities = connManager.getNetworkCapabilities(network) ?: return false
        return isNetworkAvailable(networkCapabilities)
    }

    /**
     * The required set grows with the API level: INTERNET always, VALIDATED from M and
     * NOT_SUSPENDED from P, and every entry must be present. For example, on API 26 a network with
     * INTERNET but not yet VALIDATED yields false.
     */
    private fun isNetworkAvailable(networkCapabilities: NetworkCapabilities): Boolean {
        val availableCapabilities = mutableListOf<Int>()
        availableCapabilities.add(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            availableCapabilities.add(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // 안드로이드 P 이상에서는 네트워크가 일시 중단(suspended) 상태가 아닌지도 확인
            availableCapabilities.add(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
        }

        return availableCapabilities.all {
            networkCapabilities.hasCapability(it)
        }
    }

    /**
     * Android SDK 24 미만 기준에서 네트워크 연결 상태 체크 질의 함수
     * NetworkInfo 에서 네트워크가 연결중인지에 대한 판단만 한다.
     */
    @Suppress("DEPRECATION")
    private fun isNetworkConnectedUnder24(): Boolean {
        val networkInfo = connManager.activeNetworkInfo
        // A null NetworkInfo yields false, and a network that is still connecting already counts
        // as connected.
        return networkInfo?.isConnectedOrConnecting == true
    }

    @JvmStatic
    fun isNetworkConnected(): Boolean {
        // Below API 24 the answer is queried live, so it stays correct even when the receiver is
        // unregistered.
        if (!osSince24) {
            return isNetworkConnectedUnder24()
        }

        // This returns the last value the callback wrote, which can lag a real disconnect by up to
        // 1000 ms.
        return _networkConnectedFlow.value
    }

    @JvmStatic
    fun isMeteredNetwork(): Boolean {
        // The check short-circuits, so a disconnected device reports not metered without querying
        // metering.
        return isNetworkConnected() && ConnectivityManagerCompat.isActiveNetworkMetered(connManager)
    }

    internal fun initialize() {
        initializeFlag.initializeOnce {
            if (!osSince24) {
                _networkConnectedFlow.value = isNetworkConnectedUnder24()
            } else {
                // ConnectivityManager.activeNetwork needs API 23, which is why it is reached only
                // on the API 24+ branch.
                _networkConnectedFlow.value = isNetworkAvailable(connManager.activeNetwork)
            }

            // 초기 값을 먼저 설정한 뒤 observer 를 등록한다
            ProcessLifecycleOwner.get().lifecycle.addObserver(ProcessLifecycleObserver)
        }
    }

    private object ProcessLifecycleObserver : DefaultLifecycleObserver {
        override fun onCreate(owner: LifecycleOwner) {
            // 네트워크 상태 변화를 로그로 남긴다
            owner.lifecycleScope.launch {
                // The collector is cancelled below STARTED and restarted on return. StateFlow
                // replays its current value, so each restart logs the state again.
                owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    networkConnectedFlow.collect { value ->
                        if (value) {
                            logger.debug("Network Connected")
                        } else {
                            logger.debug("Network Disconnected")
                        }
                    }
                }
            }
        }

        override fun onStart(owner: LifecycleOwner) {
            if (osSince24) {
                // The instance is kept in the lateinit field so onStop can unregister the same
                // object, and a new one is created on every start.
                networkConnectedChecker = NetworkConnectedChecker()
                connManager.registerDefaultNetworkCallback(networkConnectedChecker)
            } else {
                SSShared.appctx.registerReceiver(
                    networkStateBroadcastReceiver,
                    IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
                )
            }
        }

        override fun onStop(owner: LifecycleOwner) {
            if (osSince24) {
                connManager.unregisterNetworkCallback(networkConnectedChecker)
            } else {
                SSShared.appctx.unregisterReceiver(networkStateBroadcastReceiver)
            }
        }
    }

    private class NetworkConnectedChecker : ConnectivityManager.NetworkCallback() {
        /**
         * This is the network last reported by onAvailable, which the default callback limits to
         * the system default network.
         */
        private var activeNetwork: Network? = null

        /**
         * When capabilities are passed they are used directly. Otherwise activeNetwork is
         * re-queried, and a null activeNetwork yields false.
         */
        private fun updateNetworkConnectedState(networkCapabilities: NetworkCapabilities? = null) {
            val connected = if (networkCapabilities != null) {
                isNetworkAvailable(networkCapabilities)
            } else {
                isNetworkAvailable(activeNetwork)
            }
            // 끊김은 1초 늦게 반영하고, 연결은 바로 반영한다
            pendingSingleActor.launch(if (connected) 0 else 1000) {
                _networkConnectedFlow.value = connected
            }
        }

        override fun onAvailable(network: Network) {
            logger.verbose("onAvailable $network")
            activeNetwork = network
            updateNetworkConnectedState()
        }

        override fun onLost(network: Network) {
            // 네트워크 로스트 이벤트
            logger.verbose("onLost : $network")
            // A lost network clears the tracked one only if they match, but the state is
            // re-checked either way.
            if (activeNetwork == network) {
                activeNetwork = null
            }

            updateNetworkConnectedState()
        }

        override fun onUnavailable() {
            // active 네트워크를 찾을 수 없다는 이벤트
            logger.verbose("onUnavailable")
            activeNetwork = null

            updateNetworkConnectedState()
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            // 네트워크 상태의 변화로 인한 리포트
            if (activeNetwork == network) {
                // This uses the capabilities delivered with the event instead of querying them
                // again.
                updateNetworkConnectedState(networkCapabilities)
            } else {
                // 다른 네트워크의 변화이면 현재 active 네트워크 기준으로 다시 확인
                updateNetworkConnectedState()
            }
        }
    }
}
