package io.toro.marketplace.core.member;

/**
 * Reads the signed-in member.
 */
public interface MemberApi {

    /**
     * Returns the signed-in member.
     */
    Member me();
}
