/*
 * Tests RemoteServiceSource under Robolectric, with the shadow application handing out binders
 * whose descriptor names the test's service. Each test builds a source whose mapper turns a binder
 * into "mapped " plus its descriptor, and whose connect and disconnect actions record into lists.
 * The main looper is idled to deliver connection callbacks. The tests check that the bind task is
 * reused, that calls give the default until the source connects, that disconnects and reconnects
 * are followed, that callback errors are logged, and that a refused bind is retried.
 */
package unified.vpn.sdk

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RemoteServiceSourceTest {

    /**
     * The binder the source receives comes from the one registered through serve, not from this
     * onBind.
     */
    open class AppService : Service() {
        override fun onBind(intent: Intent?): IBinder? = null
    }

    /**
     * This gives a component name of its own, so it can be declared unbindable without affecting
     * AppService.
     */
    class RefusedService : AppService()

    private val app = RuntimeEnvironment.getApplication()
    private val component = ComponentName(app, AppService::class.java)
    private val connected = mutableListOf<String>()
    private val disconnected = mutableListOf<String>()
    /**
     * Returns the mapped service unchanged, so getIfServiceAvailable shows exactly what the mapper
     * produced.
     */
    private val echo = object : Function<String, String> {
        override fun apply(t: String) = t
    }

    private fun record(into: MutableList<String>) = object : Consumer<String> {
        override fun accept(t: String) {
            into.add(t)
        }
    }

    private fun source(service: Class<out Service> = AppService::class.java) =
        RemoteServiceSource.newBuilder(object : RemoteServiceSource.RemoteServiceMapper<String> {
            override fun getService() = service
            // Binder(name) sets the interface descriptor, so serve("one") yields "mapped one".
            override fun map(binder: IBinder) = "mapped " + binder.interfaceDescriptor
        }).actionOnConnect(record(connected)).actionOnDisconnect(record(disconnected)).build()

    private fun serve(name: String) = shadowOf(app).setComponentNameAndServiceForBindService(component, Binder(name))

    /**
     * Connection callbacks are delivered on the main looper, so bind results appear only after
     * this runs.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun connectedSource() = source().also {
        serve("one")
        it.bind(app, Bundle())
        idle()
    }

    /**
     * Takes the newest connection, which after a rebind is the one the latest bind registered.
     */
    private fun connection() = shadowOf(app).boundServiceConnections.last()

    @Test
    fun bindHandsOutTheMappedServiceAndRunsTheConnectAction() {
        serve("one")
        val source = source()
        val task = source.bind(app, Bundle().apply { putString("key", "value") })
        // A second bind while the first is still pending must hand back the same task.
        assertSame(task, source.bind(app, Bundle()))
        // The bundle passed to bind must arrive as extras on the started service's intent.
        assertEquals("value", shadowOf(app).nextStartedService.getStringExtra("key"))
        idle()
        assertEquals("mapped one", task.result)
        assertEquals(listOf("mapped one"), connected)
    }

    @Test
    fun serviceIsAvailableOnlyOnceConnected() {
        serve("one")
        val source = source()
        assertEquals("none", source.getIfServiceAvailable("none", echo))
        source.bind(app, Bundle())
        assertEquals("none", source.getIfServiceAvailable("none", echo))
        source.doIfServiceAvailable(record(connected))
        assertTrue(connected.isEmpty())
        idle()
        assertEquals("mapped one", source.getIfServiceAvailable("none", echo))
        source.doIfServiceAvailable(record(connected))
        assertEquals(listOf("mapped one", "mapped one"), connected)
    }

    @Test
    fun disconnectRunsTheActionAndTheNextBindConnectsAgain() {
        val source = connectedSource()
        val old = connection()
        old.onServiceDisconnected(component)
        assertEquals(listOf("mapped one"), disconnected)
        assertEquals("none", source.getIfServiceAvailable("none", echo))
        serve("two")
        val task = source.bind(app, Bundle())
        idle()
        // A late callback on the earlier connection must not replace the service that the new bind
        // delivered.
        old.onServiceConnected(component, Binder("stale"))
        assertEquals("mapped two", task.result)
        assertEquals("mapped two", source.getIfServiceAvailable("none", echo))
    }

    @Test
    fun reconnectExposesTheNewService() {
        val source = connectedSource()
        connection().onServiceConnected(component, Binder("two"))
        assertEquals("mapped two", source.getIfServiceAvailable("none", echo))
    }

    @Test
    fun throwingCallbacksAreLoggedAndGiveTheDefault() {
        val source = connectedSource()
        val error = IllegalStateException("broken")
        assertEquals("none", source.getIfServiceAvailable("none", object : Function<String, String> {
            override fun apply(t: String) = throw error
        }))
        source.doIfServiceAvailable(object : Consumer<String> {
            override fun accept(t: String) = throw error
        })
        val logs = ShadowLog.getLogsForTag("RemoteServiceSource")
        // Each failure is logged under the tag with the calling method's name as the message, in
        // call order.
        assertEquals(listOf("getIfServiceAvailable", "doIfServiceAvailable"), logs.map { it.msg })
        assertTrue(logs.all { it.throwable === error })
    }

    @Test
    fun refusedBindFailsTheTaskAndTheNextBindTriesAgain() {
        // Makes bindService return false for this component, so the task fails without idling the
        // looper.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, RefusedService::class.java))
        val source = source(RefusedService::class.java)
        val task = source.bind(app, Bundle())
        assertTrue(task.error is ServiceBindFailedException)
        assertEquals("none", source.getIfServiceAvailable("none", echo))
        // A failed task is not kept, so the next bind must start a fresh one.
        assertNotSame(task, source.bind(app, Bundle()))
    }
}
