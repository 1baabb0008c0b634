/*
 * Runs an app's patch flow and its event popups from one shared state: the latest version config
 * and list data. A patch run first loads cached copies from private storage or assets. It then
 * downloads the version config and either exits for a required app update or stores the config.
 * Next it fetches and parses the list data, and finally downloads every queued element under a
 * progress dialog. File reads and writes of one path are serialized through a per-path mutex map,
 * and event popups choose from whatever event list the last accepted version config holds.
 */
package kr.co.sysavan.sspatcher

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kr.co.sysavan.sscore.SSActivityLifeCycle
import kr.co.sysavan.sscore.SSAppProperty
import kr.co.sysavan.sscore.SSCore
import kr.co.sysavan.sscore.SSFileHelper
import kr.co.sysavan.sscore.SSLogger
import kr.co.sysavan.sscore.SSMarket
import kr.co.sysavan.sscore.SSNetworkState
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sscore.ktx.awaitSuccessfulOnly
import kr.co.sysavan.sscore.ktx.newCallGet
import kr.co.sysavan.sscore.ktx.readTextSafe
import kr.co.sysavan.sscore.ktx.writeTextSafe
import kr.co.sysavan.sscore.support.ui.SuspendSimpleAlertDialog
import kr.co.sysavan.sspatcher.popup.EventPopupDialog
import kr.co.sysavan.sspatcher.popup.EventPopupPresenter
import kr.co.sysavan.sspatcher.ui.PatcherProgressDialog
import kr.co.sysavan.sspatcher.vo.DownloadElement
import kr.co.sysavan.sspatcher.vo.ListData
import kr.co.sysavan.sspatcher.vo.PatcherEvent
import kr.co.sysavan.sspatcher.vo.VersionConfig
import kr.co.sysavan.ssweblog.SSWebLog

/**
 * Process-wide singleton, so the cached configs below are shared by every caller and every patch
 * run in the process.
 */
object SSPatcher {
    internal val logger by lazy { SSLogger.getLogger("SSPatcher") }

    /**
     * Obtained lazily through PatcherPrefsProvider; it holds the path of the list data file that
     * was last parsed successfully.
     */
    private val prefs: SharedPreferences by lazy(PatcherPrefsProvider)

    /**
     * A getter rather than a stored value, so the variant is read from SSCore each time the asset
     * name is needed.
     */
    private val variantInitialListDataAssetName get() = "default_list_data_${SSCore.ssVariant}.json"
    private const val INITIAL_LISTDATA_ASSET_NAME = "default_list_data.json"
    private const val PREFKEY_LATEST_LISTDATA_PATH = "latest_list_data_path"
    private const val VERSION_CONFIG_FILE_NAME = "version.json"

    /**
     * Set only when a downloaded config does not need an app update, or when the cached local copy
     * is loaded; a config that forces or offers an update never replaces it.
     */
    internal var latestVerConfig: VersionConfig? = null
    internal var latestListData: ListData? = null

    /**
     * Keyed by absolute file path, so reads and writes of the same file never overlap while
     * different files proceed independently.
     */
    internal val pathMutexMap = SSMutexMap.ForPatcher()

    val versionConfig: VersionConfig? get() = latestVerConfig

    val listData: ListData? get() = latestListData

    @Deprecated("Use .listData")
    val listConfig: ListData? get() = latestListData

    @Deprecated("Use SSNetworkState")
    enum class NetworkMode {
        None,
        Airplane,
        Wifi,
        ThreeG
    }

    @Deprecated("Use SSNetworkState.isNetworkConnected() and .isMeteredNetwork()")
    @Suppress("DEPRECATION")
    fun getNetworkMode(): NetworkMode {
        // Never yields None: a disconnected device maps to Airplane, a metered network maps to
        // ThreeG and anything else maps to Wifi.
        return when {
            !SSNetworkState.isNetworkConnected() -> NetworkMode.Airplane
            SSNetworkState.isMeteredNetwork() -> NetworkMode.ThreeG
            else -> NetworkMode.Wifi
        }
    }

