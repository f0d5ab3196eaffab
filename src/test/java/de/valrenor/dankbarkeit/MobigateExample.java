package de.valrenor.dankbarkeit;

import java.io.FileReader;
import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Does the Cordova host's part for the JavaScript call
 * <code>cordova.exec(ok, fail, "Mobigate", action, args)</code>, started as
 * <pre>mvn -q test -Dtest=MobigateExample -Daction=uploadData -Dargs='["{\"amount\":5}","donations"]'</pre>
 * Plain <code>mvn test</code> doesn't run it.
 */
@RunWith(RobolectricTestRunner.class)
public class MobigateExample {

    /**
     * Reads the plug-ins from config.xml, builds Cordova's PluginManager with them, runs the call
     * there and waits for the result that the plug-in sends back to the WebView.
     */
    static PluginResult exec(String action, String args) throws Exception {
        final XmlPullParser xml = XmlPullParserFactory.newInstance().newPullParser();
        xml.setInput(new FileReader("src/main/res/xml/config.xml"));
        final ConfigXmlParser config = new ConfigXmlParser();
        config.parse(xml);

        final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
        final CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(
                CordovaWebView.class.getClassLoader(), new Class<?>[] {CordovaWebView.class},
                (proxy, method, methodArgs) -> {
                    if (method.getName().equals("sendPluginResult"))
                        results.add((PluginResult) methodArgs[0]);
                    return null;
                });
        new PluginManager(webView, null, config.getPluginEntries())
                .exec("Mobigate", action, "Mobigate1", args);
        final PluginResult result = results.poll(30, TimeUnit.SECONDS);
        if (result == null)
            throw new AssertionError("no callback for " + action + " within 30 s");
        return result;
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        final PluginResult result = exec(System.getProperty("action", "uploadData"),
                System.getProperty("args", "[]"));
        System.out.println(PluginResult.StatusMessages[result.getStatus()] + ": " + result.getMessage());
    }
}
