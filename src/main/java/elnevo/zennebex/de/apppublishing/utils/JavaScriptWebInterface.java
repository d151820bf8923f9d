package elnevo.zennebex.de.apppublishing.utils;

import android.os.Handler;
import android.webkit.JavascriptInterface;

/**
 * The page's "appListener" object: a page calls appListener.swipeLeft() or
 * appListener.swipeRight(), and the handler gets message 1 or 2 on its own thread.
 */
public class JavaScriptWebInterface {

    public static final int SWIPE_LEFT = 1;
    public static final int SWIPE_RIGHT = 2;

    private final Handler handler;

    public JavaScriptWebInterface(Handler handler) {
        this.handler = handler;
    }

    @JavascriptInterface
    public void swipeLeft() {
        handler.sendEmptyMessage(SWIPE_LEFT);
    }

    @JavascriptInterface
    public void swipeRight() {
        handler.sendEmptyMessage(SWIPE_RIGHT);
    }
}
