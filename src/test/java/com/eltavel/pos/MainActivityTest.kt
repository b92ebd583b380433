/*
 * Tests MainActivity under Robolectric by building a fresh activity with launch() and then calling
 * its clients, callbacks and AndroidPrint bridge directly. Results are read back through shadows:
 * the last loaded URL, requested permissions, started intents, toasts and Bluetooth socket
 * streams. The shared receipt and its Base64 form are what the bridge receives, and tests compare
 * the bytes that reach a loopback ServerSocket or a shadow RFCOMM socket against them. Some toasts
 * appear only after a call returns, so toast() polls the main looper instead of reading once.
 */
package com.eltavel.pos

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.widget.ProgressBar
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Base64
import java.util.UUID
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Byte i is i % 251, so values run 0..250 and repeat; for example, byte 251 is 0 and byte 1499
     * is 1499 - 5*251 = 244. Any truncation or offset in the written bytes therefore fails
     * assertArrayEquals.
     */
    private val receipt = ByteArray(1500) { (it % 251).toByte() }
    /**
     * The bridge methods receive this form and must decode it back to exactly receipt.
     */
    private val base64 = Base64.getEncoder().encodeToString(receipt)

    /**
     * setup() drives the activity through resume, so the page load, the client registration and
     * the permission request have already happened when a test begins.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The cast throws ClassCastException if anything other than a PrintBridge is registered under
     * AndroidPrint.
     */
    private fun bridge(activity: MainActivity) =
        shadowOf(activity.webView()).getJavascriptInterface("AndroidPrint") as MainActivity.PrintBridge

    /** Idles the main looper until a toast starting with [prefix] is the latest, or 5 s pass; returns the latest toast. */
    private fun toast(prefix: String): String? {
        // 100 rounds of idle plus a 50 ms sleep bound the wait to about 5 s. If no match arrives,
        // the latest toast (or null) is returned so the caller's assertion shows what appeared
        // instead.
        repeat(100) {
            shadowOf(getMainLooper()).idle()
            if (ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true) return ShadowToast.getTextOfLatestToast()
            Thread.sleep(50)
        }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun bluetooth(): BluetoothAdapter {
        // Without this grant, the bridge stops at the permission toast, as the last test shows.
        // The adapter is enabled so that tests start usable and turn it off explicitly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_CONNECT)
        return BluetoothAdapter.getDefaultAdapter().also { shadowOf(it).setEnabled(true) }
    }

    /**
     * The diagnostic and print tests tell the phone and the printer apart only by these names.
     */
    private fun device(address: String, name: String) =
        ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }

    @Test
    fun startLoadsThePosUrlWithItsSettingsAndRegistersTheBridge() {
        val activity = launch()
        val webView = activity.webView()
        // The expected URL is read from the url string resource, so this test follows whatever
        // that resource holds.
        assertEquals(activity.getString(R.string.url), shadowOf(webView).lastLoadedUrl)
        with(webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && databaseEnabled)
            assertFalse(supportZoom() || builtInZoomControls || allowFileAccess)
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, mixedContentMode)
        }
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidPrint") is MainActivity.PrintBridge)
    }

    @Test
    fun progressBarFollowsThePageLoadAndAnErrorShowsAToast() {
        val webView = launch().webView()
        // The bar is the WebView's sibling at index 0 of the same parent, the layout that
        // webView() also assumes.
        val bar = (webView.parent as ViewGroup).getChildAt(0) as ProgressBar
        val client = shadowOf(webView).webViewClient
        // The registered clients are called directly in page-load order: started, 40% progress,
        // finished, then an error.
        client.onPageStarted(webView, "http://localhost:8080/", null)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(0, bar.progress)
        shadowOf(webView).webChromeClient!!.onProgressChanged(webView, 40)
        assertEquals(40, bar.progress)
        client.onPageFinished(webView, "http://localhost:8080/")
        assertEquals(View.GONE, bar.visibility)
        // Only the description reaches the toast, after an "Error: " prefix; the code argument
        // does not appear.
        client.onReceivedError(webView, -2, "net::ERR_CONNECTION_REFUSED", "http://localhost:8080/")
        assertEquals("Error: net::ERR_CONNECTION_REFUSED", toast("Error"))
    }

    @Test
    fun startAsksForBluetoothConnectAndTellsTheAnswer() {
        val activity = launch()
        val request = shadowOf(activity).lastRequestedPermission
        // The activity uses this request code, and the result calls below reuse it.
        assertEquals(1001, request.requestCode)
        assertArrayEquals(arrayOf(BLUETOOTH_CONNECT), request.requestedPermissions)
        activity.onRequestPermissionsResult(1001, arrayOf(BLUETOOTH_CONNECT), intArrayOf(PERMISSION_GRANTED))
        assertEquals("✅ Permiso Bluetooth concedido", toast("✅"))
        activity.onRequestPermissionsResult(1001, arrayOf(BLUETOOTH_CONNECT), intArrayOf(PERMISSION_DENIED))
        // A denial is checked by prefix only, so any text after it may change without breaking the
        // test.
        assertTrue(toast("Permiso")!!.startsWith("Permiso Bluetooth necesario para imprimir"))
    }

    @Test
    fun onlyThePosSiteOpensInTheWebViewOtherLinksGoToTheBrowser() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_CONNECT)
        val activity = launch()
        val client = shadowOf(activity.webView()).webViewClient
        // false keeps the localhost:8080 page inside the WebView. true means the activity handled
        // the URL itself, by starting an intent whose data is that URL.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView(), "http://localhost:8080/ventas"))
        assertTrue(client.shouldOverrideUrlLoading(activity.webView(), "http://example.com/"))
        assertEquals("http://example.com/", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun backGoesBackInTheWebViewElseLeaves() {
        val activity = launch()
        // canGoBack picks the branch: true calls goBack once and keeps the activity, while false
        // lets it finish.
        shadowOf(activity.webView()).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView()).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.webView()).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun networkPrintSendsTheReceiptToThePrinterElseShowsTheError() {
        val bridge = bridge(launch())
        // Port 0 picks a free loopback port. The 5 s soTimeout makes accept() throw instead of
        // hanging if the bridge never connects.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { printer ->
            printer.soTimeout = 5000
            bridge.print(base64, "127.0.0.1", printer.localPort)
            // readBytes() reads until the bridge closes its socket, so equality also proves
            // exactly the receipt was sent before closing.
            printer.accept().use { assertArrayEquals(receipt, it.getInputStream().readBytes()) }
        }
        // Binding and then closing a socket yields a port where nothing listens, so the bridge's
        // connect fails and must be reported as a toast.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        bridge.print(base64, "127.0.0.1", closedPort)
        assertTrue(toast("Error de impresión: ")!!.startsWith("Error de impresión: "))
    }

    @Test
    fun bluetoothDiagnosticTellsEachState() {
        val bridge = bridge(launch())
        val adapter = bluetooth()
        // States are set in rising readiness: adapter off, no bonded devices, bonded devices
        // without the printer, then with it.
        shadowOf(adapter).setEnabled(false)
        assertEquals("{\"error\": \"Bluetooth apagado\"}", bridge.diagnosticBluetooth())
        shadowOf(adapter).setEnabled(true)
        assertEquals("{\"error\": \"Sin dispositivos emparejados\"}", bridge.diagnosticBluetooth())
        val phone = device("00:11:22:33:44:01", "Phone")
        shadowOf(adapter).setBondedDevices(setOf(phone))
        assertEquals("{\"ok\": false, \"warning\": \"No se encontró impresora. Dispositivos: Phone\", \"count\": 1}",
            bridge.diagnosticBluetooth())
        // With two bonded devices, count is still 1 and only the printer's name is listed.
        shadowOf(adapter).setBondedDevices(setOf(phone, device("00:11:22:33:44:02", "MP-80 Printer")))
        assertEquals("{\"ok\": true, \"dispositivos\": \"MP-80 Printer\", \"count\": 1}", bridge.diagnosticBluetooth())
    }

    @Test
    fun bluetoothPrintWritesTheReceiptToThePairedPrinter() {
        val bridge = bridge(launch())
        val printer = device("00:11:22:33:44:02", "MP-80 Printer")
        shadowOf(bluetooth()).setBondedDevices(setOf(device("00:11:22:33:44:01", "Phone"), printer))
        // The test expects the bridge's bytes to appear on this shadow socket's outputStreamSink;
        // the random UUID plays no part in the comparison.
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
        // readFully blocks on its own thread until all 1500 bytes arrive. get(10, SECONDS) bounds
        // that wait and throws TimeoutException if fewer come.
        val printed = FutureTask { ByteArray(receipt.size).also { DataInputStream(sink).readFully(it) } }
        Thread(printed).start()
        bridge.printBluetooth(base64)
        assertArrayEquals(receipt, printed.get(10, TimeUnit.SECONDS))
        assertEquals("✅ Impresión enviada", toast("✅"))
        // showedToast searches the whole toast history, because the connecting toast is no longer
        // the latest once the success toast appears.
        assertTrue(ShadowToast.showedToast("Conectando a: MP-80 Printer"))
    }

    @Test
    fun bluetoothPrintSendsNothingWithoutPermissionOrWithTheAdapterOff() {
        val bridge = bridge(launch())
        // No permission has been granted yet, so this call stops at the permission toast.
        bridge.printBluetooth(base64)
        assertEquals("Permiso Bluetooth denegado. Ve a Ajustes y actívalo.", toast("Permiso"))
        shadowOf(bluetooth()).setEnabled(false)
        bridge.printBluetooth(base64)
        assertEquals("Activa Bluetooth primero", toast("Activa"))
        // Exactly two toasts shows that neither refused call went on to show a connecting or
        // success toast.
        assertEquals(2, ShadowToast.shownToastCount())
    }
}
