package app.events2;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectivityReceiverTest {

    @Test
    public void aListenerThatStopsListeningInItsCallbackLeavesTheOthersNotified() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> heard = new ArrayList<>();
        ConnectivityReceiver.addListener(app, new ConnectivityReceiver.NetworkListener() {
            @Override
            public void onConnectivityChanged(boolean connected) {
            }

            @Override
            public void onNetworkInfo(NetworkInfo ni) {
                heard.add("once");
                ConnectivityReceiver.removeListener(this);
            }
        });
        ConnectivityReceiver.addListener(app, new ConnectivityReceiver.NetworkListener() {
            @Override
            public void onConnectivityChanged(boolean connected) {
            }

            @Override
            public void onNetworkInfo(NetworkInfo ni) {
                heard.add("always");
            }
        });

        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        ConnectivityReceiver.instance.onReceive(app, intent);

        assertEquals(List.of("once", "always"), heard);
    }
}
