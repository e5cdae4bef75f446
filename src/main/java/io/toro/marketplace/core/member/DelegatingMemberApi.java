package io.toro.marketplace.core.member;

import com.google.common.base.Preconditions;

/**
 * "Forwarding" implementation of the {@link MemberApi}.
 * This doesn't provide any special functionality, however it's a handy (non-abstract) base
 * for extending other implementations.
 */
public class DelegatingMemberApi implements MemberApi{

    protected final MemberApi delegate;

    public DelegatingMemberApi(MemberApi delegate) {
        // The delegate is required up front so that every forwarded call can rely on it.
        this.delegate = Preconditions.checkNotNull(delegate, "null delegate");
    }

    @Override
    public Member me() {
        return delegate.me();
    }
}
