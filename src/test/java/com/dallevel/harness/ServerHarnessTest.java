/*
 * Launches ServerHarness in a child JVM that uses this JVM's java binary and class path, with the
 * directory and port passed as system properties. The test then reads the child's stdout: the
 * first line must announce the port. After that it fetches / over HTTP and connects a phone with
 * PIN 4321. The child is destroyed in finally, so a failed assertion does not leave it running.
 */
package com.dallevel.harness;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dallevel.Phone;
import com.dallevel.TestGame;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** ServerHarness, the headless server a driver starts: its readiness line, its page and its fixed PIN. */
class ServerHarnessTest {

    @Test
    void printsItsPortThenServesThePageAndAPhoneWithPin4321() throws Exception {
        int port = TestGame.freePort();
        Path dir = Files.createTempDirectory("cbd-harness");
        // stderr goes to DISCARD, so nothing has to drain that pipe; stdout is read below.
        Process harness = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dcbd.harness.dir=" + dir,
                "-Dcbd.harness.port=" + port, ServerHarness.class.getName())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(harness.getInputStream()))) {
            // readLine blocks until the child prints its first line, which must name the port it
            // was given.
            assertEquals("HARNESS_READY port=" + port, out.readLine());
            HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create("http://127.0.0.1:" + port + "/")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, page.statusCode());
            Phone.connect(port, "4321").expect("welcome");
        } finally {
            harness.destroy();
        }
    }
}
