/*
 * Hosts the board site in a WebView and keeps its session cookies in step with a locally stored
 * user id. Each intercepted navigation is sorted by URL prefix. The login page's unique_id cookie
 * is saved to a Realm row, attachments open in an embedded viewer, board and sign-in pages stay in
 * the WebView, and other links go to a browser app. When the process returns to the foreground,
 * the cookies are rebuilt from Realm, the messaging token and the app version, and the page
 * reloads. The default Realm configuration must be set in onCreate before either path opens an
 * instance.
 */
package jp.ac.zenvebex.eng.qe_board

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.google.firebase.messaging.FirebaseMessaging

import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.kotlin.where

/**
 * Registered as an observer of the process lifecycle, so onApplicationResume follows the whole app
 * coming to the foreground, not only this activity.
 */
class MainActivity : AppCompatActivity(), LifecycleObserver {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        //Realmの初期化
        Realm.init(this)
        // Schema version 1 with Migration upgrades an existing version 0 file when it is first
        // opened.
        val config = RealmConfiguration.Builder()
            .schemaVersion(1)
            .migration(Migration())
            .build()
        Realm.setDefaultConfiguration(config)

        val webView = findViewById<WebView>(R.id.test_wv) // webViewを定義
        //webViewの設定
        webView.settings.javaScriptEnabled = true // JavaScriptを有効に
        webView.settings.domStorageEnabled = true// ローカルデータの保存を許可

        webView.webViewClient = WebViewClient()
        webView.loadUrl("https://qe-board.eng.kyushu-u.ac.jp/boards")

        // Paired with the removeObserver call in onDestroy.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        /*
        * webの挙動の設定   リンク先を制御
        * */
        webView.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load the URL itself. Returning true means another
            // app was started instead. The first matching prefix decides, so the login, download
            // and android paths are tested before the general host pattern.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                println(url)
                //ログイン時に、TrueHomのunique_idをDBとCookieへ保存する
                val loginCheckRegex = Regex("^https://qe-board\\.eng\\.kyushu-u\\.ac\\.jp/login")
                if (loginCheckRegex.containsMatchIn(url)) {
                    println("ログイン")
                    val cookieManager = CookieManager.getInstance()
                    // 現在使われているCookieを取得
                    val cookie: String = cookieManager.getCookie("https://qe-board.eng.kyushu-u.ac.jp/")
                    // For example, "a=1; unique_id=xyz" splits into "a=1" and "unique_id=xyz", and
                    // trueId becomes "xyz". If there is no unique_id pair, an empty string is
                    // stored.
                    val cookies = cookie.split("; ")
                    var trueId = ""
                    for (c in cookies) {
                        val ck = c.split("=")
                        // A later match overwrites an earlier one, so the last unique_id in the
                        // string wins.
                        if (ck[0] == "unique_id") {
                            trueId = ck[1]
                        }
                    }
                    // ユーザーID DBへの登録処理
                    val usersDBObject = UsersDB()
                    usersDBObject.unique_id = trueId
                    // The fixed primary key "1" makes insertOrUpdate replace the single user row
                    // instead of adding one per login.
                    usersDBObject.id = "1"
                    val r = Realm.getDefaultInstance()
                    r.beginTransaction()
                    r.insertOrUpdate(usersDBObject)
                    r.commitTransaction()
                    r.close()

                    // Cookieの作成
                    cookieManager.setCookie("https://qe-board.eng.kyushu-u.ac.jp/","unique_id="+trueId+"; domain=.qe-board.eng.kyushu-u.ac.jp;path=/")
                    return false
                }
                //添付されている画像が押された時、その画像をgoogle docsを使って表示する
                val attachmentCheckRegex = Regex("^https://qe-board\\.eng\\.kyushu-u\\.ac\\.jp/api/boards/download")
                // The viewer replaces the page in this WebView. The back button goes back to the
                // board page and hides itself again.
                if(attachmentCheckRegex.containsMatchIn(url)) {
                    val downloadUrl = request.url.toString()
                    // The attachment URL is encoded as the viewer's url parameter, so its own query stays in it.
                    webView.loadUrl("https://drive.google.com/viewer?embedded=true&url=" + Uri.encode(downloadUrl))
                    val backButton = findViewById<ImageButton>(R.id.back_button)
                    backButton.visibility = View.VISIBLE
                    backButton.setOnClickListener {
                        it.visibility = View.GONE
                        webView.goBack()
                    }
                    return false
                }
                //google docsを開く
                val googleCheckRegex = Regex("^https://drive\\.google\\.com/viewer\\?embedded")
                // The viewer URLs loaded above come back through this method and must stay in the
                // WebView, or they would reach the browser case at the end.
                if (googleCheckRegex.containsMatchIn(url)) {
                    return false
                }
                //android内のリンクを別で開く
                val androidCheckRegex = Regex("^https://qe-board\\.eng\\.kyushu-u\\.ac\\.jp/android")
                // These paths are on the board host but still open in the browser app, so this
                // check has to come before the general host pattern.
                if (androidCheckRegex.containsMatchIn(url)) {
                    val intent = Intent(Intent.ACTION_VIEW, request.url)
                    intent.setPackage("com.android.chrome")
                    startActivity(intent)
                    return true
                }
                // The tail requires the host to end at "/", "?", "#" or the end of the string. The
                // host followed by ".example.org" therefore does not match.
                val boardsRegex = Regex("^https://qe-board\\.eng\\.kyushu-u\\.ac\\.jp(?:[/?#]|$)")
                //qeboard内のリンク
                if (boardsRegex.containsMatchIn(url)) {
                    return false
                }
                // The sign-in host stays in the WebView so the login flow can return to the board.
                val loginRegex = Regex("^https://idp\\.kyushu-u\\.ac\\.jp(?:[/?#]|$)")
                if (loginRegex.containsMatchIn(url)) {
                    return false
                }
                // Every URL not matched above is handed to the browser package.
                val intent = Intent(Intent.ACTION_VIEW, request.url)
                intent.setPackage("com.android.chrome")