    @Deprecated("Use SSNetworkState.isNetworkConnected()")
    fun isNetworkAvailable(): Boolean {
        return SSNetworkState.isNetworkConnected()
    }

    fun resetEventHistory() {
        // Blocks the calling thread until the history is cleared on the IO dispatcher.
        runBlocking(Dispatchers.IO) {
            PatcherEvent.resetHistory()
        }
    }

    /**
     * A linked event takes priority whenever it is available; otherwise the first available event
     * in list order wins. The result is null when no version config has been loaded yet.
     */
    fun getEventToShow(forceExpose: Boolean): PatcherEvent? {
        val now = System.currentTimeMillis()
        val eventList = latestVerConfig?.eventList ?: return null
        getLinkedPopupEvent(eventList)?.let { event ->
            if (event.isAvailable(currentTimeInMillis = now, forceExpose = forceExpose))
                return event
        }

        for (event in eventList) {
            if (event.isAvailable(currentTimeInMillis = now, forceExpose = forceExpose)) return event
        }

        return null
    }

    @JvmOverloads
    fun showEventPopupAsync(
        param: ShowEventPopupParam = ShowEventPopupParam(),
        scope: CoroutineScope? = null,
        callback: ShowEventPopupAsyncCallback? = null,
    ) {
        // An explicit scope wins; otherwise the activity's lifecycle scope is used, so the work is
        // cancelled when the activity is destroyed. A plain Activity without a scope throws.
        val actualScope = scope
            ?: (param.activity as? AppCompatActivity)?.lifecycleScope
            ?: throw IllegalStateException("AppCompatActivity을 이용 또는 scope를 지정하세요.")

        actualScope.showEventPopupAndNotify(param, callback)
    }

    suspend fun showEventPopup(param: ShowEventPopupParam = ShowEventPopupParam()): EventPopupPresenter.ShowResult? {
        // Returns null without creating a dialog when no event passes its availability check.
        val eventToShow = getEventToShow(param.forceExpose) ?: return null

        val dlg = param.eventPopupDialogFactory.createDialog(eventToShow.dialog.type, param.activity, param.parentViewGroup)
        val presenter = EventPopupPresenter(eventToShow, dlg)
        return presenter.show(param.autoLaunch)
    }

    /**
     * The linked prefix and its expiry time come from stored app properties. Once the expiry time
     * has passed, both values are cleared so later calls return early. While the prefix is still
     * valid, the first event whose id starts with it is returned as a copy flagged isLinkedEvent,
     * which leaves the config's own list unchanged.
     */
    private fun getLinkedPopupEvent(events: List<PatcherEvent>): PatcherEvent? {
        val idPrefix = SSAppProperty.propLinkedPopupEventIdPrefix
        val expiredTime = SSAppProperty.propLinkedPopupEventExpiredTime

        if (idPrefix.isEmpty())
            return null

        // The boundary is inclusive: with expiredTime = 1000, a call at 1000 still matches and a
        // call at 1001 clears the properties.
        if (System.currentTimeMillis() <= expiredTime) {
            for (event in events) {
                if (event.eventId.startsWith(idPrefix)) {
                    return event.copy(isLinkedEvent = true)
                }
            }
        } else {
            SSAppProperty.propLinkedPopupEventIdPrefix = ""
            SSAppProperty.propLinkedPopupEventExpiredTime = 0
        }

        return null
    }

    /**
     * When an update is forced, the dialog cannot be cancelled, so the user must press one of the
     * two buttons.
     */
    private suspend fun showUpdateDialog(activity: Activity, versionConfig: VersionConfig): Boolean {
        return SuspendSimpleAlertDialog.Builder(activity)
            .setTitle(R.string.sspatcher_notice_dlg_title)
            .setMessage(versionConfig.appInfoNotice)
            .setPositiveButton(R.string.sspatcher_dlg_update, ShowUpdateOkAction)
            .setNegativeButton(R.string.sspatcher_dlg_cancel, ShowUpdateCancelAction)
            .setCancelable(!versionConfig.appInfoForceUpdate)
            .show()
    }

