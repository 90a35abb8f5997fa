/*
 * Keeps one MQTT connection for the whole app in a singleton that is also a main-thread coroutine
 * scope. init builds the client with adaptive keep-alive, connects with the device topic as client
 * id, and subscribes to a per-project config topic whose JSON payloads go to the remote config
 * handler. User and device ids live in state flows whose combination gives the in-app topic. Once
 * startCollectors has run, changes to that topic or to the connection state trigger a
 * resubscription. Nothing is resubscribed until the client reports CONNECTED, so init has to run
 * first.
 */
package selrevia.internal

import android.app.Application
import android.content.Context

import androidx.lifecycle.DefaultLifecycleObserver

import com.gojek.courier.Courier
import com.gojek.courier.Message
import com.gojek.courier.QoS
import com.gojek.courier.messageadapter.gson.GsonMessageAdapterFactory
import com.gojek.courier.streamadapter.rxjava2.RxJava2StreamAdapterFactory
import com.gojek.mqtt.auth.Authenticator
import com.gojek.mqtt.client.MqttClient
import com.gojek.mqtt.client.config.ExperimentConfigs
import com.gojek.mqtt.client.config.PersistenceOptions
import com.gojek.mqtt.client.config.v3.MqttV3Configuration
import com.gojek.mqtt.client.factory.MqttClientFactory
import com.gojek.mqtt.client.model.ConnectionState
import com.gojek.mqtt.client.model.MqttMessage
import com.gojek.mqtt.event.EventHandler
import com.gojek.mqtt.event.MqttEvent
import com.gojek.mqtt.model.AdaptiveKeepAliveConfig
import com.gojek.mqtt.model.KeepAlive
import com.gojek.mqtt.model.MqttConnectOptions
import com.gojek.mqtt.model.ServerUri
import com.gojek.workmanager.pingsender.WorkManagerPingSenderConfig
import com.gojek.workmanager.pingsender.WorkPingSenderFactory

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import selrevia.internal.ext.StateHolder
import selrevia.internal.ext.withPreviousValue

import org.json.JSONObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

import kotlin.coroutines.CoroutineContext

/**
 * A controller to manage mqtt client connection (only one instance for the whole app)
 * Handle adaptive ping, change subscription topic
 *
 */
internal object MqttController : DefaultLifecycleObserver, CoroutineScope {

    /**
     * SupervisorJob keeps one failing collector from cancelling the other, and Dispatchers.Main
     * runs every collector on the main thread.
     */
    override val coroutineContext: CoroutineContext =
        CoroutineScope(SupervisorJob() + Dispatchers.Main).coroutineContext

    /**
     * The user id wins over the device id: userId "42" gives subscriber "U42" whatever the device
     * id is, deviceId "d1" alone gives "Ad1", and both null give null. The topic is also null when
     * the project id is absent or unparsable, though the log line still prints.
     */
    private fun buildInAppTopic(userId: String?, deviceId: String?): String? {
        val subscriber = (if (userId != null) "U$userId" else if (deviceId != null) "A$deviceId" else null)
        val projectId =
            PushSdk.getInstance()?.config?.projectId?.let { Base64Longs.parsePid(it) }
        PushSdk.getInstance()?.logger?.info("<PUBSUB_CONTROLLER> Connection: TOPIC: IN_APP/$projectId/$subscriber")
        return if (projectId != null && subscriber != null) "IN_APP/${projectId}/$subscriber" else null
    }

    /**
     * The result doubles as the MQTT client id in init; for example projectId 7 and deviceId "d1"
     * give "ANDROID_7_d1".
     */
    private fun buildDeviceTopic(deviceId: String?): String? {
        val projectId =
            PushSdk.getInstance()?.config?.projectId?.let { Base64Longs.parsePid(it) }
        PushSdk.getInstance()?.logger?.info("<PUBSUB_CONTROLLER> Connection: DEVICE ID: ANDROID_${projectId}_$deviceId")
        return if (projectId != null && deviceId != null) "ANDROID_${projectId}_$deviceId" else null
    }

    /**
     * Set by the first init call so that later calls return before building a second client.
     */
    private var initialized = false

    /**
     * foreground status of the whole app
     */
    private val foregroundState: MutableStateFlow<Boolean> = MutableStateFlow(false)

    private val userIdFlow = MutableStateFlow<String?>(null)
    private val deviceIdFlow = MutableStateFlow<String?>(null)
    /**
     * combine recomputes the topic whenever either id changes. debounce(100) waits 100 ms, so the
     * two back-to-back id updates in init produce a single topic. stateIn with
     * SharingStarted.Eagerly starts at null and keeps the latest value readable for
     * onTopicOrConnectionChanged.
     */
    private val topicFlow =
        userIdFlow
            .combine(deviceIdFlow) { userId, deviceId ->
                buildInAppTopic(userId, deviceId)
            }
            .debounce(100)
            .stateIn(
                this,
                SharingStarted.Eagerly,
                initialValue = null,
            )
            .withPreviousValue(this)

