/*
 * Returns the URL-decoded value of the picturePath query parameter, or an empty string when the
 * URL has no query, lacks that parameter or holds a value that fails to decode.
 */
package selrevia.internal;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

class PicturePathParser {
    final RequestHandler handler;

    PicturePathParser(RequestHandler handler) {
        this.handler = handler;
    }

    public static String getPicturePath(URL url) {
        String queryString;

        if ((queryString = url.getQuery()) == null)
            return "";

        String[] params = queryString.split("&");
        String picturePath = "";

        // This substring test is only a quick exit; a name such as "xpicturePath" passes it but
        // fails the exact match below.
        if (!url.getQuery().contains("picturePath")) {
            return picturePath;
        }

        for (String param : params) {
            int pos = param.indexOf("=");

            // parameters without "=" carry no value and are skipped
            if (pos > 0) {
                String name = param.substring(0, pos);
                if (name.equals("picturePath")) {
                    try {
                        // The first exact match wins, so "picturePath=%2Fa.png&picturePath=b"
                        // yields "/a.png"; a bad escape like "%zz" returns "".
                        return URLDecoder.decode(param.substring(pos + 1), "UTF-8");
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        return "";
                    }
                }
            }
        }

        return picturePath;
    }
}