    /**
     * Logs the failure before asking; the returned Boolean chooses between retrying and exiting
     * for callers.
     */
    internal suspend fun showFirstConnectionErrorDialog(activity: Activity): Boolean {
        SSWebLog.logEvent("patcher_error", "msg" to "first_connection_failed")
        return SuspendSimpleAlertDialog.Builder(activity)
                .setMessage(R.string.sspatcher_fatal_failed_to_connect_to_server)
                .setTitle(R.string.sspatcher_fatal_dlg_title)
                .setPositiveButton(R.string.sspatcher_dlg_retry) // 재접속 시도
                .setNegativeButton(R.string.sspatcher_dlg_exit) // 앱 종료
                .setCancelable(false)
                .show()
    }

    @JvmOverloads
    fun startPatchAsync(
        param: StartPatchParam = StartPatchParam(),
        scope: CoroutineScope? = null,
        callback: StartPatchAsyncCallback? = null,
    ) {
        // Uses the same scope fallback as showEventPopupAsync and throws in the same case.
        val actualScope = scope
            ?: (param.activity as? AppCompatActivity)?.lifecycleScope
            ?: throw IllegalStateException("AppCompatActivity를 사용하거나, scope를 지정하세요.")

        actualScope.launch {
            startPatchAsyncBody(param, callback)
        }
    }

    suspend fun startPatch(param: StartPatchParam = StartPatchParam()) {
        // Runs the patch body off the main thread; UI steps inside switch back to Main explicitly.
        withContext(Dispatchers.Default) {
            startPatchBody(param)
        }
    }

