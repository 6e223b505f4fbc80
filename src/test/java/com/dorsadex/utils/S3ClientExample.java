/*
 * Runs the client API once against the endpoint and key pair given as arguments. It builds a
 * configuration and gets the default client from the manager. It then creates a bucket, stores two
 * objects under "notes/", lists them, reads one back, prints a pre-signed URL and deletes
 * everything under the prefix. The try-with-resources block closes the client when the run ends.
 */
package com.dorsadex.utils;

import com.dorsadex.utils.impl.S3ClientManagerImpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Example: stores, lists, reads and deletes objects. Arguments: endpoint, access key, secret key.
 */
public class S3ClientExample {

    public static void main(String[] args) throws Exception {
        S3ClientConfiguration configuration = S3ClientConfiguration.builder()
                .withEndpointUrl(args[0])
                .withAccessKey(args[1])
                .withSecretKey(args[2])
                .build();

        try (S3Client client = new S3ClientManagerImpl(configuration).getDefaultS3ClientInstance()) {
            String bucket = "example-bucket";
            System.out.println("created bucket: " + client.createBucket(bucket).getName());
            for (String key : new String[] {"notes/first.txt", "notes/second.txt"}) {
                byte[] content = ("content of " + key).getBytes(StandardCharsets.UTF_8);
                client.storeObject(bucket, key, new ByteArrayInputStream(content));
            }
            System.out.println("stored keys: " + client.getBucketFileNamesByPrefix(bucket, "notes/"));
            try (InputStream in = client.getObjectContent(bucket, "notes/first.txt")) {
                System.out.println("read back: " + IOUtils.toString(in, StandardCharsets.UTF_8));
            }
            System.out.println("pre-signed GET URL: "
                    + client.generatePreSignedURL(bucket, "notes/first.txt", null, 0, 300).get());
            // The returned list has one entry per deleted object, so this prints 2 for the two
            // keys stored above.
            System.out.println("deleted: " + client.deleteAllObjectsWithPrefix(bucket, "notes/").size() + " objects");
        }
    }
}
