package example.app;

import android.app.Application;

import selrevia.internal.Config;
import selrevia.internal.CoreProxy;

/** The app starts the SDK: its backend, the MQTT provider for in-app messages, push. */
public class ExampleApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // The server URL comes from the example.server system property, falling back to a local
        // port 8080 backend.
        Config config = new Config(this, "EJI=") // app key: product 4242
                .setServerUrl(System.getProperty("example.server", "http://127.0.0.1:8080"))
                .setInternalProvider("example", "127.0.0.1", "example-token")
                .activateInAppMessaging()
                .activateDebug();
        CoreProxy.init(config);
        // activatePush schedules work through WorkManager, so WorkManager must be initialized
        // before onCreate runs; under Robolectric HostedApp does this first.
        CoreProxy.activateNotificationService(this, CoreProxy.MessagingProvider.FCM);
        CoreProxy.activatePush(this);
    }
}