    internal suspend fun patchProcess(
        versionUrl: String,
        progressDlg: PatcherProgressDialog?,
        param: StartPatchParam,
    ) {
        // Loads the cached copies first, so a failed download can still fall back on the last good
        // config and list data.
        loadLastestVerConfigsAndListDataForSafe()

        // 업데이트용 데이터를 다시 읽어들일 것인가?
        do {
            //-- version.json 다운로드 및 확인

            logger.debug("download version config:$versionUrl")
            // Network and HTTP failures become null, and a null body parses as an empty string;
            // either way verConfig is null and the cached config stays in place.
            val verConfigTextRaw = runCatching {
                SSShared.okhttp3Client.newCallGet(versionUrl).awaitSuccessfulOnly().body?.string()
            }.getOrNull()
            val verConfig = VersionConfig.parse(verConfigTextRaw.orEmpty())
            //허용 가능한 최신 버전일경우에만 version.json 갱신
            if (verConfig != null) {
                if (verConfig.needAppUpdate()) {
                    val update = showUpdateDialog(param.activity, verConfig)

                    // Exits on a forced update and also when the user accepts an optional one.
                    // Declining an optional update keeps the previous config and continues the
                    // patch.
                    if (verConfig.appInfoForceUpdate || update) {
                        SSCore.exitApp(param.activity)
                        return // 나머지 로직은 수행하지 않음
                    }
                } else {
                    latestVerConfig = verConfig

                    // version.json 파일을 local위치에 한번 저장.
                    val verConfigFile = privateLocalFile(VERSION_CONFIG_FILE_NAME)
                    // The raw text is saved only after it parsed, so the local version.json that a
                    // later start reloads is always a copy of an accepted config.
                    pathMutexMap.withLock(verConfigFile.absolutePath) {
                        WriteVerConfigBody(verConfigFile, verConfigTextRaw.orEmpty()).execute()
                    }
                }
            }
            //-- ListData 다운로드 및 확인

            if (param.listDataRequired && latestVerConfig == null && latestListData == null) {
                if (!retryAfterConnectionError(param)) {
                    SSCore.exitApp(param.activity)
                    return
                }
            } else {
                break
            }
        } while (true)


        do {
            val listDataConfig = latestVerConfig?.listDataConfig

            if (listDataConfig != null) {
                // Locked on the list file's path, so a concurrent load of the same file cannot
                // read it half-written.
                pathMutexMap.withLock(listDataConfig.file.absolutePath) {
                    DownloadIfMissing(listDataConfig).execute()
                }
                val newList = ListData.parse(listDataConfig.file)

                if (newList != null) {
                    latestListData = newList
                    // The path is persisted only after a successful parse, so the next start
                    // reopens a file that is known to parse.
                    prefs.edit().putString(PREFKEY_LATEST_LISTDATA_PATH, listDataConfig.file.absolutePath).apply()
                }
            }

            if (param.listDataRequired) {
                // A cached list from earlier satisfies this check even when the new list failed to
                // parse. The loop also ends when the config names no list data at all.
                if (latestListData != null || latestVerConfig?.listDataConfig == null) {
                    break
                } else if (withContext(Dispatchers.Main) {
                        SuspendSimpleAlertDialog.Builder(param.activity)
                            .setMessage(R.string.sspatcher_fatal_failed_to_connect_to_server)
                            .setTitle(R.string.sspatcher_fatal_dlg_title)
                            .setPositiveButton(R.string.sspatcher_dlg_retry)
                            .setNegativeButton(R.string.sspatcher_dlg_exit)
                            .setCancelable(false)
                            .show()
                    }) {
                    // ListData 다시 받아오도록 loop 반복.
                } else {
                    SSCore.exitApp(param.activity)
                    return
                }
            } else {
                break
            }
        } while (true)

        //-- patch from latestDownloadFilelist.json file
        val downloadList = DownloadList()

        // Shows the dialog and builds the download list on Main because both touch the UI and the
        // listeners.
        withContext(Dispatchers.Main) {
            if (param.showProgressDialog) progressDlg?.show()
            PatchProgressUpdate(progressDlg, param, downloadList).execute()
        }

        // Event images join the same list; add() drops any element whose local path is already
        // queued.
        latestVerConfig?.eventList?.forEach {
            it.dialog.imageDownloadElement?.let { elem -> downloadList.add(elem) }
        }

        logger.debug("stateCheckFileAndDownload. cnt = ${downloadList.list.size}")
        // With supervisorScope, a failing child coroutine does not cancel its siblings, and the
        // dialog is dismissed once all items have been processed.
        supervisorScope {
            for (elem in downloadList.list) {
                // It raises the counter before the callback, so the first report is (1, total)
                // and the last (total, total).
                PatchDownloadItem(elem, downloadList, progressDlg, param).execute()
            }
            withContext(Dispatchers.Main) {
                progressDlg?.dismiss()
            }
        }

        logger.debug("processPatch finished")
    }

    suspend fun loadLastestVerConfigsAndListDataForSafe() {
        if (latestVerConfig == null) {
            // Loaded under the same path lock that patchProcess uses to write this file.
            val verConfigFile = privateLocalFile(VERSION_CONFIG_FILE_NAME)
            pathMutexMap.withLock(verConfigFile.absolutePath) {
                LoadLatestVerConfig(verConfigFile).execute()
            }
        }

        if (latestListData == null) {
            // 저장된 ListData 경로 먼저 확인, 없는경우엔 asset의 localDataFile 사용.
            val latestListDataPath = prefs.getString(PREFKEY_LATEST_LISTDATA_PATH, "") ?: ""

            if (latestListDataPath.isEmpty()) {
                val assets = SSShared.appctx.assets
                // The variant-specific asset is tried first, then the generic one. If neither
                // exists, latestListData stays null.
                val text = assets.readTextSafe(variantInitialListDataAssetName)
                    ?: assets.readTextSafe(INITIAL_LISTDATA_ASSET_NAME)

                if (text != null) {
                    // Stores a private copy and records its path, so the next start takes the file
                    // branch instead of the asset branch.
                    setInitialListData(text)
                    latestListData = ListData.parse(text)
                }
            } else {
                val file = File(latestListDataPath)

                pathMutexMap.withLock(file.absolutePath) {
                    LoadLatestListData(file).execute()
                }
            }
        }
    }

    @Deprecated("Use SSCore.exitApp(activity)")
    fun requestKillProcess(activity: Activity) {
        SSCore.exitApp(activity)
    }