    /**
     * Connection state of MQTT (accurate)
     */
    private val connectionStateFlow = MutableStateFlow(ConnectionState.INITIALISED)

    /**
     * The authenticator reads the password from here on every connect, not from the options built
     * in init.
     */
    private lateinit var mqttConfig: StateHolder<MqttConfig>

    private val disposables = CompositeDisposable()

    private lateinit var app: Application

    private lateinit var mqttClient: MqttClient

    private lateinit var courierService: CourierService

    /**
     * Every event copies the client's current state into connectionStateFlow instead of deriving
     * it from the event type. Because a StateFlow ignores equal values, repeated events in the
     * same state do not re-trigger the collector.
     */
    private val eventHandler =
        object : EventHandler {
            override fun onEvent(mqttEvent: MqttEvent) {
                PushSdk.getInstance()?.logger?.info("<PUBSUB_CONTROLLER> Connection: Received event: $mqttEvent")
                connectionStateFlow.value = mqttClient.currentState
                if (mqttEvent is MqttEvent.MqttConnectFailureEvent) {
                    mqttEvent.exception?.printStackTrace()
                }
            }
        }

    /**
     * Needs app and mqttConfig to be set first, since both are read here or later by the
     * authenticator.
     */
    private fun createMqttClient() {
        val authenticator = object : Authenticator {
            override fun authenticate(
                connectOptions: MqttConnectOptions,
                isReconnect: Boolean
            ): MqttConnectOptions {
                // The password is replaced with the current mqttConfig value on both first
                // connects and reconnects.
                return connectOptions.newBuilder().password(mqttConfig.value.password).build()
            }
        }
        val persistenceOptions = PersistenceOptions.PahoPersistenceOptions(100, false)
        // The adaptive keep-alive gets its own WorkManager-backed ping sender, separate from the
        // regular pingSender created below.
        val keepAliveConfig = AdaptiveKeepAliveConfig(
            1,
            9,
            2,
            10,
            WorkPingSenderFactory.createAdaptiveMqttPingSender(
                app,
                WorkManagerPingSenderConfig()
            )
        )

        // Per the parameter names, client activity is checked every 30 s with a 45 s inactivity
        // timeout, and incoming messages live 60 s with cleanup every 10 s.
        val experimentConfigs = ExperimentConfigs(
            adaptiveKeepAliveConfig = keepAliveConfig,
            activityCheckIntervalSeconds = 30,
            inactivityTimeoutSeconds = 45,
            incomingMessagesTTLSecs = 60,
            incomingMessagesCleanupIntervalSecs = 10
        )

        val pingSender =
            WorkPingSenderFactory.createMqttPingSender(app, WorkManagerPingSenderConfig())
        val mqttConfiguration = MqttV3Configuration(
            authenticator = authenticator,
            pingSender = pingSender,
            persistenceOptions = persistenceOptions,
            experimentConfigs = experimentConfigs,
            eventHandler = eventHandler,
            interceptors = listOf()
        )

        // Create the Mqtt client using the above configuration
        mqttClient = MqttClientFactory.create(app, mqttConfiguration)

        val courierConfig = Courier.Configuration(
            mqttClient = mqttClient,
            streamAdapterFactories = listOf(RxJava2StreamAdapterFactory()),
            messageAdapterFactories = listOf(GsonMessageAdapterFactory())
        )
        val courier = Courier(courierConfig)

        // The service is kept in the field that onTopicOrConnectionChanged reads and is also
        // registered globally.
        courierService = courier.create(CourierService::class.java)
        ServiceRegistry.register(courierService)
    }

    /**
     * Reads the device id at call time, so the client id depends on what updateDeviceId last
     * stored.
     */
    private fun getDeviceTopic() = buildDeviceTopic(deviceIdFlow.value)

    /**
     * collectLatest cancels a still-running action when a newer value arrives, and launch ties the
     * collector to this object's scope.
     */
    private fun <T> launchCollector(flow: Flow<T>, action: suspend (T) -> Unit) {
        launch {
            flow.collectLatest(action)
        }
    }

