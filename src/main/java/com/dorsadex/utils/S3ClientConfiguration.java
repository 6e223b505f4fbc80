/*
 * Holds the settings used to build an S3 client: credentials, endpoint, signer type, a map of
 * named key contexts and a stream read limit. Values are set only through the nested Builder, and
 * build() copies the Builder's current values into a new instance. The map passed to withS3KeyMap
 * is stored by reference, so later changes to it show through getS3KeyMap.
 */
package com.dorsadex.utils;

import com.dorsadex.utils.client.S3ContextKeyDTO;

import java.util.HashMap;
import java.util.Map;

public class S3ClientConfiguration {

  /**
   * Name of a system property; when it holds an integer, it replaces the 50MB default for
   * streamReadLimitBytes.
   */
  private static final String OVERRIDE_DEFAULT_STREAM_READ_LIMIT_PROPERTY = "s3.default.stream.read.limit";
  private static final String DEFAULT_S3_SIGNER = "S3SignerType";
  /**
   * 50*1024*1024 = 52,428,800 bytes.
   */
  private static final int DEFAULT_STREAM_READ_LIMIT_BYTES = 50*1024*1024; // 50MB

  private final String accessKey;
  private final String secretKey;
  private final String endpointUrl;
  private final String signatureType;
  private final Map<String, S3ContextKeyDTO> s3KeyMap;
  private final int streamReadLimitBytes;

  /**
   * Copies each Builder field once, so later Builder calls do not change this instance; the map is
   * the only value still shared.
   */
  private S3ClientConfiguration(final Builder builder) {
    this.accessKey = builder.accessKey;
    this.secretKey = builder.secretKey;
    this.endpointUrl = builder.endpointUrl;
    this.signatureType = builder.signatureType;
    this.s3KeyMap = builder.s3KeyMap;
    this.streamReadLimitBytes = builder.streamReadLimitBytes;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getAccessKey() {
    return accessKey;
  }

  public String getSecretKey() {
    return secretKey;
  }

  public String getEndpointUrl() {
    return endpointUrl;
  }

  public String getSignatureType() {
    return signatureType;
  }

  public Map<String, S3ContextKeyDTO> getS3KeyMap() {
    return s3KeyMap;
  }

  public int getStreamReadLimitBytes() {
    return streamReadLimitBytes;
  }

  public static final class Builder {

    private String accessKey;
    private String secretKey;
    private String endpointUrl;
    /**
     * Defaults to the same signer name that AmazonUtils falls back to.
     */
    private String signatureType = DEFAULT_S3_SIGNER;
    /**
     * Read when each Builder is created, so a change to the property affects only builders created
     * afterwards; withStreamReadLimit overrides either value.
     */
    private int streamReadLimitBytes = Integer.getInteger(OVERRIDE_DEFAULT_STREAM_READ_LIMIT_PROPERTY, DEFAULT_STREAM_READ_LIMIT_BYTES);
    /**
     * Starts as an empty HashMap, so getS3KeyMap returns non-null unless withS3KeyMap is given
     * null.
     */
    private Map<String, S3ContextKeyDTO> s3KeyMap = new HashMap<>();

    private Builder() {
    }

    public Builder withAccessKey(final String accessKey) {
      this.accessKey = accessKey;
      return this;
    }

    public Builder withSecretKey(final String secretKey) {
      this.secretKey = secretKey;
      return this;
    }

    public Builder withEndpointUrl(final String endpointUrl) {
      this.endpointUrl = endpointUrl;
      return this;
    }

    public Builder withSignatureType(final String signatureType) {
      this.signatureType = signatureType;
      return this;
    }

    public Builder withS3KeyMap(final Map<String, S3ContextKeyDTO> s3KeyMap) {
      this.s3KeyMap = s3KeyMap;
      return this;
    }

    public Builder withStreamReadLimit(final int streamReadLimitBytes) {
      this.streamReadLimitBytes = streamReadLimitBytes;
      return this;
    }

    /**
     * Nothing is validated, so any credential or endpoint that was never set stays null.
     */
    public S3ClientConfiguration build() {
      return new S3ClientConfiguration(this);
    }
  }
}
