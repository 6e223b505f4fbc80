/*
 * Declares the operations the program runs against S3-compatible storage: bucket and object
 * existence checks, bucket creation and policies, reads as objects, streams, byte ranges or files,
 * prefix listings, synchronous and future-based uploads, copies, deletes and presigned URLs. Most
 * calls name their target by bucket and key. Overloads that take SDK request objects let the
 * caller set options the plain bucket-and-key forms do not expose. Because the interface extends
 * Closeable, an instance can be released with close() or try-with-resources.
 */
package com.dorsadex.utils;

import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.CopyObjectResult;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteObjectsResult;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.dorsadex.utils.exception.S3UploadException;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Provides connection to AWS S3.
 */
public interface S3Client extends Closeable {

  boolean bucketExist(final String bucketName);

  boolean objectExist(final String bucketName, final String key);

  Bucket createBucket(final String bucketName);

  /**
   * Returns a String, the same type addBucketPolicy takes as bucketPolicy, so the two calls can be
   * chained.
   */
  String getDefaultPolicyForBucket(final String bucketName);

  void addBucketPolicy(final String bucketName, final String bucketPolicy);

  S3Object getObject(final String bucketName, final String key);

  S3Object getObject(final GetObjectRequest getObjectRequest);

  /**
   * Unlike the other getObject overloads, this one returns only ObjectMetadata; the content goes
   * to destinationFile instead.
   */
  ObjectMetadata getObject(final GetObjectRequest getObjectRequest, final File destinationFile);

  /**
   * Returns just the content stream rather than the whole S3Object; the overload below narrows it
   * to the start..stop range.
   */
  InputStream getObjectContent(final String bucketName, final String key);

  /**
   * Gets the content of the object stored in AWS S3 under the specified bucket name and key,
   * limited to the given range.
   *
   * @return stream of object data or null
   */
  InputStream getObjectContent(
      final String bucketName,
      final String key,
      final long start,
      final long stop);

  /**
   * Gets the file length of the content file
   *
   * @param bucketName aws bucket name
   * @param path aws file path
   * @return file length
   */
  long getContentFileLength(final String bucketName, final String path);

  /**
   * Declares InterruptedException, so an implementation may block during the transfer and the
   * caller must handle interruption.
   */
  void downloadDirectory(final String bucketName, final String path, final File destinationFile)
      throws InterruptedException;

  void uploadDirectory(
      final String bucketName,
      final String keyPrefix,
      //S3 key prefix (example: MyGroupName/MyFolderName)
      final File inputDir, // source of files we want to upload
      boolean addSubdirectories)
      throws InterruptedException;

  List<URL> getObjectUrlsByPrefix(String bucketName, String path);

  URL getObjectUrl(String bucketName, String path);

  List<String> getBucketFileNamesByPrefix(final String bucketName, final String prefix);

  Map<String, String> getBucketFilesChecksumMap(final String bucketName, final String prefix);

  List<String> getBucketFolders(final String bucketName, final String prefix, final int deep);

  /**
   * Returns a Set, so the summaries come back in no guaranteed order.
   */
  Set<S3ObjectSummary> listFilesByPrefix(
      final String bucketName,
      final String prefix,
      boolean recursive);

  PutObjectResult storeObject(final String bucketName, final String path, final InputStream input);

  PutObjectResult storeObject(
      final String bucketName,
      final String path,
      final InputStream input,
      final ObjectMetadata metadata);

  PutObjectResult storeObject(final PutObjectRequest request);

  PutObjectResult storeObject(final String bucket, final String key, final File file);

  /**
   * The future carries a Boolean rather than the PutObjectResult that the synchronous storeObject
   * forms return.
   */
  CompletableFuture<Boolean> asyncStoreObject(final PutObjectRequest putObjectRequest);

  /**
   * Same as the overload above, with a ProgressListener that receives progress events for the
   * transfer.
   */
  CompletableFuture<Boolean> asyncStoreObject(
      final PutObjectRequest putObjectRequest,
      final ProgressListener listener);

  /**
   * Takes the same bucket, path, stream and metadata as storeObject, but returns a String and can
   * throw the checked S3UploadException.
   */
  @Deprecated
  String uploadOutputDataToS3(String destBucket, String s3Path, InputStream outputData,
      ObjectMetadata s3Metadata) throws S3UploadException;

  /**
   * Its signature matches the method above in everything but the name.
   */
  @Deprecated
  String uploadOutputDataToS3WithBuffer(String destBucket, String s3Path, InputStream outputData,
      ObjectMetadata s3Metadata)
      throws S3UploadException;

  /**
   * The return type is PutObjectResult, so a folder is stored as an object.
   */
  PutObjectResult createFolder(final String bucketName, final String folderName);

  void deleteObject(final String bucketName, final String key);

  List<DeleteObjectsResult.DeletedObject> deleteObjectByKey(final String bucketName, final String key);

  /**
   * Each KeyVersion names a key and can also pin a specific version for deletion.
   */
  List<DeleteObjectsResult.DeletedObject> deleteObjects(
      final String bucketName,
      final List<DeleteObjectsRequest.KeyVersion> keysToDelete);

  /**
   * Like deleteObjectByKey and deleteObjects, this returns the objects the store reports as
   * deleted, whereas deleteObject returns nothing.
   */
  List<DeleteObjectsResult.DeletedObject> deleteAllObjectsWithPrefix(final String bucketName, final String prefix);

  /**
   * A content type makes it an upload URL for size bytes; presignedTimeoutSeconds sets the expiry
   * of the URL; the result is empty when no URL could be generated.
   */
  Optional<URL> generatePreSignedURL(
      final String bucketName,
      final String key,
      final String contentType,
      final int size,
      final int presignedTimeoutSeconds);

  /**
   * Convenience form built from four names; the overload below accepts a prepared
   * CopyObjectRequest for further options.
   */
  CopyObjectResult copyObject(
      final String sourceBucketName, final String sourceKey, final String destBucketName,
      final String destKey);

  CopyObjectResult copyObject(final CopyObjectRequest copyObjectRequest);

  boolean folderExist(final String bucketName, final String folderName);

  S3Object getObjectByUrl(final String url);

  /**
   * Lets a caller test a string before passing it to getObjectByUrl, which takes a whole URL
   * string.
   */
  boolean isS3Url(String pathToUrl);
}
