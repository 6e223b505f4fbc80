package com.dorsadex.utils.client;

/**
 * Endpoint and key pair of one S3 account; the endpoint may be left empty and filled in later.
 */
public class S3ContextKeyDTO {

  /**
   * Not final: an entry with no endpoint is given the configured one later through setEndpointURL,
   * while the key pair never changes after construction.
   */
  private String endpointURL;
  private final String publicKey;
  private final String privateKey;

  public S3ContextKeyDTO(final String endpointURL, final String publicKey, final String privateKey) {
    this.endpointURL = endpointURL;
    this.publicKey = publicKey;
    this.privateKey = privateKey;
  }

  public String getEndpointURL() {
    return endpointURL;
  }

  public void setEndpointURL(final String endpointURL) {
    this.endpointURL = endpointURL;
  }

  public String getPublicKey() {
    return publicKey;
  }

  public String getPrivateKey() {
    return privateKey;
  }
}
