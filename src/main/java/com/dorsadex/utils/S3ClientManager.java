package com.dorsadex.utils;

import com.dorsadex.utils.client.S3ContextKeyDTO;

import java.util.Optional;

/**
 * Deal with aws client S3
 */
public interface S3ClientManager {

  /**
   * Returns default instance of {@link S3Client}
   *
   * @return instance of {@link S3Client}
   */
  S3Client getDefaultS3ClientInstance();

  /**
   * Creates {@link S3Client}
   *
   * @param accessKey - key for access to Amazon S3 Storage
   * @param secretKey - secret key for access to Amazon S3 Storage
   * @param endpoint - endpoint to Amazon storage
   * @return allowed operations for Amazon S3 Storage
   */
  S3Client createS3Client(final String accessKey, final String secretKey, final String endpoint);

  /**
   * Instantiates {@link S3Client} from given parameters
   *
   * @param s3ContextKeyDto - S3 Context Key Dto
   * @param s3SignerType - s3 signer type
   * @return fully configured S3 client
   */
  S3Client createS3Client(final S3ContextKeyDTO s3ContextKeyDto, final String s3SignerType);

  /**
   * Creates client for given alias key.
   *
   * @param keyAlias - Key alias
   * @return configured instance of
   * {@link S3Client}. Instance is wrapped in {@link Optional} as the value may be absent
   */
  Optional<S3Client> createS3ClientForKeyAlias(final String keyAlias);
}
