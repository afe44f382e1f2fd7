package replacement;

import android.preference.PreferenceManager;

import com.weather.dal.TwcDataServer;

import java.io.File;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/** Starts the replacement data server for a test and points the app's server setting at it. */
public class ServerRule extends ExternalResource {

    private DataServer server;

    @Override
    protected void before() throws Throwable {
        server = DataServer.start(new File("stubs/replacement"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(TwcDataServer.PREF_SERVER_URL, server.getUrl()).commit();
    }

    @Override
    protected void after() {
        server.stop();
    }

    public DataServer server() {
        return server;
    }
}
