// Stand-in for Google Play Billing's connection to the Play service (the billing service is not
// rebuilt). No service is bound: the client calls onServiceConnected itself, which reports setup
// OK to the listener unless the connection was closed (b) or the listener dropped (c) first.
package u1;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class k_2 implements ServiceConnection {
    public final Object a = new Object();
    public boolean b = false;
    public c_2 c;

    public k_2(c_2 listener) {
        this.c = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        c_2 listener;
        synchronized (a) {
            listener = b ? null : c;
        }
        if (listener != null) {
            listener.a(l_2.k);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        c_2 listener;
        synchronized (a) {
            listener = b ? null : c;
        }
        if (listener != null) {
            listener.b();
        }
    }
}
