/*
 * Stand-in for the system's VPN interface, as a Robolectric shadow of VpnService.Builder: once the
 * app holds VPN consent (VpnService.prepare answers null), establish hands back one end of a real
 * pipe as the interface's descriptor; without consent it answers null, as Android does. Addresses,
 * routes and DNS servers are checked as numeric addresses with the JDK's parser; an excluded app
 * must be installed.
 */
package stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The other end of the newest interface, kept so the descriptor stays open. */
    static ParcelFileDescriptor peer;
    @RealObject VpnService.Builder real;

    static void numeric(String address, int prefix) {
        if (!address.matches("[0-9.]+|[0-9a-fA-F:]*:[0-9a-fA-F:.]*"))
            throw new IllegalArgumentException("Bad address " + address);
        try {
            int bits = InetAddress.getByName(address).getAddress().length * 8;
            if (prefix < 0 || prefix > bits) throw new IllegalArgumentException("Bad prefix " + prefix);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Bad address " + address);
        }
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefix) {
        numeric(address, prefix);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefix) {
        numeric(address, prefix);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        numeric(address, 0);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        peer = pipe[1];
        return pipe[0];
    }
}
