/*
 * Unit tests for two helpers. One checks where the install referrer is read from and cleared,
 * before and after the SDK is initialized. The other checks how a picture path is taken from a
 * URL's query string.
 */
package selrevia.internal;

import java.net.URL;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class HelpersTest extends SdkTestBase {

    @Test
    public void referrerComesFromMessagingPrefsBeforeInitAndStorageAfter() {
        // Before init the referrer is read from the messaging preferences, and commit writes it at
        // once so the next read sees it.
        InboxMessageHelper.getMessagingPrefs(app).edit().putString("referrer", "before").commit();
        assertEquals("before", MAutoReceiver.getInstallReferrer(app));
        MAutoReceiver.clearInstallReferrer(app);
        assertNull(MAutoReceiver.getInstallReferrer(app));

        // After init, the same getter and clear act on the SDK storage value instead.
        CoreProxy.init(config());
        PushSdk.getInstance().storage.setStoredValue("referrer", "after");
        assertEquals("after", MAutoReceiver.getInstallReferrer(app));
        MAutoReceiver.clearInstallReferrer(app);
        assertNull(MAutoReceiver.getInstallReferrer(app));
    }

    @Test
    public void picturePathIsTheDecodedParameterOnly() throws Exception {
        // Only a parameter named exactly picturePath counts, and its value is percent-decoded, so
        // a%2Fb.png gives a/b.png. These all give an empty string: no such parameter, a longer
        // name containing it, the bare word as another parameter's value, and a broken escape.
        assertEquals("a/b.png", PicturePathParser.getPicturePath(new URL("https://h/u?a=1&picturePath=a%2Fb.png")));
        assertEquals("", PicturePathParser.getPicturePath(new URL("https://h/u")));
        assertEquals("", PicturePathParser.getPicturePath(new URL("https://h/u?a=1")));
        assertEquals("", PicturePathParser.getPicturePath(new URL("https://h/u?mypicturePath=x&b=picturePath")));
        assertEquals("a broken escape", "", PicturePathParser.getPicturePath(new URL("https://h/u?picturePath=a%2")));
    }
}
