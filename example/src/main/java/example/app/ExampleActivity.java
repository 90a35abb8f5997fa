/*
 * Drives the SDK from one screen's lifecycle: onCreate identifies a signed-in user, onStart
 * reports the start to CoreProxy, records a purchase event with two values and posts a push
 * notification on the news channel, and onStop reports the stop before the activity finishes
 * stopping.
 */
package example.app;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import selrevia.internal.CoreProxy;
import selrevia.internal.UserDetails;

/** One screen: a session, an event with data, a signed-in user and a push message. */
public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserDetails user = new UserDetails();
        user.userId = "user-42";
        // Map.of returns an immutable map; the HashMap copy can be changed.
        user.profile = new HashMap<>(Map.of("name", "Ada"));
        CoreProxy.identify(user);
    }

    @Override
    protected void onStart() {
        super.onStart();
        CoreProxy.onStart(this);
        CoreProxy.track("purchase", new HashMap<>(Map.of("item", "book", "price", 12)));

        Map<String, String> push = new HashMap<>(Map.of("id", "push-1", "title", "Hello", "message", "Your book has shipped"));
        CoreProxy.displayPushMessage(this, push, "news", android.R.drawable.ic_dialog_info, null);
    }

    @Override
    protected void onStop() {
        CoreProxy.onStop();
        super.onStop();
    }
}
