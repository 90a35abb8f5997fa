/*
 * Runs as a WorkManager job that shows inbox messages as notifications or caches them for later.
 * doWork starts a separate thread and reports success at once. That thread first handles any
 * pending message from InboxMessageHelper. It then connects an MQTT client with the configured
 * credentials and subscribes to an inbox topic built from the project id and the user or
 * advertising id. Both paths send messages to displayMessage and share one BooleanRef flag per
 * run, while the companion's lastClient lets each run disconnect the previous run's client.
 */
package selrevia.internal

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.gojek.courier.Message
import com.gojek.courier.QoS
import com.gojek.mqtt.auth.Authenticator
import com.gojek.mqtt.client.MqttClient
import com.gojek.mqtt.client.config.PersistenceOptions
import com.gojek.mqtt.client.config.v3.MqttV3Configuration
import com.gojek.mqtt.client.factory.MqttClientFactory
import com.gojek.mqtt.client.listener.MessageListener
import com.gojek.mqtt.client.model.MqttMessage
import com.gojek.mqtt.event.EventHandler
import com.gojek.mqtt.event.MqttEvent
import com.gojek.mqtt.model.KeepAlive
import com.gojek.mqtt.model.MqttConnectOptions
import com.gojek.mqtt.model.ServerUri
import com.gojek.mqtt.pingsender.MqttPingSender
import com.gojek.workmanager.pingsender.WorkManagerPingSenderConfig
import com.gojek.workmanager.pingsender.WorkPingSenderFactory
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Calendar
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.ExperimentalTime
import kotlin.time.TimeSource
import kotlin.time.toDuration

@OptIn(ExperimentalTime::class)
class PushAmpWorker(context: Context?, workerParams: WorkerParameters?) : Worker(context!!, workerParams!!) {

    /**
     * Marks when the latest backend check began; runBackendCheck resets it through the worker
     * reference.
     */
    private var lastCheckTime = TimeSource.Monotonic.markNow()
    private lateinit var mqttClient: MqttClient

    /**
     * This is not the MQTT keep-alive, which connectOptions sets to 30; it is only added to
     * lastCheckTime in eventHandler.
     */
    val keepAlive: Duration = 180.toDuration(DurationUnit.SECONDS)
    private var workStarted = false
    private val pingSender: MqttPingSender
    private lateinit var workerThread : Thread

    companion object {
        /** The client of the latest run; the next run disconnects it before it connects its own. */
        private var lastClient: MqttClient? = null
    }

    init {
        val workManagerPingSenderConfig = WorkManagerPingSenderConfig(100)
        // Built once per worker instance and handed to the MQTT configuration in runBackendCheck.
        pingSender = WorkPingSenderFactory.createMqttPingSender(applicationContext, workManagerPingSenderConfig)
    }


    /**
     * Returns true when a notification may show now. The blocked hours run from dndFrom + 1 up to
     * but not including dndTo, so with dndFrom 12 and dndTo 14 only hour 13 is blocked. A missing
     * value, or one that is not an Int, throws and counts as outside the window.
     */
    private fun isOutsideDndWindow(): Boolean {
        return try {
            val dndFrom = PushSdk.instance.configHandler.getValue("pushAmpDDFrom") as Int
            val dndTo = PushSdk.instance.configHandler.getValue("pushAmpDDTo") as Int

            val cal = Calendar.getInstance()
            val hourOfDay = cal.get(Calendar.HOUR_OF_DAY)
            PushSdk.instance?.logger?.debug("<PAMP> DnD from $dndFrom, DnDTo  $dndTo, hourOfDay $hourOfDay, DND APPLIED? ${!(hourOfDay >= dndFrom + 1 && hourOfDay < dndTo)}")
            !(hourOfDay >= dndFrom + 1 && hourOfDay < dndTo)
        } catch (e: Exception) {
            true
        }
    }

    /**
     * Returns the given connect options rebuilt with the configured password; the flag argument is
     * ignored.
     */
    private class CredentialAuthenticator(private val mqttConfig : MqttConfig): Authenticator {
        override fun authenticate(
            connectOptions: MqttConnectOptions,
            flag: Boolean
        ): MqttConnectOptions {
            return connectOptions.newBuilder().password(mqttConfig.password).build()
        }
    }


    /**
     * Turns each payload on the inbox topic into a displayMessage call and writes the result back
     * into the run's shared flag.
     */
    class InboxMessageListener(private val messageDisplayedInThisSession: Ref.BooleanRef, val worker : PushAmpWorker, val context: Context) : MessageListener {

