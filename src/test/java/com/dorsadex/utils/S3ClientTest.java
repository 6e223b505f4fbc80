/*
 * Checks the client library end to end against an S3Proxy server on a loopback port, backed by a
 * jclouds "transient" blob store. One server, one manager and one default client are created
 * before any test and shared by all of them, and they are shut down after the last test. Each test
 * works in a bucket of its own from newBucket, so tests don't see each other's objects. A few
 * tests build extra clients through the manager to check endpoint, signer and alias handling and
 * closing. The assertions pin down path normalisation, listing depth, ranges, batching and URL
 * parsing.
 */
package com.dorsadex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.amazonaws.auth.policy.Policy;
import com.amazonaws.auth.policy.Statement;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest.KeyVersion;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.dorsadex.utils.client.S3ContextKeyDTO;
import com.dorsadex.utils.exception.S3UploadException;
import com.dorsadex.utils.impl.S3ClientManagerImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the library against S3Proxy, an in-memory S3 server started on 127.0.0.1.
 */
public class S3ClientTest {

    /**
     * The proxy authenticates requests against this pair, so every client built here must use the
     * same keys.
     */
    private static final String ACCESS_KEY = "local-access-key";
    private static final String SECRET_KEY = "local-secret-key";
    /**
     * Static because the server outlives each test instance; the incrementing number keeps bucket
     * names unique across all tests in the run.
     */
    private static final AtomicInteger BUCKET_COUNTER = new AtomicInteger();

    private static S3Proxy s3Proxy;
    private static String endpoint;
    private static S3ClientManager manager;
    private static S3Client client;