    private fun onTopicOrConnectionChanged(isFromTopic: Boolean = false) {
        PushSdk.getInstance()?.logger?.info("<PUBSUB_CONTROLLER> Connection: topicAndConnectionStateChanged....")
        // Topic changes that arrive before the connection is up are not lost. When the state later
        // becomes CONNECTED, the connection collector calls this again and reads the latest topic.
        if (connectionStateFlow.value != ConnectionState.CONNECTED) {
            return
        }
        try {
            val currentSubscriptionTopic = topicFlow.value
            if (currentSubscriptionTopic != null) {
                // Disposing the previous subscription stream before subscribing keeps only the
                // current topic's stream referenced in disposables.
                disposables.clear()
                courierService.subscribe(currentSubscriptionTopic, QoS.ONE)
                    .subscribeOn(Schedulers.io())
                    .subscribe {
                        PushSdk.getInstance()?.logger?.info("<PUBSUB_CONTROLLER> subscribe to MQTT topic succeeded: $currentSubscriptionTopic")
                    }.addTo(disposables)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun onAppForeground() {
        foregroundState.value = true
    }

    fun onAppBackground() {
        foregroundState.value = false
    }

    /**
     * Passing null makes the in-app topic fall back to the device id.
     */
    fun updateUserId(userId: String?) {
        PushSdk.getInstance()?.logger?.info("<PUBSUB_CONTROLLER> Connection: updatedUserId: $userId")
        userIdFlow.value = userId
    }

    fun updateDeviceId(deviceId: String?) {
        PushSdk.getInstance()?.logger?.info("<PUBSUB_CONTROLLER> Connection: updatedDeviceId: $deviceId")
        deviceIdFlow.value = deviceId
    }

    /**
     * must be called once in App Initialization
     */

    fun init(context: Context, host: String, userName: String, password: String) {
        if (initialized) {
            PushSdk.getInstance()?.logger?.info("<PUBSUB_CONTROLLER> Connection: initialized before!")
            return
        }
        initialized = true
        PushSdk.getInstance()?.logger?.info("<PUBSUB_CONTROLLER> Connection: init connection ")
        // The application context is stored because the client factory and both ping sender
        // factories receive it.
        app = context.applicationContext as Application
        mqttConfig = StateHolder(MqttConfig(host, userName, password))
        // The ids are seeded from PushSdk, and topicFlow emits their combined topic only after its
        // debounce.
        updateUserId(PushSdk.getInstance()?.userId)
        updateDeviceId(PushSdk.getInstance()?.deviceId)

        createMqttClient()

        // The connection uses SSL on port 8883. The client id falls back to the literal "clientId"
        // when the device topic is null. cleanSession(false) asks the broker to keep session state
        // across reconnects.
        val connectOptions = MqttConnectOptions.Builder()
            .serverUris(listOf(ServerUri(host, 8883, "ssl")))
            .clientId(getDeviceTopic() ?: "clientId")
            .userName(userName)
            .password(password)
            .cleanSession(false)
            .keepAlive(KeepAlive(30))
            .build()

        mqttClient.connect(connectOptions)
        // The config topic is subscribed directly on mqttClient at QoS.TWO, so the
        // disposables.clear() in onTopicOrConnectionChanged does not touch it.
        val projectId = PushSdk.getInstance()?.config?.projectId?.let { Base64Longs.parsePid(it) }
        if (projectId != null) {
            val configTopic = "APP_CONFIG/$projectId"
            PushSdk.getInstance()?.logger?.info("<PUBSUB_CONTROLLER> Connection: connect to config topic: $configTopic")
            mqttClient.subscribe(configTopic to QoS.TWO)
            mqttClient.addMessageListener(configTopic, object : com.gojek.mqtt.client.listener.MessageListener {
                override fun onMessageReceived(mqttMessage: MqttMessage) {
                    try {
                        // A payload that is not Message.Bytes, or text that is not valid JSON,
                        // throws here. The catch below only logs it.
                        val payload = String((mqttMessage.message as Message.Bytes).value)
                        val jsonObject = JSONObject(payload)
                        PushSdk.getInstance()!!.logger!!.debug("<PUBSUB_CONTROLLER> dynamic config received ${jsonObject}")

                        PushSdk.getInstance()!!.configHandler!!.applyRemoteConfig(jsonObject, false)
                    } catch (e: Exception) {
                        PushSdk.getInstance()!!.logger!!.debug("<PUBSUB_CONTROLLER> dynamic config failed to parse ... ")
                    }
                }
            })
        }
    }

    /**
     * Each call launches two more collectors. Both end in onTopicOrConnectionChanged, so either a
     * new topic or a new connection state can cause a resubscription.
     */
    fun startCollectors() {
        launchCollector(topicFlow) {
            onTopicOrConnectionChanged(true)
        }
        launchCollector(connectionStateFlow) { onTopicOrConnectionChanged() }
    }
}
