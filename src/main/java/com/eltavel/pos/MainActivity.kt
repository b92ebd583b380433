/*
 * Hosts the POS web app in a full-screen WebView under a thin load-progress bar, and gives pages a
 * JavaScript object, window.AndroidPrint, that sends raw printer bytes over TCP or Bluetooth.
 * onCreate builds the layout, sets up the WebView, attaches the bridge and clients, asks for the
 * Bluetooth connect permission on Android 12 and later, and then loads the address from the url
 * string resource. Each bridge print call decodes a Base64 payload and writes it on a new thread.
 * A semaphore shared by both print paths allows at most two jobs at once. Errors and status
 * messages appear as long toasts posted to the UI thread.
 */
package com.eltavel.pos

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.io.IOException
import java.net.Socket
import java.util.Base64
import java.util.UUID

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Barra de progreso visible solo mientras carga la pagina
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        // The range of 0 to 100 matches the percentage that onProgressChanged reports, so
        // newProgress can be assigned directly.
        progressBar.max = 100
        progressBar.visibility = android.view.View.GONE

        webView = WebView(this)

        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        // The height is 6 raw pixels, not dp, so the bar looks thinner on denser screens.
        layout.addView(progressBar, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 6))
        layout.addView(webView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT))
        setContentView(layout)

        // Configuracion para sistema POS
        with(webView.settings) {
            // JavaScript must be on for pages to reach window.AndroidPrint. DOM storage and the
            // database setting let pages keep data such as localStorage.
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            allowFileAccess = false
            cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
            databaseEnabled = true
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        // ── Puente de impresion (accesible como window.AndroidPrint en JS) ──
        webView.addJavascriptInterface(PrintBridge(), "AndroidPrint")

        webView.webViewClient = object : WebViewClient() {
            // Solo las paginas del sistema POS se abren aqui (con el puente); los demas enlaces van al navegador
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Only the hosts are compared, so any path on the configured host stays in this
                // WebView with bridge access. A link with a different host, or with no host while
                // the configured URL has one, is handed to an external app through ACTION_VIEW.
                if (Uri.parse(url).host == Uri.parse(getString(R.string.url)).host) return false
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                return true
            }
            override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                // Resetting to 0 keeps a new load from briefly showing the previous page's final
                // value.
                progressBar.progress = 0
                progressBar.visibility = android.view.View.VISIBLE
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = android.view.View.GONE
            }
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                showToast("Error: $description")
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // The bar is shown and hidden by onPageStarted and onPageFinished; this callback
                // only moves its value.
                progressBar.progress = newProgress
            }
        }

        // Pedir permiso Bluetooth si no lo tiene
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // BLUETOOTH_CONNECT exists only from Android 12 (S). The request is asynchronous, so
            // the page keeps loading, and the answer arrives in onRequestPermissionsResult under
            // code 1001.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 1001)
            }
        }

        // The same resource sets the reference host for shouldOverrideUrlLoading.
        val url = getString(R.string.url)
        webView.loadUrl(url)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1001) {
            // An empty grantResults, which happens when the request is cancelled, is treated the
            // same as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showToast("✅ Permiso Bluetooth concedido")
            } else {
                showToast("Permiso Bluetooth necesario para imprimir. Ve a Ajustes → Apps → EltaVel → Permisos y actívalo.")
            }
        }
    }

    override fun onBackPressed() {
        // Back first walks the WebView history and only leaves the activity when there is none.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    private fun showToast(msg: String) {
        // Bridge methods and print threads run off the main thread, and a Toast must be created on
        // the UI thread.
        runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_LONG).show() }
    }

    // ── JavaScript Bridge ────────────────────────────────────────────────────
    inner class PrintBridge {

        // Semaforo: máximo 2 impresiones simultáneas
        private val printSemaphore = java.util.concurrent.Semaphore(2)

        /**
         * Writes in chunks of up to 256 bytes, flushing and sleeping 25 ms after each, then sleeps
         * 700 ms. For example, 600 bytes go out as 256, 256 and 88, with about 775 ms of sleep in
         * total. An empty array skips the loop but still waits 700 ms. Callers close the socket
         * right after this returns. The method blocks, so it is only called from worker threads.
         */
        private fun writePrinterBytes(out: java.io.OutputStream, bytes: ByteArray) {
            val chunkSize = 256
            var offset = 0
            while (offset < bytes.size) {
                val len = minOf(chunkSize, bytes.size - offset)
                out.write(bytes, offset, len)
                out.flush()
                offset += len
                Thread.sleep(25)
            }
            out.flush()
            Thread.sleep(700)
        }

        @JavascriptInterface
        fun print(base64Data: String, ip: String, port: Int) {
            // The permit is taken on the calling thread before the worker starts. While two jobs
            // are running, a third call blocks until one of them releases in its finally. Every
            // acquire is paired with exactly one release, even when decoding fails.
            printSemaphore.acquire()
            Thread {
                try {
                    // Invalid Base64 throws IllegalArgumentException, which lands in the catch
                    // below.
                    val bytes = Base64.getDecoder().decode(base64Data)
                    // use closes the socket after the final pause, and also when an exception is
                    // thrown.
                    Socket(ip, port).use { socket ->
                        socket.soTimeout = 5000
                        writePrinterBytes(socket.getOutputStream(), bytes)
                    }
                } catch (e: Exception) {
                    // An unknown host, a refused connection or bad Base64 all end as this toast.
                    // JavaScript gets no result, because print returns before the thread runs.
                    showToast("Error de impresión: ${e.message}")
                } finally {
                    printSemaphore.release()
                }
            }.start()
        }

        @JavascriptInterface
        fun diagnosticBluetooth(): String {
            // Returns a JSON string synchronously. It is {"error": …} when there is no adapter,
            // Bluetooth is off, nothing is paired, or an exception occurs. It is {"ok": false,
            // "warning", "count"} when no name matches, and {"ok": true, "dispositivos", "count"}
            // otherwise. JSONObject.quote keeps quotes or backslashes in device names from
            // breaking the JSON.
            return try {
                val adapter = BluetoothAdapter.getDefaultAdapter()
                    ?: return "{\"error\": \"Bluetooth no disponible\"}"
                if (!adapter.isEnabled) {
                    return "{\"error\": \"Bluetooth apagado\"}"
                }
                val paired = adapter.bondedDevices
                if (paired.isEmpty()) {
                    return "{\"error\": \"Sin dispositivos emparejados\"}"
                }
                // Matching uses substrings of the lowercased name. A null name becomes an empty
                // string and never matches. For example, "My POS 58" becomes "my pos 58", which
                // matches on "pos".
                val printers = paired.filter { d ->
                    val n = d.name?.lowercase() ?: ""
                    n.contains("printer") || n.contains("tm-") || n.contains("thermal") ||
                    n.contains("pos") || n.contains("58mm") || n.contains("bluetooth")
                }
                if (printers.isEmpty()) {
                    // Here count is the number of all paired devices. In the success case below,
                    // it counts only the matches.
                    return "{\"ok\": false, \"warning\": ${JSONObject.quote("No se encontró impresora. Dispositivos: " +
                        paired.joinToString(", ") { it.name ?: "?" })}, \"count\": ${paired.size}}"
                }
                "{\"ok\": true, \"dispositivos\": ${JSONObject.quote(printers.joinToString(", ") { it.name ?: "?" })}, \"count\": ${printers.size}}"
            } catch (e: Exception) {
                "{\"error\": ${JSONObject.quote("${e.message}")}}"
            }
        }

        @JavascriptInterface
        fun printBluetooth(base64Data: String) {
            // This is the same semaphore as print, so TCP and Bluetooth jobs together never run
            // more than two at once.
            printSemaphore.acquire()
            Thread {
                try {
                    val bytes = Base64.getDecoder().decode(base64Data)

                    // The permission is checked again on the worker because it may have been
                    // denied since onCreate. return@Thread leaves only the lambda, so finally
                    // still releases the permit.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ContextCompat.checkSelfPermission(this@MainActivity,
                                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            showToast("Permiso Bluetooth denegado. Ve a Ajustes y actívalo.")
                            return@Thread
                        }
                    }

                    val adapter = BluetoothAdapter.getDefaultAdapter() ?: run {
                        showToast("Bluetooth no disponible"); return@Thread
                    }
                    if (!adapter.isEnabled) {
                        showToast("Activa Bluetooth primero"); return@Thread
                    }

                    // bondedDevices lists only devices already paired in system settings. No
                    // discovery happens here.
                    val paired = adapter.bondedDevices

                    if (paired.isEmpty()) {
                        showToast("Ve a Ajustes y empareja tu impresora Bluetooth")
                        return@Thread
                    }

                    showToast("Dispositivos: ${paired.joinToString(", ") { it.name ?: "?" }}")

                    // This uses the same name filter as diagnosticBluetooth. If nothing matches,
                    // it falls back to the first paired device in the set's iteration order. The
                    // emptiness check above guarantees that first() cannot throw.
                    val device = paired.firstOrNull { d ->
                        d.name?.lowercase()?.let { it.contains("printer") || it.contains("tm-") || it.contains("thermal") || it.contains("pos") || it.contains("58mm") || it.contains("bluetooth") } == true
                    } ?: paired.first()

                    showToast("Conectando a: ${device.name}")

                    // The first two connection methods use this service UUID. The third picks
                    // channel 1 directly and does not use it.
                    val uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

                    // Si se corta tras conectar, no se reenvia el ticket por otro metodo
                    var connected = false

                    // Metodo 1: socket seguro
                    try {
                        // connected becomes true only after connect() succeeds. This separates a
                        // failed connection, which moves on to the next method, from a failure
                        // while writing.
                        device.createRfcommSocketToServiceRecord(uuid).use { socket ->
                            socket.connect(); connected = true
                            writePrinterBytes(socket.outputStream, bytes)
                        }
                    } catch (e1: Exception) {
                        // A rethrown exception reaches the outer catches. An IOException gives the
                        // Bluetooth connection toast, and any other exception gives the generic
                        // one.
                        if (connected) throw e1
                        // Metodo 2: socket inseguro
                        try {
                            device.createInsecureRfcommSocketToServiceRecord(uuid).use { socket ->
                                socket.connect(); connected = true
                                writePrinterBytes(socket.outputStream, bytes)
                            }
                        } catch (e2: Exception) {
                            if (connected) throw e2
                            // Metodo 3: reflexion canal 1
                            try {
                                // getMethod looks up a public createRfcommSocket(int) on the
                                // device's runtime class. If it is absent, a NoSuchMethodException
                                // lands in e3.
                                val m = device.javaClass.getMethod("createRfcommSocket", Int::class.java)
                                (m.invoke(device, 1) as BluetoothSocket).use { socket ->
                                    socket.connect()
                                    writePrinterBytes(socket.outputStream, bytes)
                                }
                            } catch (e3: Exception) {
                                // The third method never sets connected, so any failure in it,
                                // whether connecting or writing, ends here. The message combines
                                // the first two failures; e3's message is not included.
                                throw IOException("No se pudo conectar: ${e1.message} / ${e2.message}")
                            }
                        }
                    }

                    // This is reached only after one of the methods has written every byte and
                    // closed its socket.
                    showToast("✅ Impresión enviada")

                } catch (e: IOException) {
                    showToast("Error de conexión Bluetooth: ${e.message}")
                } catch (e: SecurityException) {
                    // Android throws SecurityException when a Bluetooth call lacks permission, for
                    // example if the permission is revoked after the check above.
                    showToast("Permiso Bluetooth denegado. Ve a Ajustes.")
                } catch (e: Exception) {
                    showToast("Error: ${e.javaClass.simpleName}: ${e.message}")
                } finally {
                    // This runs on every path, including each early return@Thread, so the permit
                    // taken on the calling thread is always given back.
                    printSemaphore.release()
                }
            }.start()
        }
    }
}
