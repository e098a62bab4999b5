package com.dranetra;

import android.net.Uri;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Starts the server stand-in (stubs/server/server.py) with fresh state for each test, on the port
 * that the app's server_base_url setting names, and stops it after the test. The app itself starts
 * as a new process would (App.freshProcess).
 */
public class TestServer extends ExternalResource {
    private Process process;
    private File dataDir;

    @Override
    protected void before() throws Exception {
        App.freshProcess();
        Uri url = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_base_url));
        int port = url.getPort();
        dataDir = Files.createTempDirectory("server").toFile();
        process = new ProcessBuilder("python3", "stubs/server/server.py", "--port", String.valueOf(port),
                "--data", dataDir.getPath()).redirectErrorStream(true)
                .redirectOutput(new File(dataDir, "server.log")).start();
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket(url.getHost(), port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("server stand-in did not start");
    }

    @Override
    protected void after() {
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException ignored) {
        }
        deleteTree(dataDir);
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    public File getDataDir() {
        return dataDir;
    }
}
