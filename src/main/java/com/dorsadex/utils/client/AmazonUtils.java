/*
 * Builds AmazonS3 clients from an S3ContextKeyDTO. Its public and private keys become basic
 * credentials, its endpoint URL is applied, and a signer override is set. The one-argument form
 * passes S3SignerType as the signer. Every client uses path-style access.
 */
package com.dorsadex.utils.client;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates Amazon S3 clients.
 */
public class AmazonUtils {

  public static final String AMAZON_S3_URL = "https://s3.amazonaws.com";
  private static final Logger logger = LoggerFactory.getLogger(AmazonUtils.class);
  private static final String S3_SIGNER = "S3SignerType";
  public static final String NOT_DEFINED = "NOT_DEFINED";

  private AmazonUtils() {
    /**
     * Intentionally left empty
     */
  }

  public static AmazonS3 createS3Client(final S3ContextKeyDTO s3ContextKeys) {
    return createS3Client(s3ContextKeys, S3_SIGNER);
  }


  public static AmazonS3 createS3Client(
      final S3ContextKeyDTO s3ContextKeys,
      final String s3SignerType) {
    AWSCredentials credentials = new BasicAWSCredentials(
        s3ContextKeys.getPublicKey(),
        s3ContextKeys.getPrivateKey());

    return getAmazonS3(credentials, s3ContextKeys.getEndpointURL(), s3SignerType);
  }

  private static AmazonS3 getAmazonS3(
      final AWSCredentials credentials,
      final String s3EndpointUrl,
      final String s3SignerType) {
    logger.trace("Creating Amazon S3 client for endpoint URL {}", s3EndpointUrl);
    AmazonS3Client amazonS3Client = new AmazonS3Client(
        credentials,
        getClientConfiguration(s3SignerType));

    amazonS3Client.setS3ClientOptions(getS3ClientOptions());

    amazonS3Client.setEndpoint(
        StringUtils.isNotBlank(s3EndpointUrl) && !NOT_DEFINED.equals(s3EndpointUrl)
            ? s3EndpointUrl
            : AMAZON_S3_URL);

    return amazonS3Client;
  }

  private static S3ClientOptions getS3ClientOptions() {
    // Path-style addressing puts the bucket in the URL path rather than in the host name.
    return S3ClientOptions.builder().setPathStyleAccess(true).build();
  }

  private static ClientConfiguration getClientConfiguration(final String s3SignerType) {
    ClientConfiguration clientConfiguration = new ClientConfiguration();
    // Uses isEmpty, not isBlank: null or "" falls back to S3SignerType, but a whitespace-only name
    // is passed through unchanged.
    clientConfiguration.setSignerOverride(StringUtils.isEmpty(s3SignerType)
        ? S3_SIGNER
        : s3SignerType);

    return clientConfiguration;
  }
}
