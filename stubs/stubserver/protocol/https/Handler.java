// Stand-in for the app's server and the third-party weather/radar hosts: sends every https URL to the stand-in server.
package stubserver.protocol.https;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Installed with -Djava.protocol.handler.pkgs=stubserver.protocol: https://HOST/PATH?Q is opened as
 * http://127.0.0.1:PORT/ext/HOST/PATH?Q, PORT being the system property stub.port (8765 when unset),
 * through the JDK's own http handler.
 */
public class Handler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        int port = Integer.getInteger("stub.port", 8765);
        return new URL("http", "127.0.0.1", port, "/ext/" + u.getHost() + u.getFile()).openConnection();
    }

    @Override
    protected URLConnection openConnection(URL u, Proxy p) throws IOException {
        return openConnection(u);
    }

    @Override
    protected int getDefaultPort() {
        return 443;
    }
}
