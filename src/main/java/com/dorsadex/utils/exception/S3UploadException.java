package com.dorsadex.utils.exception;

/**
 * Exception for upload to S3 bucket failures
 */
public class S3UploadException extends Exception {

  /**
   * Fixed serial version so serialized instances stay compatible.
   */
  private static final long serialVersionUID = 4680183807844088003L;

}