        override fun onMessageReceived(mqttMessage: MqttMessage) {
            try {
                // Expects a byte payload holding UTF-8 JSON; any other payload type fails the cast
                // and is only logged by the catch below.
                val json = String((mqttMessage.message as Message.Bytes).value, Charsets.UTF_8)
                val type = object : TypeToken<Map<String?, Any?>?>() {}.type
                val gson = Gson()
                val data : MutableMap<String, Any?> = gson.fromJson(json, type)
                val messageData = data["data"] as MutableMap<String?, Any?>
                // Passed on unchanged; Gson's default map parsing turns a JSON number into a
                // Double, which is the form displayMessage reads as seconds.
                val ttl = data["time_to_live"]

                PushSdk.instance.logger.debug("<PAMP> received an inbox message with payload: ${json}")
                // Messages without an id are dropped before any display or caching.
                if (messageData.get("id") == null) return

                // The flag takes displayMessage's result: true after a shown notification and
                // false after a cached one. So while it is set, the next message is cached and the
                // flag is cleared again.
                messageDisplayedInThisSession.element = worker.displayMessage(messageData, ttl, messageDisplayedInThisSession.element, context)
                PushSdk.instance.logger.logToRemote("<PAMP> displayed a message (${messageDisplayedInThisSession.element}) with id: ${messageData["id"] as String?}")
            } catch (e: Exception) {
                PushSdk.instance.logger.error("<PAMP> parsing message failed: ${e.message}")
            }
        }
    }

    /**
     * Runs on the worker thread: it handles one pending message, then opens the MQTT subscription
     * that keeps delivering messages after doWork has returned.
     */
    private fun runBackendCheck(worker : PushAmpWorker, context : Context, messageDisplayedInThisSession: Ref.BooleanRef) {
        try {
            worker.lastCheckTime = TimeSource.Monotonic.markNow()
            PushSdk.instance.logger.debug("<PAMP> WORKER check with backend")
            val message = InboxMessageHelper.getPendingPushMessage(context)
            if (message != null) {
                val data = message.data
                // A pending message with null data sets the flag to false rather than leaving it
                // as it was.
                messageDisplayedInThisSession.element = data != null && (worker.displayMessage(data as Map<String?, Any?>, null, messageDisplayedInThisSession.element, context))
            }

            val userId = PushSdk.instance?.userId
            val advertisingId = PushSdk.instance?.advertisingId
            val config = PushSdk.instance.config

            //mqtt
            val mqttConfig = MqttConfig(
                config.internalProviderHost.toString(),
                config.internalProviderName.toString(),
                config.internalProviderToken.toString()
            )


            //listening to the first non-null id, favoring the logged in user id
            val idPrefix = if (userId != null) "U" else if (advertisingId != null) "A" else null
            val idValue = userId ?: advertisingId
            // A userId "42" gives "U42"; with only an advertisingId "abc" the result is "Aabc";
            // with neither it is null.
            val fullId = if (idValue != null) "${idPrefix}${idValue}" else null

            //listen to mqtt
            val base64ProjectId = config.projectId
            val rawProjectId = Base64.decode(base64ProjectId, Base64.DEFAULT)
            var projectId = 0L
            // The decoded bytes are read big-endian into a Long: bytes 0x01 0x02 give 258, and
            // more than eight bytes shift the first ones out.
            rawProjectId.indices.forEach { i ->
                projectId = (projectId shl 8) + (rawProjectId[i].toInt() and 0xff)
            }

            // An advertising id is required even when a user id is set, because it forms the
            // client id.
            if (base64ProjectId == null || advertisingId == null) return

            val clientId = "ANDROID_${projectId}_${advertisingId}"
            // With projectId 258 and fullId "U42" the topic is "IN_BOX/258/U42".
            val topic = "IN_BOX/${projectId}/${fullId}"

            val persistenceOptions = PersistenceOptions.PahoPersistenceOptions(100, false)
            val configuration = MqttV3Configuration(
                coreServiceFactory = com.gojek.mqtt.client.config.v3.a.a,
                authenticator = CredentialAuthenticator(
                    mqttConfig
                ),
                eventHandler = worker.eventHandler,
                pingSender = worker.pingSender,
                initializableComponents = emptyList(),
                persistenceOptions = persistenceOptions
            )

            // The previous run's client is disconnected before lastClient is replaced, so a new
            // run does not leave it connected alongside its own.
            lastClient?.disconnect()
            worker.mqttClient = MqttClientFactory.create(context, configuration)
            lastClient = worker.mqttClient
            // Port 8883 selects the ssl scheme and any other port tcp. cleanSession false asks the
            // broker to keep the session, so QoS 2 messages published while this client id was
            // offline can arrive after reconnecting.
            val connectOptions = MqttConnectOptions.Builder()
                .serverUris(listOf(ServerUri(mqttConfig.host, mqttConfig.port, if (mqttConfig.port == 8883) "ssl" else "tcp")))
                .clientId(clientId)
                .userName(mqttConfig.username)
                .password(mqttConfig.password)
                .cleanSession(false)
                .keepAlive(KeepAlive(30))
                .build()
            worker.mqttClient.connect(connectOptions)
            PushSdk.instance?.logger?.info("<PAMP> Worker subscribe  TOPIC: $topic with deviceId $clientId")
            worker.mqttClient.subscribe(topic.to(QoS.TWO))
            worker.mqttClient.addMessageListener(topic, InboxMessageListener(messageDisplayedInThisSession, worker, context))
        } catch (e: Exception) {
            // Any failure ends the check with only a log entry; doWork has already reported
            // success.
            PushSdk.instance.logger.error("<PAMP> the whole things goes wrong" + e.message)
        }
    }


