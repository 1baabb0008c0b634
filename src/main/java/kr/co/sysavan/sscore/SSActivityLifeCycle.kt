/*
 * Tracks the app's latest created, started or resumed activity once initialize registers lifecycle
 * callbacks on the Application, and reports whether the whole process is in the foreground. The
 * callback object keeps that activity in a weak reference and publishes its class through a state
 * flow, so observers see class changes without holding the activity. Pause, stop and destroy
 * events only log, so the last activity stays current until another replaces it or it is garbage
 * collected.
 */
package kr.co.sysavan.sscore

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object SSActivityLifeCycle {

    private val initializeFlag = SSInitializeFlag()

    private val logger by lazy {
        SSLogger.getLogger {
        }
    }

    private val _currentActivityClassFlow = MutableStateFlow<Class<*>?>(null)
    val currentActivityClassFlow: StateFlow<Class<*>?> = _currentActivityClassFlow.asStateFlow()

    private val activityLifecycleCallback = object : Application.ActivityLifecycleCallbacks {
        // A weak reference so a finished activity can still be collected; get() then returns null.
        var currentActivity: WeakReference<Activity> = WeakReference(null)

        fun Activity.shortClassName(): String = this::class.java.name.substringAfterLast(".")

        fun setCurrentActivity(activity: Activity) {
            currentActivity = WeakReference(activity)
            // StateFlow skips equal values, so create, start and resume of one activity class emit
            // only once.
            _currentActivityClassFlow.value = activity::class.java
        }
        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
            setCurrentActivity(activity)
            logger.verbose(activity.shortClassName() + " - onCreated")
        }
        override fun onActivityStarted(activity: Activity) {
            logger.verbose(activity.shortClassName() + " - onStarted")
            setCurrentActivity(activity)
        }
        override fun onActivityResumed(activity: Activity) {
            logger.verbose(activity.shortClassName() + " - onResumed")
            setCurrentActivity(activity)
        }
        override fun onActivityPaused(activity: Activity) {
            logger.verbose(activity.shortClassName() + " - onPaused")
        }
        override fun onActivityStopped(activity: Activity) {
            logger.verbose(activity.shortClassName() + " - onStopped")
        }
        override fun onActivityDestroyed(activity: Activity) {
            logger.verbose(activity.shortClassName() + " - onDestroyed")
        }
        override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
            // do nothing
        }
    }

    internal fun initialize(app: Application) {
        initializeFlag.initializeOnce {
            app.registerActivityLifecycleCallbacks(activityLifecycleCallback)
        }
    }

    fun isOnForeground(): Boolean {
        // Uses the process-wide lifecycle, not the tracked activity; STARTED or RESUMED count as
        // foreground.
        return ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }

    val currentActivity: Activity?
        get() {
            return activityLifecycleCallback.currentActivity.get()
        }

    val currentLifecycleOwner: LifecycleOwner?
        get() {
            // Null when no activity is held or the held one does not implement LifecycleOwner.
            return currentActivity as? LifecycleOwner
        }
}
