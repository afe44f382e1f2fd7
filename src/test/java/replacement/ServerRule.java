package replacement;

import android.preference.PreferenceManager;

import com.weather.dal.TwcDataServer;

import java.io.File;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the replacement data server for a test and points the app at it: the data server setting,
 * and the JVM's proxy for the other hosts the app names.
 */
public class ServerRule extends ExternalResource {

    private DataServer server;

    @Override
    protected void before() throws Throwable {
        server = DataServer.start(new File("stubs/replacement"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getUrl().replaceAll(".*:", "")));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(TwcDataServer.PREF_SERVER_URL, server.getUrl()).commit();
    }

    @Override
    protected void after() {
        // These properties are JVM-wide; left set, later tests would be proxied to a stopped port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    public DataServer server() {
        return server;
    }
}
