/*
 * Drives kernal under Robolectric against a disk store rooted at the JDDISK_STORE directory,
 * covering start, download, upload, terminate, stop, debug logging over a socket and path setup.
 * Each test gets a fresh kernal and cleared preferences, calls init before start, and creates the
 * worker thread only when queued transfers should actually run. Progress reaches the listener as
 * "status message" strings per transfer id, posted to the main looper. So await idles that looper
 * until status 0 (done) or 5 (ended without success) appears.
 */
package com.jd.netdisk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KernalTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Resources live at JDDISK_STORE/owner/parent/<uuid>, matching the owner and parent ids that
     * bean() always sets.
     */
    private final File disk = new File(System.getenv("JDDISK_STORE"), "owner/parent");
    private final Map<String, List<String>> heard = new HashMap<>();
    /**
     * Records every callback as "status message" under its transfer id and returns 0, so tests can
     * compare whole event sequences.
     */
    private final kernal.OnSubProgressListener listener = (tuid, status, msg) -> {
        heard.computeIfAbsent(tuid, t -> new ArrayList<>()).add(status + " " + msg);
        return 0;
    };
    private kernal k;

    @Before
    public void setUp() throws IOException {
        // Reuses the other test's reset so preference values from an earlier test cannot leak into
        // the log line checked below.
        new SharedPreferencesPluginUtilsTest().forgetPreferences();
        // Without clearing the singleton, a kernal stopped by an earlier test would be returned
        // again and would refuse new downloads.
        ReflectionHelpers.setStaticField(kernal.class, "sInstance", null);
        k = kernal.getInstance(app);
        new File(disk, "r1").mkdirs();
        Files.write(new File(disk, "r1/a.txt").toPath(), "alpha".getBytes());
    }

    @After
    public void tearDown() {
        // Ends the kernal after every test; in the stop test this is a second stop call.
        k.stop();
    }

    /**
     * Passing false leaves transfers queued with no worker, which the terminate and stop tests
     * rely on.
     */
    private void start(boolean thread) {
        k.init(app);
        assertEquals(0, k.start());
        if (thread) {
            k.createThread();
        }
    }

    private FileTransferBean bean(String tuid, String uuid, String fileFullPath) {
        FileTransferBean bean = new FileTransferBean();
        bean.transferId = tuid;
        bean.ownerUuid = "owner";
        bean.userUuid = "user9";
        bean.parentUuid = "parent";
        bean.uuid = uuid;
        bean.fileFullPath = fileFullPath;
        return bean;
    }

    private File local(String path) {
        return new File(app.getExternalFilesDir(null), "mebox/" + path);
    }

    // updateUI posts to the main looper: idle it until the transfer has ended.
    private List<String> await(String tuid) throws InterruptedException {
        // At most 1000 rounds of 10 ms, so a transfer has roughly ten seconds to report status 0
        // or 5.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> events = heard.getOrDefault(tuid, List.of());
            if (events.stream().anyMatch(e -> e.startsWith("0 ") || e.startsWith("5 "))) {
                return events;
            }
            Thread.sleep(10);
        }
        throw new AssertionError(tuid + " did not end");
    }

    @Test
    public void startLogsTheUserAndNeedsInit() throws Exception {
        SharedPreferencesPluginUtilsTest.flutter(app).putString("flutter.PUBLIC_MEBOX-kUserTeamID", "team7")
                .putString("flutter.PUBLIC_MEBOX-USER_ID", "42").commit();
        PackageInfo pan = new PackageInfo();
        pan.packageName = "com.jdee.pan";
        pan.versionName = "3.2.1";
        shadowOf(app.getPackageManager()).installPackage(pan);
        // Calling start before init must fail with -1.
        assertEquals(-1, k.start());

        start(false);
        String log = new String(Files.readAllBytes(local("log/jdDiskKernal.log").toPath()));
        // The log line is built from the team and user preferences written above and from the
        // installed package's versionName.
        assertTrue(log, log.contains("team=team7 user=42 version=3.2.1 language=en"));
    }

    @Test
    public void downloadBringsResourcesToTheirPaths() throws Exception {
        // Seeded random content keeps the bytes reproducible, and 100000 bytes is more than the
        // 65536 bytes the first progress report covers.
        byte[] big = new byte[100000];
        new Random(7).nextBytes(big);
        new File(disk, "r2").mkdirs();
        Files.write(new File(disk, "r2/b.bin").toPath(), big);
        start(true);
        assertEquals(1, k.downloadFile(bean("d1", "r1", "docs/a.txt"), listener));
        assertEquals(1, k.downloadFile(bean("d2", "r2", "b.bin"), listener));
        // An unknown uuid is still accepted with 1; the missing resource is only reported later,
        // as status 5.
        assertEquals(1, k.downloadFile(bean("d3", "gone", "c.txt"), listener));
        // An empty path and a path that climbs out with "../" are refused at once with 0 and
        // produce no events.
        assertEquals(0, k.downloadFile(bean("d4", "r1", ""), listener));
        assertEquals(0, k.downloadFile(bean("d5", "r1", "../a.txt"), listener));

        String done = "0 " + local("file/docs/a.txt");
        // "alpha" is 5 bytes, so a single progress report of 5/5 is followed by done, whose
        // message is the local path.
        assertEquals(List.of("1 5/5", done), await("d1"));
        assertEquals("alpha", new String(Files.readAllBytes(local("file/docs/a.txt").toPath())));
        // The first progress report for d2 covers 65536 of the 100000 bytes.
        assertEquals("1 65536/100000", await("d2").get(0));
        assertArrayEquals(big, Files.readAllBytes(local("file/b.bin").toPath()));
        assertEquals(List.of("5 resource not found"), await("d3"));

        // After status 0 the id is unmapped; an unknown id reaches nobody.
        k.onProgressCallBack("d1", 1, "late");
        k.onProgressCallBack("d9", 0, "unknown");
        // d1 still has only its progress and done events.
        assertEquals(2, heard.get("d1").size());
        assertFalse(heard.containsKey("d9"));
    }

    @Test
    public void uploadPutsALocalFileOnTheDisk() throws Exception {
        start(true);
        FileTransferBean up = bean("u1", null, null);
        // uuid and fileFullPath are null and ownerUuid is the text "null". The upload still
        // succeeds and lands under the userUuid, not the owner.
        up.ownerUuid = "null";
        up.localFilePath = new File(disk, "r1/a.txt").getPath();
        assertEquals(1, k.uploadFile(up, listener));
        // The first event is progress; the second is done, and its message is the transfer id.
        assertEquals("0 u1", await("u1").get(1));
        // The uploaded file goes to userUuid/parentUuid/transferId/<local file name> inside the
        // store.
        File uploaded = new File(System.getenv("JDDISK_STORE"), "user9/parent/u1/a.txt");
        assertEquals("alpha", new String(Files.readAllBytes(uploaded.toPath())));

        up.localFilePath = local("missing.txt").getPath();
        // A local file that does not exist is refused immediately with 0.
        assertEquals(0, k.uploadFile(up, listener));
    }

    @Test
    public void terminateDropsAQueuedTransfer() throws Exception {
        start(false);
        assertEquals(1, k.downloadFile(bean("t1", "r1", "a.txt"), listener));
        // The first terminate finds the queued transfer and returns 1; the second finds nothing
        // and returns 0.
        assertEquals(1, k.terminate("t1"));
        assertEquals(0, k.terminate("t1"));
        // The worker only starts after termination, so it reports "5 terminated" and never writes
        // the file.
        k.createThread();
        assertEquals(List.of("5 terminated"), await("t1"));
        assertFalse(local("file/a.txt").exists());
    }

    @Test
    public void stopEndsQueuedTransfersAndRefusesNewOnes() throws Exception {
        start(false);
        assertEquals(1, k.downloadFile(bean("s1", "r1", "a.txt"), listener));
        // stop returns 0 and ends s1 with "5 stopped" even though no worker thread was ever
        // created.
        assertEquals(0, k.stop());
        assertEquals(List.of("5 stopped"), await("s1"));
        // After stop, new downloads are refused with 0.
        assertEquals(0, k.downloadFile(bean("s2", "r1", "a.txt"), listener));
    }

    @Test
    public void debugModelSendsTheLogToASocket() throws Exception {
        start(false);
        // Port 0 picks a free port; the server listens on loopback with a backlog of one.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            k.startDebugModel("127.0.0.1", String.valueOf(server.getLocalPort()));
            try (Socket peer = server.accept()) {
                // The read timeout makes readLine fail instead of blocking forever if no log line
                // arrives.
                peer.setSoTimeout(5000);
                // Terminating an unknown id writes a log line, which is then streamed to the
                // socket.
                k.terminate("nobody");
                BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()));
                assertTrue(in.readLine().endsWith("connected"));
                assertEquals("terminate nobody: unknown", in.readLine());
            }
        }
        // The port is parsed as a number, so a non-numeric port throws NumberFormatException.
        assertThrows(NumberFormatException.class, () -> k.startDebugModel("127.0.0.1", "port"));
    }

    @Test
    public void pathsFollowInitAndSetRootPath() throws Exception {
        start(true);
        File card = new File(app.getCacheDir(), "card");
        // setRootPath moves downloads to card/mebox/file, while the log stays under the external
        // files directory read below.
        k.setRootPath(app, card.getPath());
        k.downloadFile(bean("p1", "r1", "a.txt"), listener);
        assertEquals("0 " + new File(card, "mebox/file/a.txt"), await("p1").get(1));
        String log = new String(Files.readAllBytes(local("log/jdDiskKernal.log").toPath()));
        assertTrue(log, log.contains("transfer p1 ended: 0"));

        File deep = new File(app.getCacheDir(), "x/y/z");
        // Creates every missing level of a nested path, not just the last one.
        kernal.createFileDirectorys(deep.getPath());
        assertTrue(deep.isDirectory());
    }
}
