package com.dorsadex.utils.impl;

import com.amazonaws.AmazonClientException;
import com.amazonaws.HttpMethod;
import com.amazonaws.auth.policy.Action;
import com.amazonaws.auth.policy.Policy;
import com.amazonaws.auth.policy.Principal;
import com.amazonaws.auth.policy.Resource;
import com.amazonaws.auth.policy.Statement;
import com.amazonaws.auth.policy.actions.S3Actions;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.CopyObjectResult;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest.KeyVersion;
import com.amazonaws.services.s3.model.DeleteObjectsResult;
import com.amazonaws.services.s3.model.DeleteObjectsResult.DeletedObject;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.transfer.MultipleFileDownload;
import com.amazonaws.services.s3.transfer.MultipleFileUpload;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.Upload;
import com.amazonaws.util.CollectionUtils;
import com.amazonaws.util.IOUtils;
import com.dorsadex.utils.S3Client;
import com.dorsadex.utils.client.AmazonUtils;
import com.dorsadex.utils.client.S3ContextKeyDTO;
import com.dorsadex.utils.exception.S3UploadException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3ClientImpl implements S3Client {

    private static final Logger logger = LoggerFactory.getLogger(S3ClientImpl.class);
    private static final String DELIMITER = "/";
    private static final String HTTPS_S3_PREFIX = "https://s3.";
    private static final String HTTP_S3_PREFIX = "http://s3.";
    private static final String HTTP_PREFIX = "http://";
    private static final String HTTPS_PREFIX = "https://";
    private static final String PORT_REGEXP = ":\\d+/?$";
    private static final String URL_CHECK_REGEXP = "^http(?:s?):\\/\\/(?:%s)(:\\d+)?\\/";
    private static final int AWS_REQUEST_OBJECT_COUNT_LIMIT = 1000;

    private final S3ContextKeyDTO s3clientContext;
    private final AmazonS3 client;
    private final int readLimitBytes;

    private Pattern urlReplacePattern;

    public S3ClientImpl(S3ContextKeyDTO s3ContextKeys, String signerType, int readLimitBytes) {
        this.s3clientContext = s3ContextKeys;
        this.readLimitBytes = readLimitBytes;
        this.client = AmazonUtils.createS3Client(s3ContextKeys, signerType);

        // The pattern stays null when the regexp is blank; extractBucketPathFromUrl depends on it
        // in its fallback branch.
        String urlReplaceRegexp = buildUrlReplaceRegexp();
        if (StringUtils.isNotBlank(urlReplaceRegexp)) {
            this.urlReplacePattern = Pattern.compile(urlReplaceRegexp);
        }
    }

    @Override
    public boolean bucketExist(String bucket) {
        return client.doesBucketExistV2(bucket);
    }

    @Override
    public boolean objectExist(String bucket, String objectName) {
        return client.doesObjectExist(bucket, objectName);
    }

    /**
     * Creates a bucket with a given name
     *
     * @param bucketName name of the requested bucket.
     * @return information about the newly created bucket.
     */
    @Override
    public Bucket createBucket(String bucketName) {
        return client.createBucket(bucketName);
    }

    @Override
    public void addBucketPolicy(String bucket, String policyJson) {
        client.setBucketPolicy(bucket, policyJson);
    }

    @Override
    public String getDefaultPolicyForBucket(String bucket) {
        // Builds a public-read policy allowing GetObject for everyone on every object in the
        // bucket.
        Policy bucketPolicy = new Policy().withStatements(new Statement(Statement.Effect.Allow)
                .withPrincipals(Principal.AllUsers)
                .withActions(S3Actions.GetObject)
                .withResources(new Resource("arn:aws:s3:::" + bucket + "/*")));

        return bucketPolicy.toJson();
    }

    /**
     * get s3 s3Object.
     *
     * @return S3Object with key in bucket.
     */
    @Override
    public S3Object getObject(String bucket, String key) {
        return client.getObject(bucket, key);
    }

    /**
     * get s3 s3Object.
     *
     * @return S3Object with in bucket.
     */
    @Override
    public S3Object getObject(GetObjectRequest getObjectRequest) {
        return client.getObject(getObjectRequest);
    }

    @Override
    public ObjectMetadata getObject(GetObjectRequest getObjectRequest, File destinationFile) {
        return client.getObject(getObjectRequest, destinationFile);
    }

    /**
     * get s3 s3Object content.
     *
     * @return content of S3Object with key in bucket.
     */
    @Override
    public InputStream getObjectContent(String bucket, String key) {
        return getObject(bucket, key).getObjectContent();
    }

    /**
     * get s3 s3Object content.
     *
     * @return content of S3Object with key in bucket.
     */
    @Override
    public InputStream getObjectContent(String bucket, String key, long start, long end) {
        S3Object object = client.getObject(new GetObjectRequest(bucket, key).withRange(start, end));
        return object.getObjectContent();
    }

    @Override
    public long getContentFileLength(String bucket, String key) {
        ObjectMetadata metadata = client.getObjectMetadata(bucket, key);
        return metadata.getContentLength();
    }

    /**
     * Get urls below a given bucket with a given prefix
     *
     * @param bucket bucket name
     * @param prefix file prefix
     * @return list of found urls
     */
    @Override
    public List<URL> getObjectUrlsByPrefix(String bucket, String prefix) {
        return getS3KeysUrl(bucket, listFilesByPrefix(bucket, prefix, true));
    }

    /**
     * Get object's url
     *
     * @param bucket Bucket name
     * @param key    Address within a bucket
     * @return Url of the object
     */
    @Override
    public URL getObjectUrl(String bucket, String key) {
        return client.getUrl(bucket, key);
    }

    /**
     * Get names of files in bucket and all subdirectories, files will be filtered by prefix
     */
    @Override
    public List<String> getBucketFileNamesByPrefix(String bucket, String prefix) {
        return listFilesByPrefix(bucket, prefix, true).stream().map(S3ObjectSummary::getKey).collect(Collectors.toList());
    }

    /**
     * Get files ETag
     */
    @Override
    public Map<String, String> getBucketFilesChecksumMap(String bucket, String prefix) {
        // Collectors.toMap throws on duplicate keys, but keys are unique within one bucket
        // listing.
        return listFilesByPrefix(bucket, prefix, true).stream().collect(Collectors.toMap(S3ObjectSummary::getKey, S3ObjectSummary::getETag));
    }

    /**
     * Get folder names in bucket
     *
     * @param prefix   folder name
     * @param maxLevel max level of folder names is searched: 0 - only first level folder names, 1 - level 0 + all next level, 2 - level 0,1 + all next ...
     * @return list of subfolders names
     */
    @Override
    public List<String> getBucketFolders(String bucket, String prefix, int maxLevel) {
        Integer currentLevel = 0;
        List<String> result = new ArrayList<>();
        readBucketFolders(bucket, prefix, maxLevel, currentLevel, result);

        return result;

    }

    /**
     * Get file names in bucket, files will be filtered by prefix
     */
    @Override
    public Set<S3ObjectSummary> listFilesByPrefix(String bucket, String prefix, boolean recursive) {
        Set<S3ObjectSummary> objectSummaries = new HashSet<>();
        ListObjectsRequest listObjectRequest;
        if (StringUtils.isNotBlank(prefix)) {
            listObjectRequest = new ListObjectsRequest().
                    withBucketName(bucket).
                    withPrefix(prefix).
                    withDelimiter(DELIMITER);
        } else {
            listObjectRequest = new ListObjectsRequest().
                    withBucketName(bucket).
                    withDelimiter(DELIMITER);
        }
        ObjectListing objectListing = null;
        do {
            // The first page comes from the request; later pages continue from the previous
            // listing.
            objectListing = objectListing == null ? client.listObjects(listObjectRequest) : client.listNextBatchOfObjects(objectListing);
            objectSummaries.addAll(objectListing.getObjectSummaries());

            if (recursive) {
                for (String commonPrefix : objectListing.getCommonPrefixes()) {
                    objectSummaries.addAll(listFilesByPrefix(bucket, commonPrefix, true));
                }
            }

        } while (objectListing.isTruncated());

        return objectSummaries;
    }

    /**
     * Get files from the bucket by prefix
     *
     * @param bucket Bucket name
     * @param prefix Folder in a bucket
     * @param targetDir Destination directory
     * @throws InterruptedException
     */
    @Override
    public void downloadDirectory(String bucket, String prefix, File targetDir) throws InterruptedException {
        // A new TransferManager is built for each call and shut down, without the S3 client, when
        // the call ends. The call blocks until every file is transferred.
        TransferManager transferManager = TransferManagerBuilder.standard().withS3Client(client).build();
        try {
            MultipleFileDownload downloadTask = transferManager.downloadDirectory(bucket, prefix, targetDir);
            downloadTask.waitForCompletion();
        } finally {
            transferManager.shutdownNow(false);
        }
    }

    /**
     * Upload files from directory to the bucket
     *
     * @param bucket bucket name
     * @param prefix bucket prefix to store files
     * @param srcDir directory to upload files from
     * @param includeSubDirectories should subdirs be included
     * @throws InterruptedException
     */
    @Override
    public void uploadDirectory(String bucket, String prefix, File srcDir, boolean includeSubDirectories) throws InterruptedException {
        TransferManager transferManager = TransferManagerBuilder.standard().withS3Client(client).build();
        try {
            MultipleFileUpload multipleFileUpload = transferManager.uploadDirectory(bucket, prefix, srcDir, includeSubDirectories);
            multipleFileUpload.waitForCompletion();
        } finally {
            transferManager.shutdownNow(false);
        }
    }

    /**
     * stores a content under given name to a bucket
     *
     * @param bucket bucket name
     * @param key    key
     * @param file   file to store
     * @return result of the operation
     */
    @Override
    public PutObjectResult storeObject(String bucket, String key, File file) {
        return client.putObject(bucket, key, file);
    }

    /**
     * stores a inputStream to a bucket under given name
     *
     * @param bucket bucket name
     * @param key    destination file name
     * @return result of the operation
     */
    @Override
    public PutObjectResult storeObject(String bucket, String key, InputStream inputStream) {
        return storeObject(new PutObjectRequest(bucket, key, inputStream, new ObjectMetadata()));
    }

    /**
     * stores a inputStream to a bucket under given name
     *
     * @param bucket bucket name
     * @param key    destination file name
     * @return result of the operation
     */
    @Override
    public PutObjectResult storeObject(String bucket, String key, InputStream inputStream, ObjectMetadata metadata) {
        return storeObject(new PutObjectRequest(bucket, key, inputStream, metadata));
    }

    /**
     * store object to the bucket
     *
     * @param putObjectRequest putObject request
     */
    @Override
    public PutObjectResult storeObject(PutObjectRequest putObjectRequest) {
        // The read limit bounds how much of the stream the SDK buffers, which lets it reset and
        // retry the upload.
        putObjectRequest.getRequestClientOptions().setReadLimit(readLimitBytes);

        return client.putObject(putObjectRequest);
    }

    /**
     * store object to the bucket
     *
     * @param putObjectRequest putObject request
     * @return flag indicate success of asynchronous operations
     */
    @Override
    public CompletableFuture<Boolean> asyncStoreObject(PutObjectRequest putObjectRequest) {
        return asyncStoreObject(putObjectRequest, null);
    }

    /**
     * store object to the bucket. It is possible to set progress listener
     *
     * @param putObjectRequest putObject request
     * @param progressListener progress listener
     * @return flag indicate success of asynchronous operations
     */
    @Override
    public CompletableFuture<Boolean> asyncStoreObject(PutObjectRequest putObjectRequest, ProgressListener progressListener) {
        // Each call builds its own TransferManager and shuts it down when done. shutdownNow(false)
        // leaves the shared client open. Failures are logged and complete the future with false
        // rather than exceptionally.
        return CompletableFuture.supplyAsync(() -> {
            TransferManager tm = TransferManagerBuilder.standard().withS3Client(client).build();

            try {
                Upload upload = tm.upload(putObjectRequest);

                if (progressListener != null) {
                    upload.addProgressListener(progressListener);
                }

                upload.waitForCompletion();

                return true;
            } catch (Exception e) {
                logger.error("Failed to async upload file to S3", e);
            } finally {
                tm.shutdownNow(false);
            }
            return false;
        });
    }

    @Override
    public String uploadOutputDataToS3(String bucket, String key, InputStream inputStream, ObjectMetadata objectMetadata) throws S3UploadException {
        TransferManager tm = TransferManagerBuilder.standard().withS3Client(client).build();

        try {
            Upload upload = tm.upload(
                    bucket, key, inputStream, objectMetadata);

            logger.info(upload.getDescription());

            upload.waitForCompletion();
            return String.format("%s/%s/%s", s3clientContext.getEndpointURL(), bucket, key);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the failure is reported as S3UploadException.
            Thread.currentThread().interrupt();

            throw new S3UploadException();
        } catch (AmazonClientException e) {
            logger.error("Failed to upload to S3", e);
            throw new S3UploadException();
        } finally {
            // After the upload is complete, call shutdownNow to release the resources.
            tm.shutdownNow(false);
        }
    }

    @Override
    public String uploadOutputDataToS3WithBuffer(String bucket, String key, InputStream inputStream, ObjectMetadata objectMetadata) throws S3UploadException {
        TransferManager tm = TransferManagerBuilder.standard().withS3Client(client).build();

        File tmpFile = null;
        try {
            // The stream is spooled to a temporary file so the upload reads from a file stream.
            // The file is deleted in finally, and deleteOnExit acts as a backstop.
            tmpFile = stream2file(inputStream);// first write stream to temp file

            // The input stream opened on the temporary file is never closed here.
            Upload upload = tm.upload(
                    bucket, key, Files.newInputStream(tmpFile.toPath()), objectMetadata);

            logger.info(upload.getDescription());

            upload.waitForCompletion();
            return String.format("%s/%s/%s", s3clientContext.getEndpointURL(), bucket, key);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();

            throw new S3UploadException();
        } catch (IOException e) {
            logger.error("Failed to create temporary file", e);
            throw new S3UploadException();
        } catch (AmazonClientException e) {
            logger.error("Failed to upload to S3", e);
            throw new S3UploadException();
        } finally {
            // After the upload is complete, call shutdownNow to release the resources.
            if (tmpFile != null && tmpFile.exists()) {
                tmpFile.delete();
            }
            tm.shutdownNow(false);
        }
    }

    private File stream2file(InputStream in) throws IOException {
        File tempFile = File.createTempFile(UUID.randomUUID().toString(), ".tmp");
        tempFile.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(tempFile)) {
            IOUtils.copy(in, out);
        }

        return tempFile;
    }

    /**
     * A folder is stored as a zero-length object whose key ends in "/". Backslashes are turned
     * into slashes first.
     */
    @Override
    public PutObjectResult createFolder(String bucketName, String location) {
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(0);
        InputStream emptyContent = new ByteArrayInputStream(new byte[0]);

        String key = toUnixPath(location);
        if (!key.endsWith("/")) {
            key = key + "/";
        }

        PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, key, emptyContent, metadata);
        return storeObject(putObjectRequest);
    }

    @Override
    public void deleteObject(String bucket, String key) {
        client.deleteObject(bucket, key);
    }

    /**
     * Removes file
     *
     * @param bucket removal source
     * @param key    file to remove
     * @return a list of deleted objects
     */
    @Override
    public List<DeletedObject> deleteObjectByKey(String bucket, String key) {
        DeleteObjectsRequest deleteRequest = new DeleteObjectsRequest(bucket)
                .withKeys(key)
                .withQuiet(false);

        return client.deleteObjects(deleteRequest).getDeletedObjects();
    }

    /**
     * Removes files
     *
     * @param bucket              removal source
     * @param objectKeysToDelete files to remove
     * @return a list of deleted objects
     */
    @Override
    public List<DeletedObject> deleteObjects(String bucket, List<KeyVersion> objectKeysToDelete) {
        // One delete request may carry at most AWS_REQUEST_OBJECT_COUNT_LIMIT keys, so larger
        // lists go out in several requests. The deleted objects from all of them are merged into
        // one list.
        if (objectKeysToDelete.size() > AWS_REQUEST_OBJECT_COUNT_LIMIT) {
            List<List<KeyVersion>> batches = splitListByBatchSize(objectKeysToDelete, AWS_REQUEST_OBJECT_COUNT_LIMIT);

            return batches.stream()
                    .map(batch -> new DeleteObjectsRequest(bucket).withKeys(batch).withQuiet(false))
                    .map(client::deleteObjects)
                    .map(DeleteObjectsResult::getDeletedObjects)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
        }

        DeleteObjectsRequest deleteRequest = new DeleteObjectsRequest(bucket)
                .withKeys(objectKeysToDelete)
                .withQuiet(false);

        return client.deleteObjects(deleteRequest).getDeletedObjects();
    }

    @Override
    public List<DeletedObject> deleteAllObjectsWithPrefix(String bucket, String locationPrefix) {
        String key = toUnixPath(locationPrefix);

        if (bucketExist(bucket)) {
            List<KeyVersion> keys = getBucketFileNamesByPrefix(bucket, key)
                    .stream()
                    .map(KeyVersion::new)
                    .collect(Collectors.toList());

            // An empty key list is never sent, so no request is made when nothing matches.
            return keys.isEmpty() ? Collections.emptyList() : deleteObjects(bucket, keys);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Generate pre-signed url for uploading s3Object/input stream to smart storage
     *
     * @param path                    resource path
     * @param contentType             type if content in resource or null for downloading resource
     * @param presignedTimeoutSeconds
     * @return pre-signed url or empty if error occurs
     */
    @Override
    public Optional<URL> generatePreSignedURL(String bucket, String path, String contentType, int size, int presignedTimeoutSeconds) {
        try {
            path = URLDecoder.decode(path, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            logger.warn("Failed to decode key '{}'", path);
            return Optional.empty();
        }
        Date expirationDate = DateUtils.addSeconds(new Date(), presignedTimeoutSeconds);
        GeneratePresignedUrlRequest request = getGenerateURLRequest(bucket, path, expirationDate, contentType, size);
        URL presignedUrl = this.client.generatePresignedUrl(request);
        logger.debug("Presigned url '{}' valid until {}", presignedUrl, expirationDate);
        return Optional.ofNullable(presignedUrl);
    }

    @Override
    public CopyObjectResult copyObject(String srcBucket, String srcKey, String destinationBucket, String destinationKey) {
        CopyObjectRequest copyReq = new CopyObjectRequest(srcBucket, srcKey, destinationBucket, destinationKey);

        return client.copyObject(copyReq);
    }

    @Override
    public CopyObjectResult copyObject(CopyObjectRequest copyObjectRequest) {
        return client.copyObject(copyObjectRequest);
    }

    /**
     * The key is normalised to a trailing-slash folder key. Requesting at most one entry is enough
     * to prove that something exists under it.
     */
    @Override
    public boolean folderExist(String bucket, String key) {
        key = toUnixPath(key);

        if (!key.endsWith("/")) {
            key = key + "/";
        }
        ListObjectsRequest request = new ListObjectsRequest(bucket, key, null, null, 1);

        return client.listObjects(request).getObjectSummaries().size() == 1;
    }

    /**
     * Retrieves an object from smart storage that corresponds to the presigned url.
     *
     * @param url url of presigned or simple storage url
     * @return s3Object builded from url
     */
    @Override
    public S3Object getObjectByUrl(String url) {
        // The bucket path is decoded after the query string is dropped, so encoded characters in
        // the key, such as "%3F", are used literally.
        String s3BucketPath = extractBucketPathFromUrl(url);
        try {
            s3BucketPath = URLDecoder.decode(s3BucketPath, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            logger.warn("Failed to decode url '{}'", url);
            throw new UncheckedIOException(e);
        }
        final String bucketName = extractBucketNameFromBucketPath(s3BucketPath);
        final String keyName = extractKeyNameFromPath(s3BucketPath);
        return client.getObject(bucketName, keyName);
    }

    @Override
    public boolean isS3Url(String url) {
        // The port is stripped so that URLs on the endpoint host match with or without the port.
        // Null never counts as an S3 URL. A blank endpoint leaves only the "s3." host prefixes to
        // match.
        String endpointUrl = s3clientContext.getEndpointURL().replaceAll(PORT_REGEXP, "");
        return !(url == null ||
                !(url.startsWith(HTTP_S3_PREFIX) || url.startsWith(HTTPS_S3_PREFIX)
                        || (StringUtils.isNotBlank(endpointUrl) && url.startsWith(endpointUrl)))
        );
    }

    /**
     * Groups consecutive elements by index divided by size. Example: 2500 keys with size 1000 give
     * batches of 1000, 1000 and 500. groupingBy yields a HashMap, so the order of batches is not
     * guaranteed.
     */
    private <T> List<List<T>> splitListByBatchSize(List<T> list, int size) {
        AtomicInteger counter = new AtomicInteger();
        return new ArrayList<>(
                list.stream()
                        .collect(Collectors.groupingBy(it -> counter.getAndIncrement() / size))
                        .values()
        );
    }

    private List<URL> getS3KeysUrl(String bucket, Set<S3ObjectSummary> objectSummaries) {
        return objectSummaries.stream().map(o -> getObjectUrl(bucket, o.getKey())).collect(Collectors.toList());
    }

    private void readBucketFolders(String bucket, String folderName, int maxLevel,
                                   Integer currentLevel, List<String> result) {
        ListObjectsRequest listObjectRequest = new ListObjectsRequest().
                withBucketName(bucket).
                withPrefix(folderName).
                withDelimiter(DELIMITER);
        List<String> prefixes = readPrefixes(client.listObjects(listObjectRequest));
        // A non-positive maxLevel, the target depth, or a folder with no subfolders ends the
        // descent. Whatever prefixes this level has are then added.
        if (maxLevel <= 0 || currentLevel >= maxLevel || CollectionUtils.isNullOrEmpty(prefixes)) {
            result.addAll(prefixes);
        } else {
            // The level is shared by every sibling in the loop below, because it is incremented
            // once before the loop.
            currentLevel++;
            for (String prefix : prefixes) {
                result.add(prefix);
                readBucketFolders(bucket, prefix, maxLevel, currentLevel, result);
            }

        }
    }

    /**
     * Keeps following truncated listings so that folders past the first page are not lost. The
     * first page's list is extended in place.
     */
    private List<String> readPrefixes(ObjectListing objListing) {
        List<String> prefixes = objListing.getCommonPrefixes();
        while (objListing.isTruncated()) {
            objListing = client.listNextBatchOfObjects(objListing);
            prefixes.addAll(objListing.getCommonPrefixes());
        }
        return prefixes;
    }

    private String toUnixPath(String path) {
        return FilenameUtils.separatorsToUnix(path);
    }

    private GeneratePresignedUrlRequest getGenerateURLRequest(String bucketName, String keyName, Date time, String contentType, int size) {
        // Generate presigned URLs for downloading/uploading s3Object until the given time.
        GeneratePresignedUrlRequest request = new GeneratePresignedUrlRequest(bucketName, keyName);
        HttpMethod method = HttpMethod.GET;
        if (StringUtils.isNotBlank(contentType)) {
            method = HttpMethod.PUT;
            // The signed Content-Length fixes the upload size to the given size.
            request.putCustomRequestHeader("Content-Length", Integer.toString(size));
        }
        request.setMethod(method);
        request.setContentType(contentType);
        request.setExpiration(time);

        return request;
    }

    private String extractBucketPathFromUrl(String url) {
        String endpoint = s3clientContext.getEndpointURL();

        // Drop the query string first, so the signature parameters of a presigned URL never end up
        // in the bucket or key.
        url = StringUtils.substringBefore(url, '?');

        if (StringUtils.isNotBlank(endpoint) && url.startsWith(endpoint)) { // if url is prefixed by endpoint
            // The endpoint is used as a regular expression here, so regex characters in it, such
            // as the dots of a host name, match loosely. Only the first match is removed.
            String replaced = url.replaceFirst(endpoint, "");

            if (replaced.startsWith("/")) {
                return replaced.replaceFirst("/", ""); // remove first '/' because it would become the bucketname
            } else {
                return replaced;
            }
        } else {
            // A URL that does not start with the endpoint falls back to the pattern built from the
            // bare endpoint host. That pattern is only compiled when its regexp is not blank.
            Matcher replaceMatcher = urlReplacePattern.matcher(url);

            return replaceMatcher.replaceFirst("");
        }
    }

    /**
     * Returns the text between an optional leading slash and the next delimiter. Example:
     * "b/dir/k" gives "b", and so does "/b/dir/k". With no slash after the bucket there is no key,
     * and the result is null.
     */
    private String extractBucketNameFromBucketPath(String bucketPath) {
        int startSubstringPoint = 0;
        if (bucketPath.startsWith("/")) startSubstringPoint = 1;

        int slashIndex = bucketPath.indexOf(DELIMITER, startSubstringPoint);
        if (slashIndex == -1) {
            // there is only bucket specified, not object
            return null;
        }

        return bucketPath.substring(startSubstringPoint, slashIndex);
    }

    /**
     * Skips past the first slash that follows the bucket name. For a leading-slash path the search
     * starts after that slash. Example: "b/dir/k" finds index 1 and gives "dir/k"; "/b/dir/k"
     * searches from 2, finds 2, and gives "dir/k".
     */
    private String extractKeyNameFromPath(String path) {
        int startSubstringShift = 1;
        if (path.startsWith("/")) startSubstringShift = 2;
        return path.substring(path.indexOf(DELIMITER, startSubstringShift) + 1);
    }

    /**
     * Builds the regexp "^http(s)://<host>(:port)?/" for the configured endpoint. The host has its
     * scheme, trailing slash and port stripped by clearEndpointUrl.
     */
    private String buildUrlReplaceRegexp() {
        return String.format(URL_CHECK_REGEXP, clearEndpointUrl(this.s3clientContext.getEndpointURL()));
    }

    private String clearEndpointUrl(String s3EndpointUrl) {
        if (StringUtils.isNotBlank(s3EndpointUrl)) {

            if (s3EndpointUrl.startsWith(HTTP_PREFIX) || s3EndpointUrl.startsWith(HTTPS_PREFIX))
                s3EndpointUrl = s3EndpointUrl.replaceFirst("http(?:s?):\\/\\/", "");

            if (s3EndpointUrl.endsWith(DELIMITER))
                s3EndpointUrl=s3EndpointUrl.substring(0,s3EndpointUrl.length()-1);

            // PORT_REGEXP is anchored at the end, so only a trailing ":digits" (with an optional
            // "/") is removed.
            s3EndpointUrl = s3EndpointUrl.replaceAll(PORT_REGEXP, "");
        }
        return s3EndpointUrl;
    }

    @Override
    public void close() throws IOException {
        client.shutdown();
    }
}