    fun moveToAppStore() {
        // Only a failed launch is logged; a successful one leaves no trace here.
        if (!SSMarket.launchMarketAndOpenMyAppPage()) {
            SSWebLog.logEvent("patcher_error", "msg" to "update_method_unsupported")
        }
    }

    fun setInitialListData(listDataText: String) {
        // Does nothing once any path is recorded, so it never overwrites a list data file that was
        // downloaded later.
        val initialListDataPath = prefs.getString(PREFKEY_LATEST_LISTDATA_PATH, null)
        if (initialListDataPath.isNullOrEmpty()) {
            // The text is parsed only as a check; text that does not parse is neither written nor
            // recorded.
            val list = ListData.parse(listDataText)

            if (list != null) {
                // The random UUID gives each saved copy its own file name, so an existing file is
                // never overwritten.
                val listDataFile = privateLocalFile("default_list_data_${UUID.randomUUID()}.json")
                listDataFile.writeTextSafe(listDataText)

                prefs.edit {
                    putString(PREFKEY_LATEST_LISTDATA_PATH, listDataFile.absolutePath)
                }
            }
        }
    }

    private fun privateLocalFile(path: String): File {
        return SSFileHelper.getPrivateLocalFile(path)
    }

    @Deprecated("자바 호환성때문에 남겨둠")
    @JvmStatic
    fun inst(): SSPatcher {
        return this
    }

    /**
     * The activity default is taken when the object is built, and the !! throws if no activity is
     * current at that moment.
     */
    class ShowEventPopupParam(
        var activity: Activity = SSActivityLifeCycle.currentActivity!!,
        var parentViewGroup: ViewGroup? = null,
        var forceExpose: Boolean = false,
        var autoLaunch: Boolean = true,
        var eventPopupDialogFactory: EventPopupDialog.Factory = EventPopupDialog.DefaultFactory,
    )

    fun interface ShowEventPopupAsyncCallback {
        fun onShowEventPopupAsyncComplete(result: EventPopupPresenter.ShowResult?)
    }

    /**
     * Receives the running index and the total for each downloaded element; see the counter note
     * in patchProcess.
     */
    interface OnDownloadStatusListener {
        suspend fun onDownloadStatus(downloadFileIndex: Int, downloadTotalCount: Int)
    }

    interface OnCheckToBeUpdatedFileListener {
        suspend fun onCheck(listData: ListData, listToUpdate: DownloadList)
    }

    /**
     * With listDataRequired false, the patch run proceeds without list data instead of prompting
     * to retry or exiting.
     */
    class StartPatchParam(
        var activity: Activity = SSActivityLifeCycle.currentActivity!!,
        var showProgressDialog: Boolean = true,
        var onCheckToBeUpdatedFileListener: OnCheckToBeUpdatedFileListener? = null,
        var onDownloadStatusListener: OnDownloadStatusListener? = null,
        var listDataRequired: Boolean = true,
    )

    fun interface StartPatchAsyncCallback {
        fun onStartPatchAsyncComplete()
    }

    @Suppress("DEPRECATION")
    class DownloadList {
        val list = mutableListOf<DownloadElement>()
        private val absPathsSet = mutableSetOf<String>()

        /**
         * Volatile, so a count written by one thread is visible to the others.
         */
        @Volatile
        var downloadCnt = 0

        @Deprecated("Use add()")
        fun addDownloadElement(url: String, hash: String, localPath: String, deleteLocalFileIfInvalid: Boolean) {
            val elem = DownloadElement(url, hash, localPath)
            add(elem)
        }

        /**
         * The first element for a path wins; a later duplicate is logged and dropped. For example,
         * adding A then B with the same absoluteLocalPath leaves only A queued.
         */
        fun add(item: DownloadElement) {
            val absPath = item.absoluteLocalPath
            if (absPathsSet.contains(absPath)) {
                logger.warning("Adding DownloadElement failed: $item")
                return
            }

            absPathsSet.add(absPath)
            list.add(item)
        }
    }
}