    /**
     * A new folder per test that JUnit deletes afterwards; used for file uploads, downloads and
     * directory trees.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @BeforeClass
    public static void startS3Proxy() throws Exception {
        BlobStoreContext context = ContextBuilder.newBuilder("transient")
                .credentials("identity", "credential")
                .build(BlobStoreContext.class);
        // Port 0 lets the server bind any free port; the real port is read back through getPort
        // once the server has started.
        s3Proxy = S3Proxy.builder()
                .blobStore(context.getBlobStore())
                .endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, ACCESS_KEY, SECRET_KEY)
                .build();
        s3Proxy.start();
        // start may return before the server is ready; polling every 10 ms until the state is
        // "STARTED" ensures getPort reports the bound port and the first request finds a listening
        // server.
        while (!"STARTED".equals(s3Proxy.getState())) {
            Thread.sleep(10);
        }
        endpoint = "http://127.0.0.1:" + s3Proxy.getPort();

        Map<String, S3ContextKeyDTO> aliases = new HashMap<>();
        // The alias has a null endpoint on purpose; aliasWithoutEndpoint... expects the manager to
        // fill in the configured endpoint.
        aliases.put("no-endpoint", new S3ContextKeyDTO(null, ACCESS_KEY, SECRET_KEY));
        manager = new S3ClientManagerImpl(S3ClientConfiguration.builder()
                .withAccessKey(ACCESS_KEY)
                .withSecretKey(SECRET_KEY)
                .withEndpointUrl(endpoint)
                .withS3KeyMap(aliases)
                .build());
        // Every test that doesn't need its own client uses this shared instance.
        client = manager.getDefaultS3ClientInstance();
    }

    @AfterClass
    public static void stopS3Proxy() throws Exception {
        // The client is closed before the server stops, so it goes down while its endpoint is
        // still reachable.
        client.close();
        s3Proxy.stop();
    }

    private static String newBucket() {
        String bucket = "bucket-" + BUCKET_COUNTER.incrementAndGet();
        client.createBucket(bucket);
        return bucket;
    }

    private static void put(String bucket, String key, String content) {
        client.storeObject(bucket, key, stream(content));
    }

    /**
     * Takes ownership of the stream and closes it after reading it as UTF-8, so callers can pass
     * getObjectContent results straight in.
     */
    private static String read(InputStream input) throws IOException {
        try (InputStream in = input) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    private static InputStream stream(String content) {
        return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void readLimitComesFromSystemPropertyElseFiftyMebibytes() {
        // The builder reads this property when build runs, so it is set just before and cleared in
        // finally. That keeps other tests from seeing 1024. The default checked afterwards is 50 ×
        // 1024 × 1024 = 52,428,800 bytes.
        System.setProperty("s3.default.stream.read.limit", "1024");
        try {
            assertEquals(1024, S3ClientConfiguration.builder().build().getStreamReadLimitBytes());
        } finally {
            System.clearProperty("s3.default.stream.read.limit");
        }
        assertEquals(50 * 1024 * 1024, S3ClientConfiguration.builder().build().getStreamReadLimitBytes());
    }

    @Test
    public void defaultClientIsCreatedOnce() {
        // assertSame requires the manager to hand back the very instance cached at class setup,
        // not an equal new one.
        assertSame(client, manager.getDefaultS3ClientInstance());
    }

    @Test
    public void createS3ClientUsesTheGivenEndpoint() {
        // The configuration has no endpoint, so the client can only reach the proxy through the
        // endpoint passed to createS3Client.
        S3ClientManager noEndpointManager = new S3ClientManagerImpl(S3ClientConfiguration.builder().build());
        S3Client byEndpoint = noEndpointManager.createS3Client(ACCESS_KEY, SECRET_KEY, endpoint);

        byEndpoint.createBucket("by-endpoint");
        assertTrue(byEndpoint.bucketExist("by-endpoint"));
    }

    @Test
    public void createS3ClientForContextAndSignerType() {
        S3Client v4Client = manager.createS3Client(new S3ContextKeyDTO(endpoint, ACCESS_KEY, SECRET_KEY), "AWSS3V4SignerType");

        v4Client.createBucket("by-context");
        assertTrue(v4Client.bucketExist("by-context"));
    }

    @Test
    public void aliasWithoutEndpointGetsTheConfiguredOneAndUnknownAliasIsEmpty() {
        String bucket = newBucket();

        // The "no-endpoint" alias only works if the manager fills in the configured endpoint. An
        // alias missing from the map gives an empty result instead of an exception.
        assertTrue(manager.createS3ClientForKeyAlias("no-endpoint").get().bucketExist(bucket));
        assertFalse(manager.createS3ClientForKeyAlias("unknown").isPresent());
    }

    @Test
    public void createBucketAndPublicReadPolicy() {
        assertFalse(client.bucketExist("not-created"));
        String bucket = newBucket();
        assertTrue(client.bucketExist(bucket));

        // The default policy text is parsed with the SDK's Policy class. Its first statement must
        // allow anyone ("*") s3:GetObject on every key of the bucket.
        Statement statement = Policy.fromJson(client.getDefaultPolicyForBucket(bucket)).getStatements().iterator().next();
        assertEquals(Statement.Effect.Allow, statement.getEffect());
        assertEquals("*", statement.getPrincipals().get(0).getId());
        assertEquals("s3:GetObject", statement.getActions().get(0).getActionName());
        assertEquals("arn:aws:s3:::" + bucket + "/*", statement.getResources().get(0).getId());
    }

    @Test
    public void storeObjectInEveryFormAndCreateFolder() throws IOException {
        String bucket = newBucket();
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentType("text/plain");
        File file = temporaryFolder.newFile();
        Files.write(file.toPath(), "file".getBytes(StandardCharsets.UTF_8));

        client.storeObject(bucket, "stream", stream("stream"));
        client.storeObject(bucket, "metadata", stream("metadata"), metadata);
        client.storeObject(new PutObjectRequest(bucket, "request", stream("request"), new ObjectMetadata()));
        client.storeObject(bucket, "file", file);
        // The backslash is expected to become a slash, with a trailing slash added: "dir\\sub" is
        // checked below as "dir/sub/".
        client.createFolder(bucket, "dir\\sub");

        for (String key : Arrays.asList("stream", "metadata", "request", "file")) {
            assertEquals(key, read(client.getObjectContent(bucket, key)));
        }
        assertEquals("text/plain", client.getObject(bucket, "metadata").getObjectMetadata().getContentType());
        assertTrue(client.objectExist(bucket, "dir/sub/"));
    }

    @Test
    public void asyncStoreObjectGivesTrueOnSuccessAndFalseOnFailure() throws Exception {
        String bucket = newBucket();
        AtomicInteger events = new AtomicInteger();

        // The listener counts progress events, and the test only requires at least one. get() on
        // the result blocks until the upload finishes and gives true.
        assertTrue(client.asyncStoreObject(new PutObjectRequest(bucket, "async", stream("async"), new ObjectMetadata()),
                event -> events.incrementAndGet()).get());
        assertEquals("async", read(client.getObjectContent(bucket, "async")));
        assertTrue(events.get() > 0);

        // Storing into a bucket that was never created yields false through the same result rather
        // than an exception.
        assertFalse(client.asyncStoreObject(new PutObjectRequest("missing-bucket", "async", stream("async"), new ObjectMetadata())).get());
    }

    @Test
    public void deprecatedUploadsReturnTheObjectPathOrThrowS3UploadException() throws Exception {
        String bucket = newBucket();

        // Both upload variants return the object's path-style address, endpoint/bucket/key. A
        // failed upload surfaces as S3UploadException.
        assertEquals(endpoint + "/" + bucket + "/plain",
                client.uploadOutputDataToS3(bucket, "plain", stream("plain"), new ObjectMetadata()));
        assertEquals(endpoint + "/" + bucket + "/buffered",
                client.uploadOutputDataToS3WithBuffer(bucket, "buffered", stream("buffered"), new ObjectMetadata()));
        assertEquals("plain", read(client.getObjectContent(bucket, "plain")));
        assertEquals("buffered", read(client.getObjectContent(bucket, "buffered")));

        assertThrows(S3UploadException.class,
                () -> client.uploadOutputDataToS3("missing-bucket", "plain", stream("plain"), new ObjectMetadata()));
        assertThrows(S3UploadException.class,
                () -> client.uploadOutputDataToS3WithBuffer("missing-bucket", "buffered", stream("buffered"), new ObjectMetadata()));
    }

    @Test
    public void readObjects() throws IOException {
        String bucket = newBucket();
        put(bucket, "read.txt", "abcdef");
        File target = new File(temporaryFolder.getRoot(), "read.txt");

        assertTrue(client.objectExist(bucket, "read.txt"));
        assertFalse(client.objectExist(bucket, "missing.txt"));
        assertEquals("abcdef", read(client.getObject(bucket, "read.txt").getObjectContent()));
        assertEquals("abcdef", read(client.getObject(new GetObjectRequest(bucket, "read.txt")).getObjectContent()));
        // Downloading into a file returns the object's metadata; "abcdef" is 6 bytes.
        assertEquals(6, client.getObject(new GetObjectRequest(bucket, "read.txt"), target).getContentLength());
        assertEquals("abcdef", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        // The range bounds are inclusive: positions 1 to 3 of "abcdef" are b, c and d.
        assertEquals("bcd", read(client.getObjectContent(bucket, "read.txt", 1, 3)));
        assertEquals(6, client.getContentFileLength(bucket, "read.txt"));
    }

    @Test
    public void listObjectsAndFolders() throws Exception {
        String bucket = newBucket();
        put(bucket, "top.txt", "top");
        put(bucket, "dir/a.txt", "a");
        put(bucket, "dir/sub/b.txt", "b");

        // Non-recursive listing with an empty prefix returns only top-level keys. Recursive
        // listing with a null prefix returns all three keys, including nested ones.
        assertEquals(Collections.singleton("top.txt"), keys(client.listFilesByPrefix(bucket, "", false)));
        assertEquals(new TreeSet<>(Arrays.asList("top.txt", "dir/a.txt", "dir/sub/b.txt")),
                keys(client.listFilesByPrefix(bucket, null, true)));
        assertEquals(new TreeSet<>(Arrays.asList("dir/a.txt", "dir/sub/b.txt")),
                new TreeSet<>(client.getBucketFileNamesByPrefix(bucket, "dir/")));
        // Maps each key under "dir/" to its checksum. For these single-part uploads the ETag is
        // the MD5 hex of the content, so "b" gives md5Hex("b").
        Map<String, String> checksums = client.getBucketFilesChecksumMap(bucket, "dir/");
        assertEquals(DigestUtils.md5Hex("b"), checksums.get("dir/sub/b.txt"));
        assertEquals(2, checksums.size());

        // Depth 0 lists only the folders directly under the prefix. Depth 1 adds one nested level
        // ("dir/sub/"). Depth 2 adds nothing because no deeper folder exists.
        assertEquals(Collections.singletonList("dir/"), client.getBucketFolders(bucket, "", 0));
        assertEquals(Arrays.asList("dir/", "dir/sub/"), client.getBucketFolders(bucket, "", 1));
        assertEquals(Arrays.asList("dir/", "dir/sub/"), client.getBucketFolders(bucket, "", 2));
        // Backslashes are normalised here too. "di" is false although "dir/" starts with it, so a
        // folder must match as a whole segment.
        assertTrue(client.folderExist(bucket, "dir\\sub"));
        assertFalse(client.folderExist(bucket, "di"));

        assertEquals(new URL(endpoint + "/" + bucket + "/top.txt"), client.getObjectUrl(bucket, "top.txt"));
        // "dir/a" is a raw key prefix: it matches "dir/a.txt" but not "dir/sub/b.txt".
        assertEquals(Collections.singletonList(new URL(endpoint + "/" + bucket + "/dir/a.txt")),
                client.getObjectUrlsByPrefix(bucket, "dir/a"));
    }

    private static Set<String> keys(Set<S3ObjectSummary> summaries) {
        return summaries.stream().map(S3ObjectSummary::getKey).collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    public void uploadAndDownloadDirectories() throws Exception {
        String bucket = newBucket();
        File source = temporaryFolder.newFolder("source");
        Files.write(new File(source, "a.txt").toPath(), "a".getBytes(StandardCharsets.UTF_8));
        Files.createDirectory(source.toPath().resolve("sub"));
        Files.write(source.toPath().resolve("sub/b.txt"), "b".getBytes(StandardCharsets.UTF_8));

        // Without the recursive flag only files directly in the source folder are uploaded, so
        // "sub/b.txt" is skipped. Keys are the given prefix, a slash and the path relative to the
        // source.
        client.uploadDirectory(bucket, "flat", source, false);
        client.uploadDirectory(bucket, "deep", source, true);
        assertEquals(Collections.singletonList("flat/a.txt"), client.getBucketFileNamesByPrefix(bucket, "flat/"));
        assertEquals(new TreeSet<>(Arrays.asList("deep/a.txt", "deep/sub/b.txt")),
                new TreeSet<>(client.getBucketFileNamesByPrefix(bucket, "deep/")));

        File target = temporaryFolder.newFolder("target");
        // The downloaded tree keeps the key prefix as a subfolder: "deep/sub/b.txt" lands at
        // target/deep/sub/b.txt.
        client.downloadDirectory(bucket, "deep", target);
        assertEquals("b", new String(Files.readAllBytes(target.toPath().resolve("deep/sub/b.txt")), StandardCharsets.UTF_8));
        // Worker threads may take a moment to end after the download returns. The loop waits up to
        // 5 seconds, checking every 50 ms, before asserting that none remain.
        long deadline = System.currentTimeMillis() + 5000;
        while (transferThreads() > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals("transfer threads left running", 0, transferThreads());
    }

    /**
     * Counts live threads whose names start with the transfer worker prefix; a non-zero count
     * after the wait means a transfer manager was left running.
     */
    private static long transferThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("s3-transfer-manager-worker")).count();
    }

    @Test
    public void deleteObjectsOneByOneAndByPrefix() {
        String bucket = newBucket();
        put(bucket, "one", "1");
        put(bucket, "two", "2");
        put(bucket, "dir/a", "a");
        put(bucket, "dir/b", "b");

        client.deleteObject(bucket, "one");
        assertFalse(client.objectExist(bucket, "one"));
        // deleteObjectByKey returns the deleted entries, here just "two".
        assertEquals("two", client.deleteObjectByKey(bucket, "two").get(0).getKey());
        assertFalse(client.objectExist(bucket, "two"));

        // "dir" is a plain prefix and removes "dir/a" and "dir/b", leaving the bucket empty. A
        // second call, or a call on a bucket that doesn't exist, returns an empty list instead of
        // throwing.
        assertEquals(2, client.deleteAllObjectsWithPrefix(bucket, "dir").size());
        assertTrue(client.getBucketFileNamesByPrefix(bucket, "").isEmpty());
        assertTrue(client.deleteAllObjectsWithPrefix(bucket, "dir").isEmpty());
        assertTrue(client.deleteAllObjectsWithPrefix("missing-bucket", "dir").isEmpty());
    }

    @Test
    public void deleteObjectsOverOneThousandKeysGoesOutInBatches() {
        String bucket = newBucket();
        List<KeyVersion> keys = new ArrayList<>();
        // S3's multi-object delete takes at most 1000 keys per request, so 1001 keys need more
        // than one request.
        for (int i = 0; i < 1001; i++) {
            put(bucket, "key-" + i, "x");
            keys.add(new KeyVersion("key-" + i));
        }

        // distinct() ensures each of the 1001 keys is reported once across all requests. A key
        // reported twice would lower the count.
        assertEquals(1001, client.deleteObjects(bucket, keys).stream().map(deleted -> deleted.getKey()).distinct().count());
        assertTrue(client.getBucketFileNamesByPrefix(bucket, "key-").isEmpty());
    }

    @Test
    public void copyObjectByNamesAndByRequest() throws IOException {
        String bucket = newBucket();
        put(bucket, "source", "copied");

        client.copyObject(bucket, "source", bucket, "by-names");
        client.copyObject(new CopyObjectRequest(bucket, "source", bucket, "by-request"));

        assertEquals("copied", read(client.getObjectContent(bucket, "by-names")));
        assertEquals("copied", read(client.getObjectContent(bucket, "by-request")));
    }

    @Test
    public void preSignedUrlsWorkWithAPlainHttpClient() throws IOException {
        String bucket = newBucket();
        put(bucket, "get.txt", "signed");

        // With a null content type and zero length the URL serves a GET that a plain HTTP
        // connection can open without credentials.
        URL getUrl = client.generatePreSignedURL(bucket, "get.txt", null, 0, 60).get();
        assertEquals("signed", read(getUrl.openStream()));

        byte[] body = "uploaded".getBytes(StandardCharsets.UTF_8);
        // With a content type and body length the URL accepts a PUT. The request below sends
        // exactly that many bytes with the same Content-Type.
        URL putUrl = client.generatePreSignedURL(bucket, "put.txt", "text/plain", body.length, 60).get();
        HttpURLConnection connection = (HttpURLConnection) putUrl.openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/plain");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        assertEquals(200, connection.getResponseCode());
        assertEquals("uploaded", read(client.getObjectContent(bucket, "put.txt")));
    }

    @Test
    public void isS3Url() {
        // Null is false. The public S3 host and the configured endpoint's host are true, with or
        // without its port, and an unrelated host is false.
        assertFalse(client.isS3Url(null));
        assertTrue(client.isS3Url("https://s3.amazonaws.com/bucket/key"));
        assertTrue(client.isS3Url(endpoint + "/bucket/key"));
        assertTrue(client.isS3Url("http://127.0.0.1/bucket/key"));
        assertFalse(client.isS3Url("http://example.com/bucket/key"));
    }

    @Test
    public void getObjectByUrl() throws IOException {
        String bucket = newBucket();
        put(bucket, "dir/a.txt", "by-url");

        // Bucket and key come from the URL path. A doubled slash, a different port on the same
        // host, and a pre-signed query string all still resolve to the same object through this
        // client.
        assertEquals("by-url", read(client.getObjectByUrl(endpoint + "/" + bucket + "/dir/a.txt").getObjectContent()));
        assertEquals("by-url", read(client.getObjectByUrl(endpoint + "//" + bucket + "/dir/a.txt").getObjectContent()));
        assertEquals("by-url", read(client.getObjectByUrl("http://127.0.0.1:1/" + bucket + "/dir/a.txt").getObjectContent()));
        URL preSigned = client.generatePreSignedURL(bucket, "dir/a.txt", null, 0, 60).get();
        assertEquals("by-url", read(client.getObjectByUrl(preSigned.toString()).getObjectContent()));
    }

    @Test
    public void closeShutsTheClientDown() throws IOException {
        // A separate client is closed so that the shared one stays usable. Any call after close
        // must throw IllegalStateException.
        S3Client closed = manager.createS3Client(ACCESS_KEY, SECRET_KEY, endpoint);
        closed.close();

        assertThrows(IllegalStateException.class, () -> closed.bucketExist("any"));
    }
}
