/*
 * Offline member lookup: me() logs at debug level and always returns null, so callers must handle
 * the absence of a Member.
 */
package io.toro.marketplace.core.member;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Offline implementation of the {@link MemberApi}.
 */
public class OfflineMemberApi implements MemberApi {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public Member me() {
        logger.debug("(offline) Returning found 'Member' details from current auth obj");
        return null;
    }
}
