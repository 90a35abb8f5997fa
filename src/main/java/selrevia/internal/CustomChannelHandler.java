/*
 * Records a click or delivery event for a token in two independent ways. When a server URL is
 * cached, it sends a GET to that server's track endpoint on a background thread. Separately, it
 * reports the event through the SDK's event tracker when online, or stores it locally with a
 * timestamp when offline.
 */
package selrevia.internal;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Records click and delivery events for the custom channel.
 */
public abstract class CustomChannelHandler {
    /**
     * A single worker thread, so queued track requests run one at a time in the order they were
     * submitted.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    protected enum EventType {
        CLICK,
        DELIVERY
    }
    protected static void recordEvent(Context context , String token , EventType eventType ){
        PushSdk.getInstance().logger.debug("[CustomChannelHandler, recordEvent] recording" + eventType);
        String customChannelUrl;
        // With no cached server URL the HTTP request is skipped, but the tracking step below still
        // runs.
        if((customChannelUrl = InboxMessageHelper.getCachedServerUrl(context))!=null){
            String requestUrl ;
            if(eventType == EventType.CLICK) {
                requestUrl = customChannelUrl + "/api/sdk/track/clicked?token=" + token;
            }else {
                requestUrl = customChannelUrl + "/api/sdk/track/delivered?token=" + token;
            }
            // Runs on the shared executor so the network request stays off the caller's thread;
            // failures are only logged.
            executor.execute(() -> {
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(requestUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // Reading the response code is what actually sends the request; the code is
                    // then only logged.
                    int responseCode = urlConnection.getResponseCode();
                    PushSdk.getInstance().logger.debug("[CustomChannelHandler, displayMessage] delivery has sent" + responseCode);

                } catch (Exception e) {
                    PushSdk.getInstance().logger.error("[CustomChannelHandler delivery exception : " + e.getMessage());
                } finally {
                    if (urlConnection != null) urlConnection.disconnect();
                }
            });
        }

        // Runs whether or not the HTTP request was queued; both branches pass the same token.
        if(PushSdk.getInstance().isOnline()) {
            HashMap<String, Object> info = new HashMap<>();
            info.put("i", token);
            String channel =   (eventType==EventType.CLICK) ? "custom_click" : "custom_delivered";
            PushSdk.getInstance().getEvents().trackEventWithSegments(channel, info);
            // Flushing right after tracking pushes the event out now instead of waiting for a
            // later batch.
            PushSdk.getInstance().flush();
        }else { //offline mode
            if (eventType== EventType.CLICK){
                // Offline clicks are stored with an empty second argument and the current time in
                // milliseconds.
                InboxMessageHelper.addClickedCustomChannel(token,"",new Date().getTime(), context);
            }
            else {
                InboxMessageHelper.addDeliveryCustomChannel(token,new Date().getTime(), context);
            }
        }
    }

}
