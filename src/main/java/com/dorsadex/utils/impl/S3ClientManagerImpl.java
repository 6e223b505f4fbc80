/*
 * Builds S3Client instances from configuration in three ways: a lazily created shared default
 * client, a client from explicit credentials, and a client looked up by key alias. Every path ends
 * in createS3Client(S3ContextKeyDTO, String), which builds an S3ClientImpl with the configured
 * stream read limit.
 */
package com.dorsadex.utils.impl;

import com.dorsadex.utils.S3Client;
import com.dorsadex.utils.S3ClientConfiguration;
import com.dorsadex.utils.S3ClientManager;
import com.dorsadex.utils.client.S3ContextKeyDTO;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3ClientManagerImpl implements S3ClientManager {

    private static final Logger logger = LoggerFactory.getLogger(S3ClientManagerImpl.class);

    private final S3ClientConfiguration s3ClientConfiguration;

    /**
     * Volatile is needed for the double-checked locking below, so other threads see the client
     * only once it is fully built.
     */
    private volatile S3Client defaultClientInstance;

    public S3ClientManagerImpl(S3ClientConfiguration s3ClientConfiguration) {
        this.s3ClientConfiguration = s3ClientConfiguration;
    }

    @Override
    public S3Client getDefaultS3ClientInstance() {
        // The outer check skips locking once the client exists. The inner check stops two threads
        // that both saw null from each building a client.
        if (defaultClientInstance == null) {
            synchronized (this) {
                if (defaultClientInstance == null) {
                    logger.debug("Creating default S3Client instance");
                    S3ContextKeyDTO s3Context = new S3ContextKeyDTO(s3ClientConfiguration.getEndpointUrl(),
                            s3ClientConfiguration.getAccessKey(), s3ClientConfiguration.getSecretKey());
                    defaultClientInstance = createS3Client(s3Context, s3ClientConfiguration.getSignatureType());
                }
            }
        }

        return defaultClientInstance;
    }

    @Override
    public S3Client createS3Client(String accessKey, String secretKey, String endpoint) {
        // The DTO takes the endpoint first, unlike this method's argument order.
        S3ContextKeyDTO s3context = new S3ContextKeyDTO(endpoint, accessKey, secretKey);

        return createS3Client(s3context, s3ClientConfiguration.getSignatureType());
    }

    @Override
    public S3Client createS3Client(S3ContextKeyDTO s3ContextKeys, String signerType) {
        return new S3ClientImpl(s3ContextKeys, signerType, s3ClientConfiguration.getStreamReadLimitBytes());
    }

    @Override
    public Optional<S3Client> createS3ClientForKeyAlias(String keyAlias) {
        // An unknown alias gives an empty Optional rather than an exception.
        if (!s3ClientConfiguration.getS3KeyMap().containsKey(keyAlias)) {
            logger.warn("Could not find provided S3 key alias {}", keyAlias);
            return Optional.empty();
        }

        S3ContextKeyDTO s3ContextKeys = s3ClientConfiguration.getS3KeyMap().get(keyAlias);
        // StringUtils.isEmpty is true for both null and "", so either one falls back to the
        // configured default endpoint.
        if (StringUtils.isEmpty(s3ContextKeys.getEndpointURL())) {
            logger.warn("Context for provided S3 key alias {} does not have endpoint, using configured default", keyAlias);
            s3ContextKeys.setEndpointURL(s3ClientConfiguration.getEndpointUrl());
        }

        String s3SignerType = s3ClientConfiguration.getSignatureType();

        return Optional.of(createS3Client(s3ContextKeys, s3SignerType));
    }
}
