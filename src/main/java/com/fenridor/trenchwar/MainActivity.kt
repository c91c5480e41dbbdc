/*
 * Runs a full-screen WebView game whose HTML, JS and CSS are served from files under filesDir,
 * first copied from bundled assets and then patched with downloaded update files. On create it
 * builds the WebView under a diagnostic text overlay, checks the on-disk copy, merges any staged
 * update into it and loads index.html; a six-second timer and the main-frame error callback both
 * fall back to the bundled page. A background thread fetches a manifest mapping relative paths to
 * SHA-1 hashes, fills a temporary folder by reusing or downloading each file, swaps it in as the
 * staged folder and reloads. The page calls back through a JS bridge and receives deep-link query
 * parameters as a JSON object.
 */
package com.fenridor.trenchwar

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    /**
     * Main-looper handler; work started on background threads (diag, checkAndUpdate) posts its
     * view changes through it.
     */
    private val ui = Handler(Looper.getMainLooper())

    // OTA 源
    private val otaBase get() = prefs.getString("ota_base", null) ?: "https://ota.example"

    /**
     * Folder the WebView actually loads from; it is rebuilt from bundled assets by
     * ensureBaseAssets and overwritten by loadLocalWww's merge.
     */
    private val workDir: File by lazy { File(filesDir, "www") }
    /**
     * Staged update files that passed the hash check; loadLocalWww merges them into workDir on
     * every load, and they are not removed afterwards.
     */
    private val otaDir: File by lazy { File(filesDir, "www_ota") }
    /**
     * Holds ota_base (server override), assets_ver (versionCode of the last bundled copy) and
     * www_ver (version of the staged update).
     */
    private val prefs by lazy { getSharedPreferences("tw_ota", MODE_PRIVATE) }

    // 页面加载代次：只让【当前一次加载】的定时器尝试回退，避免旧定时器误伤新页面
    @Volatile private var loadGen = 0
    // 当前页面是否已真正加载成功（onPageFinished）
    @Volatile private var pageLoaded = false
    // 是否已回退到内置（防重复回退）
    @Volatile private var usingFallback = false
    // 屏幕诊断浮层（关键节点写进去，黑屏时一眼看到卡在哪）
    private var diagView: TextView? = null

    /** 诊断：logcat(TW_DIAG) + 屏幕浮层，记录关键状态 */
    private fun diag(msg: String) {
        Log.e("TW_DIAG", msg)
        // Posting lets diag be called from any thread; the overlay view is created lazily on the
        // first message and added over the WebView.
        ui.post {
            try {
                if (diagView == null) {
                    diagView = TextView(this).apply {
                        setTextColor(0xFFFFEB3B.toInt())
                        setBackgroundColor(0xCC000000.toInt())
                        textSize = 13f
                        setPadding(20, 30, 20, 30)
                    }
                    val lp = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { gravity = Gravity.TOP }
                    (webView.parent as? FrameLayout)?.addView(diagView, lp)
                }
                val cur = diagView!!.text?.toString() ?: ""
                // Keeps only the last 1500 characters, e.g. 1490 existing plus a newline and a
                // 20-character message gives 1511, so the oldest 11 are dropped.
                diagView!!.text = (cur + (if (cur.isEmpty()) "" else "\n") + msg).takeLast(1500)
                // The overlay is re-shown only while no page has finished; later messages are
                // still appended but stay hidden.
                if (!pageLoaded) diagView!!.visibility = View.VISIBLE
            } catch (_: Exception) {}
        }
    }

    private fun hideDiag() {
        // Posted, so it also runs after any diag posts queued before it.
        ui.post { try { diagView?.visibility = View.GONE } catch (_: Exception) {} }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 沉浸式全屏
        @Suppress("DEPRECATION")
        run {
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }
        // 屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // WebView 放进 FrameLayout，诊断浮层叠在其上
        webView = WebView(this)
        val root = FrameLayout(this)
        root.addView(
            webView,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        setContentView(root)

        // Settings, bridge and clients must be in place before loadLocalWww issues the first
        // loadUrl.
        setupWebView()

        // 先确保内置 assets
        diag("[1] onCreate 开始")
        // Must run before loadLocalWww, because it may wipe workDir and otaDir and recopy the
        // bundled files.
        ensureBaseAssets()
        diag("[2] ensureBaseAssets 完成, workDir=${workDir.absolutePath} 存在=${File(workDir, "index.html").isFile}")

        // 先用本地版秒开
        loadLocalWww()

        // 处理 Deep Link 回调
        handleIntent(intent)

        // 返回键：优先让 Web 处理，Web 不处理时退出
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The callback gets the script result as JSON text: "null" when __androidBack is
                // missing or returns nothing, "false" when it returns false; in both cases the
                // activity finishes, and any other result keeps it open.
                webView.evaluateJavascript("window.__androidBack && window.__androidBack()") { res ->
                    if (res == null || res == "null" || res == "false") finish()
                }
            }
        })

        // 后台检查 OTA（有新版就热更新重载）
        Thread { checkAndUpdate(false) }.start()
    }

    private fun setupWebView() {
        val s = webView.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.databaseEnabled = true
        s.mediaPlaybackRequiresUserGesture = false
        s.allowFileAccess = true
        s.allowContentAccess = true
        s.loadWithOverviewMode = true
        s.useWideViewPort = true
        s.setSupportZoom(false)
        s.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        s.cacheMode = WebSettings.LOAD_NO_CACHE   // 不使用缓存，避免读到旧缓存
        s.userAgentString = s.userAgentString + " TrenchWarApp/1.2"

        // 预设 WebView 背景深色，避免加载瞬间白屏闪烁
        webView.setBackgroundColor(0xFF0A0E0A.toInt())
        webView.addJavascriptInterface(WebBridge(), "AndroidBridge")

        // 把 Web 内的 console 打到诊断浮层
        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(cm: ConsoleMessage?): Boolean {
                try {
                    diag("[JS] ${cm?.message() ?: ""} @${cm?.lineNumber() ?: 0}")
                } catch (_: Exception) {}
                // Returning true marks the console message as handled by the app.
                return true
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Only http, https and file URLs stay in the WebView; any other scheme goes to the
                // system, launch failures are swallowed, and true stops the WebView from loading
                // it.
                val url = request?.url?.toString() ?: return false
                // 非 http/file 链接（如 trenchwar://）用系统外部处理
                if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://")) {
                    try {
                        startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    } catch (_: Exception) {}
                    return true
                }
                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // Set for whichever page finishes, including the bundled fallback; this is what
                // the timeout timer and diag visibility check.
                pageLoaded = true
                diag("[OK] onPageFinished: $url")
                // 稍后隐藏浮层（800ms 后）
                ui.postDelayed({ hideDiag() }, 800)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                try {
                    diag("[ERR] onReceivedError: ${error?.description} url=${request?.url}")
                    // 主 frame 加载失败 → 立即回退到内置 APK assets
                    if (request != null && request.isForMainFrame && !usingFallback) {
                        // Setting the flag first means later errors and the pending timeout timer
                        // will not trigger a second fallback; pageLoaded is reset so the overlay
                        // stays visible until the fallback page finishes.
                        usingFallback = true
                        pageLoaded = false
                        view?.loadUrl("file:///android_asset/www/index.html")
                    }
                } catch (_: Exception) {}
            }
        }
    }

    /** 确保 workDir 有完整的 index.html / app.js / style.css / assets 目录；
     *  文件缺失、过小或 versionCode 变更时，清掉 www 和 OTA 目录并从内置 assets 重拷。 */
    private fun ensureBaseAssets() {
        try {
            // A failed lookup yields 0, which still differs from the initial -1, so a copy is
            // forced.
            val verCode = try { packageManager.getPackageInfo(packageName, 0).versionCode } catch (_: Exception) { 0 }
            val lastVer = prefs.getInt("assets_ver", -1)

            val indexF = File(workDir, "index.html")
            val appJsF = File(workDir, "app.js")
            val cssF = File(workDir, "style.css")
            val assetsD = File(workDir, "assets")

            // Minimum byte sizes treat truncated copies as broken, e.g. an app.js of 1500 bytes
            // fails the 2000-byte check and forces a recopy.
            val intact = indexF.isFile && indexF.length() > 200
                && appJsF.isFile && appJsF.length() > 2000
                && cssF.isFile && cssF.length() > 200
                && assetsD.isDirectory
            // 新 versionCode → 强制重拷内置包
            val versionBump = (lastVer != verCode)
            val needCopy = !intact || versionBump
            if (!needCopy) return

            // 异常/版本变更 → 清掉残缺 www 和 OTA 状态，重拷
            try { workDir.deleteRecursively() } catch (_: Exception) {}
            // Clearing otaDir also removes its index.html, so the next checkAndUpdate cannot skip
            // as already current even though www_ver is unchanged.
            try { otaDir.deleteRecursively() } catch (_: Exception) {}
            // assets_ver 仅在重拷完成后写入
            workDir.mkdirs()
            copyAssetDir("www", workDir)
            // Recorded only after copyAssetDir returns; if the copy throws, the outer catch skips
            // this, and the next launch tries again.
            prefs.edit().putInt("assets_ver", verCode).apply()
        } catch (_: Exception) {}
    }


    private fun copyAssetDir(assetPath: String, dest: File) {
        // An empty listing is taken to mean a file, so the recursion walks "www" to "www/assets"
        // to each file and mirrors the paths under dest.
        val list = assets.list(assetPath) ?: return
        if (list.isEmpty()) {
            // 是文件
            dest.parentFile?.mkdirs()
            assets.open(assetPath).use { input ->
                FileOutputStream(dest).use { output -> input.copyTo(output) }
            }
            return
        }
        dest.mkdirs()
        for (name in list) {
            copyAssetDir("$assetPath/$name", File(dest, name))
        }
    }

    private fun loadLocalWww() {
        diag("[3] loadLocalWww 进入")

        // 清 WebView 缓存，确保拿到磁盘上最新文件
        try { webView.clearCache(true) } catch (_: Exception) {}

        // 把已下载的 OTA 热更合并进 workDir。
        // 用「整文件 .tmp→rename」：WebView 不会读到半个文件。
        try {
            // Merge step: every non-empty staged file replaces the file at the same relative path
            // in workDir.
            if (otaDir.isDirectory) {
                otaDir.walkTopDown().forEach { f ->
                    if (f.isFile && f.length() > 0) {
                        val dst = File(workDir, f.relativeTo(otaDir).path)
                        val tmp = File(dst.path + ".tmp")
                        // Copy to a .tmp sibling first, then delete and rename, so the real path
                        // only ever holds a complete file; deleting first avoids relying on
                        // renameTo to overwrite.
                        f.copyTo(tmp, true)
                        if (tmp.length() > 0) {
                            if (dst.exists()) dst.delete()
                            tmp.renameTo(dst)   // 替换旧文件
                        } else {
                            tmp.delete()
                        }
                    }
                }
            }
        } catch (_: Exception) {}

        val f = File(workDir, "index.html")
        // Same 200-byte minimum used by ensureBaseAssets; a smaller or missing index goes straight
        // to the bundled page.
        if (f.isFile && f.length() > 200) {
            // 重置加载状态并递增代次，用于分辨新旧定时器
            pageLoaded = false
            usingFallback = false
            // Each load gets a new generation; e.g. if an update reload bumps it from 1 to 2
            // before the first timer fires, the generation-1 timer only logs and does nothing.
            loadGen++
            val mygen = loadGen
            diag("[4] 加载 workDir: ${f.absolutePath} size=${f.length()} gen=$mygen")
            webView.loadUrl("file://${f.absolutePath}")
            // 兜底定时器（6s）：仅当【本次】加载超时仍未成功且未回退 → 用内置 assets 补救
            webView.postDelayed({
                if (loadGen == mygen && !pageLoaded && !usingFallback) {
                    usingFallback = true
                    diag("[!] 加载超时未成功, 回退内置 assets (gen=$mygen)")
                    try {
                        webView.loadUrl("file:///android_asset/www/index.html")
                    } catch (_: Exception) {}
                } else if (loadGen != mygen) {
                    diag("[skip] 旧定时器已作废 gen=$mygen 当前=$loadGen")
                }
            }, 6000)
        } else {
            // 直接读内置 assets
            usingFallback = true
            // Marked as fallback so no timer or error callback tries to fall back again.
            webView.loadUrl("file:///android_asset/www/index.html")
        }
    }

    // ===================== OTA =====================

    private fun sha1(f: File): String {
        val md = MessageDigest.getInstance("SHA-1")
        f.inputStream().use { ins ->
            val buf = ByteArray(8192)
            // Reads in 8 KB chunks until read returns -1 (or 0), feeding the digest incrementally.
            while (true) { val n = ins.read(buf); if (n <= 0) break; md.update(buf, 0, n) }
        }
        // Two lowercase hex digits per byte give a 40-character string, compared as text against
        // manifest values, so the manifest must use lowercase hex.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun isInside(base: File, f: File): Boolean {
        val b = base.canonicalFile.path
        val c = f.canonicalFile.path
        // Canonical paths resolve ".." and symlinks; appending the separator stops a sibling such
        // as "www_ota_tmp2" from matching, and the base itself returns false.
        return c.startsWith(b + File.separator)
    }

    /**
     * Returns the whole body in memory, or null on any non-200 status or exception.
     */
    private fun httpGet(urlStr: String, connectMs: Int = 8000, readMs: Int = 60000): ByteArray? {
        return try {
            val c = URL(urlStr).openConnection() as HttpURLConnection
            c.connectTimeout = connectMs
            c.readTimeout = readMs
            c.requestMethod = "GET"
            c.instanceFollowRedirects = true
            if (c.responseCode != 200) { c.disconnect(); null }
            else {
                val bytes = c.inputStream.use { it.readBytes() }
                c.disconnect()
                bytes
            }
        } catch (_: Exception) { null }
    }

    /**
     * Locked on the activity, so the startup check and a bridge-triggered check never share
     * www_ota_tmp at the same time.
     */
    @Synchronized
    private fun checkAndUpdate(force: Boolean) {
        try {
            // Expected reply: code 0 and data holding www (version string) and files (relative
            // path to SHA-1); anything else exits before the overlay is shown.
            val body = httpGet("$otaBase/api/app/manifest") ?: return
            val j = JSONObject(String(body, Charsets.UTF_8))
            if (j.optInt("code", -1) != 0) return
            val data = j.getJSONObject("data")
            val verStr = data.optString("www", "0")
            val files = data.getJSONObject("files")
            if (files.length() == 0) return

            val localVer = prefs.getString("www_ver", "") ?: ""
            // Skips only when not forced, the version matches and a staged index.html exists.
            if (!force && verStr == localVer && File(otaDir, "index.html").isFile) return  // 已是最新

            // 下载到临时目录，全成功后替换 otaDir（防半成品）
            val tmp = File(filesDir, "www_ota_tmp")
            if (tmp.exists()) tmp.deleteRecursively()
            tmp.mkdirs()
            // 开始下载新版 → 通知网页遮屏等待，下载失败/完成在下面恢复
            ui.post { showUpdating(true) }

            val keys = files.keys()
            var failed = false
            while (keys.hasNext()) {
                val rel = keys.next()
                val expect = files.optString(rel)
                val out = File(tmp, rel)
                // One path resolving outside the temp folder aborts the whole update.
                if (!isInside(tmp, out)) { failed = true; break }
                out.parentFile?.mkdirs()
                // 增量：已有正确文件（otaDir 或 workDir）→ 直接复用，不联网
                val reuse = run {
                    val a = File(otaDir, rel)
                    if (a.isFile && sha1(a) == expect) { a.copyTo(out, true); return@run true }
                    val b = File(workDir, rel)
                    if (b.isFile && sha1(b) == expect) { b.copyTo(out, true); return@run true }
                    false
                }
                if (reuse) continue
                // A failed download or a hash mismatch discards everything downloaded so far.
                val bytes = httpGet("$otaBase/api/app/ota/$rel") ?: run { failed = true; break }
                FileOutputStream(out).use { it.write(bytes) }
                if (sha1(out) != expect) { failed = true; break }
            }
            if (failed) { tmp.deleteRecursively(); ui.post { showUpdating(false) } ; return }

            // 替换 otaDir
            if (otaDir.exists()) otaDir.deleteRecursively()
            // The temp folder becomes otaDir only after every file passed; the version is saved
            // only after that.
            tmp.renameTo(otaDir)
            prefs.edit().putString("www_ver", verStr).apply()

            // OTA 更新后重载页面：loadLocalWww 会把 otaDir 合并进 workDir 并 clearCache 再加载
            ui.post {
                // Runs on the main thread because loadLocalWww touches the WebView; it merges the
                // new files, clears cache and starts a new load generation.
                showUpdating(false)
                loadLocalWww()
                Toast.makeText(this, "游戏已更新到 v$verStr", Toast.LENGTH_SHORT).show()
            }
        } catch (_: Exception) {
            // 失败也要恢复网页遮屏
            ui.post { showUpdating(false) }
        }
    }

    /** 通知网页显示/隐藏"正在热更新"遮屏 */
    private fun showUpdating(show: Boolean) {
        try {
            // The Boolean interpolates as a true or false literal in the script.
            webView.evaluateJavascript(
                "window.__otaUpdating && window.__otaUpdating($show);", null
            )
        } catch (_: Exception) {}
    }

    // ===================== Deep Link =====================

    // 处理来自外部的 trenchwar://launch?... 回调
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so getIntent returns the newest deep link.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        val data = intent?.data ?: return
        if (data.scheme != "trenchwar") return

        val jsonObj = JSONObject()
        // Every query parameter becomes a string field; getQueryParameter returns the first value
        // for a repeated key, and a missing value becomes "".
        for (k in data.queryParameterNames) {
            val v = data.getQueryParameter(k) ?: ""
            jsonObj.put(k, v)
        }

        // 将解析出的参数通过 JS 接口传递给前端
        val js = "window.applyXiaodeAuth && window.applyXiaodeAuth($jsonObj);"
        // The JSON object's text is inlined as a JS object literal; posting to the view queues the
        // call on the UI thread.
        webView.post {
            webView.evaluateJavascript(js, null)
        }
    }

    // ===================== Lifecycle =====================

    override fun onPause() {
        super.onPause()
        webView.onPause()
        // pauseTimers affects all WebViews in the process, so resume restores it before onResume.
        webView.pauseTimers()
    }

    override fun onResume() {
        super.onResume()
        webView.resumeTimers()
        webView.onResume()
    }

    override fun onDestroy() {
        // The WebView is destroyed before the activity's own teardown.
        webView.destroy()
        super.onDestroy()
    }

    // ===================== JS Bridge =====================
    inner class WebBridge {
        /**
         * Bridge methods run on a WebView background thread, so UI work is moved with
         * runOnUiThread; a failed launch is retried once.
         */
        @JavascriptInterface
        fun openUrl(url: String) {
            runOnUiThread {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: Exception) {
                    // 失败再试一次
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (_: Exception) {}
                }
            }
        }
        @JavascriptInterface
        fun toast(msg: String) { runOnUiThread { Toast.makeText(this@MainActivity, msg, Toast.LENGTH_SHORT).show() } }
        /**
         * Starts a forced check on a new thread, bypassing the version-match skip; the lock queues
         * it behind any running check.
         */
        @JavascriptInterface
        fun checkUpdate() { Thread { checkAndUpdate(true) }.start() }
    }
}