    /**
     * Passed to the MQTT configuration so the client reports its events here.
     */
    private val eventHandler =
        object : EventHandler {
            override fun onEvent(mqttEvent: MqttEvent) {
                lastCheckTime + keepAlive
            }
        }

    /**
     * Shows a notification only when the flag is clear and the hour is outside the DnD window, and
     * then returns displayPushMessage's result. Otherwise it caches the message with an expiry and
     * returns false.
     */
    fun displayMessage(data: Map<String?, Any?>, ttl: Any?, messageDisplayedInThisSession: Boolean, app: Context): Boolean {
        if (!messageDisplayedInThisSession && isOutsideDndWindow()) {

            var smallIcon = app.applicationInfo.icon
            try {
                val appInfo = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
                val bundle = appInfo.metaData
                // A metadata icon entry overrides the app icon. Missing metadata throws inside the
                // try, and the app icon stays.
                smallIcon = bundle.getInt(PushHandler.ICON_META_DATA_KEY, app.applicationInfo.icon)
            } catch (e: Exception) {
            }

            // A fixed channel id is used when InboxMessageHelper knows no recent channel.
            val channelId: String = InboxMessageHelper.getLatestPushChannelId(app) ?: "INT_TMP_MARKETING_AMPLIFIER"

            return CoreProxy.displayPushMessage(
                app,
                data as Map<String, String>,
                channelId,
                smallIcon,
                null
            )

        } else {
            val messageId =
                data["id"] as String?
            val expiryCalendar: Calendar = Calendar.getInstance()
            expiryCalendar.time = Date()
            try {
                // The ttl counts seconds: 3600.0 expires one hour from now, while a null ttl, or
                // one that is not a Double, gives 28 days.
                if (ttl == null) {
                    expiryCalendar.add(Calendar.DAY_OF_MONTH, 28)
                } else {
                    expiryCalendar.add(Calendar.SECOND, (ttl as Double).toInt())
                }
            } catch (e: Exception) {
                expiryCalendar.add(Calendar.DAY_OF_MONTH, 28)
            }
            // Without an id, a null is passed to cachePushMessage.
            val pushAmpCacheMessage = messageId?.let {
                PushAmpCacheMessage(
                    it,
                    false,
                    expiryCalendar.time,
                    data as Map<String, String>
                )
            }
            InboxMessageHelper.cachePushMessage(pushAmpCacheMessage, app, false)
            return false
        }
    }

    /**
     * Returns success right after starting the thread, so WorkManager treats the work as finished
     * while the check and MQTT connection keep running on that thread.
     */
    override fun doWork(): Result {
        // A fresh flag for each run, shared by the pending check and every listener call of that
        // run.
        val messageDisplayedInThisSession = Ref.BooleanRef()

        PushSdk.instance.logger.debug("<PAMP> WORKER is starting")
        workerThread = Thread {
            runBackendCheck(this, applicationContext, messageDisplayedInThisSession)
        }
        workerThread.start()
        workStarted = true
        PushSdk.instance.logger.info("<PAMP> WORKER Thread started " + workerThread.id)

        return Result.success()
    }
}
