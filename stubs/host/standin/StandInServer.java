package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Starts the stand-in school API server (stubs/server) in its own JVM, once per JVM that calls it,
 * and waits until it listens. The server ends with this JVM: it stops when its standard input closes.
 */
public final class StandInServer {
    private static Process server;

    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "-cp", System.getProperty("standin.classes"), "standin.SchoolApiServer",
                System.getProperty("standin.tls"), System.getProperty("javax.net.ssl.trustStorePassword"))
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line = out.readLine();
        if (!"ready".equals(line))
            throw new IllegalStateException("the stand-in server did not start: " + line);
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) ;
            } catch (Exception ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
    }
}