                startActivity(intent)
                return true
            }

                // ページが読み込まれる直前
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // The parameter is nullable. A null becomes the text "null", which matches no
                // pattern.
                val geturl = url.toString()
                println(geturl)
                val boardsPageRegex = Regex("^https://qe-board\\.eng\\.kyushu-u\\.ac\\.jp/boards")
                // The download listener is set again each time a board page starts loading. It
                // stays on the WebView for the pages that follow.
                if (boardsPageRegex.containsMatchIn(geturl)) {
                    println("正常")
                    val activity = this@MainActivity
                    webView.setDownloadListener(DownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
                        var request = DownloadManager.Request(Uri.parse(url))
                        // Sends the WebView's cookies and user agent so the download request
                        // carries the same session as the page.
                        request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                        request.addRequestHeader("User-Agent", userAgent)
                        request.setDescription("Downloading requested file....")
                        request.setMimeType(mimeType);
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        // Takes the name from Content-Disposition, the URL or the mime type. For
                        // example, "attachment; filename=report.pdf" gives "report.pdf".
                        var child = URLUtil.guessFileName(url, contentDisposition, mimeType)
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, child);
                        request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType))
                        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                        dm.enqueue(request)
                        // Shown once the download is queued, before it finishes.
                        Toast.makeText(activity.applicationContext, "ダウンロードフォルダに保存しました。", Toast.LENGTH_SHORT).show()
                    })
                }
                super.onPageStarted(view, url, favicon)
            }
        }
    }

    /**
     * Deletes the old unique_id cookie, sets the version and stored id cookies, then reloads so
     * the page sees them. The token cookie is set in an asynchronous callback and may arrive after
     * the reload.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onApplicationResume() {
        val webView = findViewById<WebView>(R.id.test_wv)
        // Max-Age=0 removes the existing domain unique_id cookie before it is rebuilt from the database
        // below.
        CookieManager.getInstance().setCookie("https://qe-board.eng.kyushu-u.ac.jp/","unique_id=; Max-Age=0; domain=.qe-board.eng.kyushu-u.ac.jp;path=/")

        val r = Realm.getDefaultInstance()
        //Realmからクエリを実行してデータを検索
        val realmResult = r.where<UsersDB>()
        // These results are read by the loop below, so the instance stays open until after it.
        val realmlist = realmResult.findAll()
        //　FCM の Token取得
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            var fcmToken = if (task.isSuccessful) {
                "device_registration_token=${task.getResult()}"
            } else {
                "device_registration_token="
            }
            // A failed task still sets the cookie, with an empty value. Its domain has no leading
            // dot, unlike unique_id.
            CookieManager.getInstance().setCookie("https://qe-board.eng.kyushu-u.ac.jp/", "$fcmToken; domain=qe-board.eng.kyushu-u.ac.jp;path=/")
        }
        //version
        val versionName = BuildConfig.VERSION_NAME
        CookieManager.getInstance().setCookie("https://qe-board.eng.kyushu-u.ac.jp/", "version=${versionName}" + "; domain=qe-board.eng.kyushu-u.ac.jp;path=/")

        // With only the row keyed "1", this sets one cookie. With no rows, as before any login,
        // unique_id stays deleted.
        for (i in realmlist) {
            CookieManager.getInstance().setCookie("https://qe-board.eng.kyushu-u.ac.jp/","unique_id=" + i.unique_id + "; domain=.qe-board.eng.kyushu-u.ac.jp;path=/")
        }
        // Closed only after the loop, because the results depend on the open instance.
        r.close()
        webView.reload()
        println("起動")
    }

    // The process lifecycle outlives this activity, so the observer is removed when it is destroyed.
    override fun onDestroy() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        super.onDestroy()
    }
}
