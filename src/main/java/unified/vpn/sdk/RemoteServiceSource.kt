/*
 * Binds an Android Service and hands out the binder, converted by a RemoteServiceMapper, as a
 * Bolts Task. bind creates a TaskCompletionSource and a connection. The connection's callbacks
 * complete that task and run the connect hook, or run the disconnect hook, cancel the task and
 * clear it. getIfServiceAvailable and doIfServiceAvailable read the finished task's result without
 * waiting. The shared serviceSource and serviceConnection fields tie the callbacks to the most
 * recent bind.
 */
package unified.vpn.sdk

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder

import com.anchorfree.bolts.Task
import com.anchorfree.bolts.TaskCompletionSource

class RemoteServiceSource<T> private constructor(
    builder: Builder<T>
) {

    /**
     * getService supplies the class targeted by the bind intent; map turns the binder received in
     * onServiceConnected into T.
     */
    interface RemoteServiceMapper<T> {
        fun getService(): Class<out Service>?
        fun map(binder: IBinder): T
    }

    class Builder<T>(val mapper: RemoteServiceMapper<T>) {
        /**
         * Both hooks default to a consumer that ignores its argument, so setting them is optional.
         */
        internal var actionOnDisconnect: Consumer<T> = EmptyConsumer.getEmptyConsumer()
        var actionOnConnect: Consumer<T> = EmptyConsumer.getEmptyConsumer()

        fun actionOnDisconnect(consumer: Consumer<T>): Builder<T> {
            actionOnDisconnect = consumer
            return this
        }

        fun actionOnConnect(consumer: Consumer<T>): Builder<T> {
            actionOnConnect = consumer
            return this
        }

        /**
         * The constructor copies the mapper and hooks into vals, so later changes to this builder
         * do not reach the built source.
         */
        fun build(): RemoteServiceSource<T> {
            return RemoteServiceSource(this)
        }
    }

    private val actionOnDisconnect: Consumer<T> = builder.actionOnDisconnect
    private val actionOnConnect: Consumer<T> = builder.actionOnConnect
    private val mapper: RemoteServiceMapper<T> = builder.mapper
    private val logger = Logger.create("RemoteServiceSource")
    private var serviceConnection: HydraServiceConnection? = null
    /**
     * Null means no bind is pending or active; non-null holds the task handed to every caller of
     * bind.
     */
    private var serviceSource: TaskCompletionSource<T>? = null

    @Synchronized
    fun bind(context: Context, startExtras: Bundle): Task<T> {
        // Repeated calls while a source exists return the same task, and their startExtras are
        // never sent.
        if (serviceSource == null) {
            serviceSource = TaskCompletionSource()
            // Any earlier connection is unbound before the new one replaces it. The old one's
            // callbacks then fail the identity checks and are ignored.
            serviceConnection?.let { it.context.unbindService(it) }
            serviceConnection = HydraServiceConnection(context)
            val intent = Intent(context, mapper.getService())
            intent.putExtras(startExtras)
            val bindResult = context.bindService(
                intent,
                requireNotNull(serviceConnection), Context.BIND_AUTO_CREATE
            )
            // On failure the returned task carries ServiceBindFailedException and the source is
            // cleared, so the next bind call tries again.
            if (!bindResult) {
                requireNotNull(serviceSource).trySetError(ServiceBindFailedException())
                val errorTask = requireNotNull(serviceSource)
                serviceSource = null
                return errorTask.task
            }
        }
        return requireNotNull(serviceSource).task
    }

    /**
     * Never blocks: with no source, or with a task that has no result yet, it returns
     * defaultValue. An exception from function is logged and also yields defaultValue.
     */
    fun <K> getIfServiceAvailable(defaultValue: K, function: Function<T, K>): K {
        if (serviceSource == null) {
            return defaultValue
        } else {
            val vpnControlService: T? = serviceSource?.task?.result
            if (vpnControlService != null) {
                try {
                    return function.apply(vpnControlService)
                } catch (e: Exception) {
                    logger.error(e, "getIfServiceAvailable")
                }
            }
        }
        return defaultValue
    }

    /**
     * Same checks as getIfServiceAvailable; the consumer runs only when a result is present, and
     * its exceptions are logged.
     */
    fun doIfServiceAvailable(consumer: Consumer<T>) {
        if (serviceSource == null) {
            return
        } else {
            val vpnControlService: T? = serviceSource?.task?.result
            if (vpnControlService != null) {
                try {
                    consumer.accept(vpnControlService)
                } catch (e: Exception) {
                    logger.error(e, "doIfServiceAvailable")
                }
            }
        }
    }

    private inner class HydraServiceConnection(val context: Context) : ServiceConnection {

        override fun onServiceConnected(
            name: ComponentName,
            service: IBinder
        ) {
            // Callbacks from a replaced connection, or ones arriving after the source was cleared,
            // are ignored.
            if (serviceConnection === this && serviceSource != null) {
                val vpnControlService = mapper.map(service)
                // If the current task was already completed, a new source holding this service
                // replaces it, so later reads see the newest binder.
                if (!requireNotNull(serviceSource).trySetResult(vpnControlService)) {
                    serviceSource = TaskCompletionSource()
                    requireNotNull(serviceSource).setResult(vpnControlService)
                }
                // Runs after the result is set, so the hook reads the service just stored.
                doIfServiceAvailable(actionOnConnect)
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // The disconnect action runs first, while the old service is still readable;
            // afterwards the next bind call unbinds this connection and creates a new one.
            if (serviceConnection === this && serviceSource != null) {
                doIfServiceAvailable(actionOnDisconnect)
                serviceSource?.trySetCancelled()
                serviceSource = null
            }
        }
    }

    companion object {

        fun <T> newBuilder(mapper: RemoteServiceMapper<T>): Builder<T> {
            return Builder(mapper)
        }
    }
}
