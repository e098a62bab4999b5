package com.dranetra;

import android.net.Uri;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;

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
        dataDir = Files.createTempDirectory("server").toFile();
        start();
    }

    /** Starts the stand-in on this test's state; after stop, it comes back as from an outage. */
    public void start() throws Exception {
        Uri url = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_base_url));
        int port = url.getPort();
        process = new ProcessBuilder("python3", "stubs/server/server.py", "--port", String.valueOf(port),
                "--data", dataDir.getPath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dataDir, "server.log"))).start();
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket(url.getHost(), port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("server stand-in did not start");
    }

    /** Stops the stand-in and keeps its state, as in a server outage. */
    public void stop() {
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException ignored) {
        }
    }

    @Override
    protected void after() {
        stop();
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

    /** The stand-in's state: shows, activations and all that devices have sent. */
    private File getStateFile() {
        return new File(dataDir, "state.sqlite");
    }

    /** The first column of every row the query on the state gives. */
    public List<String> query(String sql, String... args) {
        return App.query(getStateFile(), sql, args);
    }

    /** The first column of the first row the query on the state gives, as text. */
    public String queryValue(String sql, String... args) {
        return query(sql, args).get(0);
    }

    /** The first column of the first row the query on the state gives, as a number. */
    public long queryLong(String sql, String... args) {
        return App.queryLong(getStateFile(), sql, args);
    }

    /** Changes the state, as an organiser's action on the server would. */
    public void execute(String sql, Object... args) {
        App.execute(getStateFile(), sql, args);
    }

    /** Posts a request to the stand-in from outside the app, as another device would; its answer must be 200. */
    public JSONObject post(String endpoint, JSONObject body) throws Exception {
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.server_base_url) + endpoint);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }
}
