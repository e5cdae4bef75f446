/*
 * Fetches the current member for a fixed product key from the HTTP Member API. meAsync turns the
 * Retrofit response into the Member body, or into an ApiServiceException built by the injected
 * parser. me blocks on that future and unwraps any failure from it.
 */
package io.toro.marketplace.core.member;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import io.toro.marketplace.core.ApiServiceException;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

/**
 * Member API implementation backed by the HTTP Member API
 */
public class DefaultMemberApi implements MemberApi {

    private static final Logger logger = LoggerFactory.getLogger(MemberApi.class);

    private final HttpMemberApi api;
    private final String productKey;

    /**
     * Receives the response, which is null when the call itself failed, and the throwable, which
     * is null when the server answered with a non-2xx status.
     */
    private final BiFunction<Response, Throwable, ApiServiceException> exceptionParser;

    public DefaultMemberApi(HttpMemberApi api,
                            String productKey,
                            BiFunction<Response, Throwable, ApiServiceException> exceptionParser) {
        this.api = Preconditions.checkNotNull(api, "null api");
        this.productKey = Preconditions.checkNotNull(productKey, "null product key");
        this.exceptionParser = Preconditions.checkNotNull(exceptionParser, "null exception parser");
    }

    @Override
    public Member me() {
        try{
            return meAsync().get();
        }catch (InterruptedException e){
            // Restores the interrupt flag so code further up the stack still sees the
            // interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Request was interrupted", e);
        }catch (ExecutionException ex){
            // CompletableFuture.get exposes the exception thrown inside handle as the cause. If
            // that cause is an ApiServiceException, an unchecked exception or an Error, it is
            // rethrown unchanged; only checked causes reach the wrapper below.
            Throwables.propagateIfPossible(ex.getCause(), ApiServiceException.class);
            throw new RuntimeException("Encountered an exception while fetching current user details", Throwables.getRootCause(ex));
        }
    }

    public CompletableFuture<Member> meAsync(){
        return api.me(productKey).handle((response, ex) -> {
            // A null response or a non-successful status goes to the parser. The exception thrown
            // there completes the future exceptionally instead of producing a value.
            if (response != null && response.isSuccessful()) {
                return response.body();
            }
            throw exceptionParser.apply(response, ex);
        });
    }
}
