/*
 * Talks to the marketplace through HttpMarketApi on behalf of one product, covering listing,
 * searching, uploading, downloading and subscribing to market items. The all, installed and
 * outstanding listings are each fetched whole, using the product key and an OAuth access token.
 * They are held in a one-minute cache keyed by fetch type and sliced into pages in memory. Uploads
 * fill in a generated id when the item lacks one, run the preUploadItem check, then send the
 * item's JSON with either text or zip content. Downloads can fetch dependencies first, then pass
 * the response body, unzipped when gzip, to the processor registered for the item's type, which
 * runs on a cached thread pool. Search, upload, subscribe and listing calls turn an unsuccessful
 * response or error into an exception through the injected parser, and their blocking forms log
 * failures and return empty or false results.
 */
package io.toro.marketplace.core.market;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.toro.licensing.encryption.Encryptor;

import io.toro.common.data.DefaultPage;
import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.marketplace.core.ApiServiceException;
import io.toro.marketplace.core.auth.OAuthToken;
import io.toro.marketplace.core.product.Product;
import io.toro.marketplace.core.response.PaginatedToPage;
import io.toro.shaded.util.ComparableVersion;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

public class DefaultMarketApi implements MarketApi {

    /**
     * Key looked up in the download properties; only a value whose string form equals "true",
     * ignoring case, makes downloadItem fetch the item's dependencies first.
     */
    private static final String KEY_INSTALL_DEPENDENCIES = "installDependencies";

    private static final Logger logger = LoggerFactory.getLogger(MarketApi.class);
    /**
     * Shared by all instances: files given to file-based download processors are written beneath
     * this one directory, created once when the class loads; if creating it fails, the class
     * cannot initialise at all.
     */
    private static final Path tmpDir;
    static {
        try {
            tmpDir = Files.createTempDirectory("marketplace-downloads");
        } catch (IOException ex) {
            throw new UnsupportedOperationException("Unable to create temporary directory for downloads", ex);
        }
    }

    /**
     * One formatter per thread because SimpleDateFormat holds mutable state; its output for the
     * current date is what gets encrypted into the hash token.
     */
    private static final ThreadLocal<DateFormat> HASH_TOKEN_DATEFORMAT =
        ThreadLocal.withInitial(() -> new SimpleDateFormat("dd/mm/yyyy"));


    /**
     * Joins the prefix, type and name parts of a generated id, and is also trimmed off the end of
     * the prefix before joining.
     */
    private static final String SEPARATOR_MARKETID = ".";

    /**
     * Cached thread pool on which every download processor finally runs, through the InputStream
     * form of processDownloadedItem.
     */
    private final Executor executor;
    private final HttpMarketApi api;
    /**
     * One list per FetchType, so the size limit of three holds every fetch type at once; an entry
     * is reloaded through doGetMarketItems once it is a minute old.
     */
    private final LoadingCache<FetchType, List<MarketItem>> marketItems;

    private final Product product;
    private final Supplier<OAuthToken> authToken;
    private final Supplier<String> hashToken;
    private final ObjectMapper objectMapper;
    private final PaginatedToPage<MarketItem> paginatedMarketItemFn;
    /**
     * Turns a missing or unsuccessful response into the exception to throw; either argument may be
     * null, since it also receives the error from a failed call.
     */
    private final BiFunction<Response, Throwable, ApiServiceException> exceptionParser;
    /**
     * Never null after construction; an empty prefix makes generated ids start with the type name.
     */
    private final String marketplacePrefix;

    /**
     * Chooses how a downloaded body becomes a result, keyed by item type; downloadItem refuses any
     * item whose type has no entry here.
     */
    private final EnumMap<MarketItem.Type, MarketItemDownloadFunction> downloadProcessors;

    /**
     * Every argument except the prefix must be non-null; a null prefix becomes "".
     */
    public DefaultMarketApi(HttpMarketApi api, Product product, String marketplacePrefix, EnumMap<MarketItem.Type,
        MarketItemDownloadFunction> downloadProcessors, Supplier<OAuthToken> tokenSupplier,
        ObjectMapper objectMapper, BiFunction<Response, Throwable, ApiServiceException> exceptionParser) {

        this.api = Preconditions.checkNotNull(api, "null api");
        this.product = Preconditions.checkNotNull(product, "null product key");
        this.marketplacePrefix = Strings.nullToEmpty(marketplacePrefix);
        this.downloadProcessors = Preconditions.checkNotNull(downloadProcessors, "null download processors");
        this.authToken = Preconditions.checkNotNull(tokenSupplier, "null auth token");
        this.objectMapper = Preconditions.checkNotNull(objectMapper, "null object mapper");

        // An entry loads on the first getUnchecked for its key and again after expiry; when a
        // fetch fails, doGetMarketItems returns an empty list, and that list is cached like any
        // other result.
        marketItems = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .maximumSize(3)
            .build(new CacheLoader<FetchType, List<MarketItem>>() {
                @Override
                public List<MarketItem> load(FetchType key) throws Exception {
                    return doGetMarketItems(key);
                }
            });
        // Recomputed on every get() from the current date, formatted by the calling thread's
        // HASH_TOKEN_DATEFORMAT.
        hashToken = () -> Encryptor.encrypt(HASH_TOKEN_DATEFORMAT.get().format(new Date()));
        paginatedMarketItemFn = new PaginatedToPage<>();

        this.exceptionParser = Preconditions.checkNotNull(exceptionParser, "null exception parser");
        this.executor = Executors.newCachedThreadPool();


    }

    /**
     * Only the first page of search results, DEFAULT_PAGE_SIZE entries long, is examined; an exact
     * match beyond it is not found.
     */
    @Override
    public Optional<MarketItem> getItem(String id, String version) {
        if (Strings.isNullOrEmpty(id)) {
            return Optional.empty();
        }
        // A search on the id also finds items whose ids merely contain it, so only the result whose
        // id equals the one asked for is returned. None gives Optional.empty().
        Page<MarketItem> results = searchItems(id, Pageable.create(0, DEFAULT_PAGE_SIZE));
        return results.getContent().stream().filter(item -> id.equals(item.id())).findFirst();
    }

    @Override
    public Page<MarketItem> getItems(Pageable pageable) {
        Preconditions.checkArgument(pageable != null, "pageable can't be null");
        // Served from the cache, so the list can be up to a minute old; the installed and
        // outstanding listings follow the same pattern with their own FetchType.
        List<MarketItem> items = marketItems.getUnchecked(FetchType.ALL);
        return sliceItems(items, pageable);
    }

    @Override
    public Page<MarketItem> getInstalledItems(Pageable pageable) {
        Preconditions.checkArgument(pageable != null, "pageable can't be null");
        List<MarketItem> items = marketItems.getUnchecked(FetchType.INSTALLED);
        return sliceItems(items, pageable);
    }

    @Override
    public Page<MarketItem> getOutstandingItems(Pageable pageable) {
        Preconditions.checkArgument(pageable != null, "pageable can't be null");
        List<MarketItem> items = marketItems.getUnchecked(FetchType.OUTSTANDING);
        return sliceItems(items, pageable);
    }

    /**
     * Example: 25 items with offset 20 and page size 10 give 5 items and a total of 25; an offset
     * past the end gives empty content but still a total of 25.
     */
    private Page<MarketItem> sliceItems(List<MarketItem> items, Pageable requested) {
        // The page returned reports the requested pageable and the full list size as its total.
        List<MarketItem> sliced = items.stream()
            .skip(requested.getOffset())
            .limit(requested.getPageSize())
            .collect(Collectors.toList());
        return new DefaultPage<>(sliced, requested, items.size());
    }

    /**
     * Run by both upload paths after the id is filled in; each failed check throws
     * IllegalArgumentException before any request is built, so subclasses can override it to add
     * rules that block an upload.
     */
    protected void preUploadItem(MarketItem item) {
        Preconditions.checkArgument(item != null, "Null market item");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(item.id()), "Null id");
        Preconditions.checkArgument( !Strings.isNullOrEmpty(item.name()), "Null name");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(item.version()), "Null version");
        Preconditions.checkArgument(item.type() != null && item.type() != MarketItem.Type.UNRECOGNIZED,
            "Unknown type '%s'", item.type());
    }

    /**
     * When getItem(id) finds nothing, the upload is allowed. Example with remote 1.2: local 1.1 is
     * refused with a warning, and local 1.3 is allowed. Equal versions pass only when the local
     * one ends in -SNAPSHOT, compared upper-cased, so 1.2-SNAPSHOT over 1.2-SNAPSHOT is allowed
     * and 1.2 over 1.2 is not.
     */
    @Override
    public boolean canUpload(String id, String version) {

        Optional<MarketItem> item = getItem(id);
        if (!item.isPresent()) {
            return true;
        }
        ComparableVersion remoteVersion = new ComparableVersion(item.get().version());
        ComparableVersion localVersion = new ComparableVersion(version);
        int cmp = localVersion.compareTo(remoteVersion);

        if (cmp < 0) {
            logger.warn("New version ({}) must be higher than the remote ({})", localVersion, remoteVersion);
            return false;
        }
        if (cmp == 0) {
            return localVersion.toString().toUpperCase().endsWith("-SNAPSHOT");
        }
        return true;

    }

    /**
     * Builds the same id that an upload of a nameless-id item would generate, so the check matches
     * the item uploadItem would create.
     */
    @Override
    public boolean canUpload(MarketItem.Type type, String name, String version) {
        Preconditions.checkArgument(type != null, "Type can't be null");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "Name can't be null");
        String id = generateMarketplaceId(type, name);
        return canUpload(id, version);
    }

    /**
     * The file stream is closed as soon as the call returns; this works because the stream
     * overload reads every byte before returning its future. Open or read failures become
     * ApiServiceException, and the file's name must end in ".zip".
     */
    @Override
    public CompletableFuture<Void> uploadItem(MarketItem item, File file) {

        Preconditions.checkArgument(file != null && file.exists(), "File to upload must exist");

        try (InputStream inputStream = new FileInputStream(file)) {
            return uploadItem(item, inputStream, file.getName());
        } catch (IOException e) {
            throw new ApiServiceException("Unable to upload file " + file, e);
        }

    }

    @Override
    public CompletableFuture<Void> uploadItem(MarketItem item, String content) {

        // Null or empty content is refused before any id is generated.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(content), "Content can't be empty");

        String id = item.id();
        if (Strings.isNullOrEmpty(id)) {
            id = generateMarketplaceId(item);
            logger.debug("Generated marketplace id {} for item {} ({})", id, item.name(), item.version());
        }

        // Rebuilds the item so both the JSON and the request carry the id, whether it was given or
        // generated.
        item = item.toBuilder().id(id).build();

        // Hook for subclasses. Throws exception to prevent upload
        preUploadItem(item);

        String marketItemJson;
        try {
            marketItemJson = objectMapper.writeValueAsString(item);
        } catch (JsonProcessingException ex) {
            throw new UnsupportedOperationException("Upload aborted, unable to transform market item into json", ex);
        }

        // A successful response completes the future with null; anything else, including a failed
        // call, completes it exceptionally with the parser's exception wrapped in
        // CompletionException.
        return api.uploadTextItem(product.key(),
            authToken.get().accessToken(),
            item.id(),
            item.version(),
            content,
            marketItemJson).handle((response, error) -> {
            if (response != null && response.isSuccessful()) {
                return null;
            }
            throw exceptionParser.apply(response, error);
        });
    }

    @Override
    public CompletableFuture<Void> uploadItem(MarketItem item, InputStream source, String fileName) {

        Preconditions.checkArgument(source != null, "Source does not exist");
        Preconditions.checkArgument(fileName != null, "filename must not be null");

        // The comparison is exact: "pkg.zip" passes, while "pkg.ZIP" or "pkg" fail with
        // IllegalArgumentException.
        final String ext = com.google.common.io.Files.getFileExtension(fileName);
        Preconditions.checkArgument(ext.equals("zip"), "Expecting a zip file");
        String id = item.id();
        if (Strings.isNullOrEmpty(id)) {
            id = generateMarketplaceId(item);
            logger.debug("Generated marketplace id {} for item {} ({})", id, item.name(), item.version());
        }

        // The file name travels in the item JSON as well as in the multipart file part.
        final MarketItem marketItem = item.toBuilder().id(id).filename(fileName).build();

        // Hook for subclasses. Throws exception to prevent upload
        preUploadItem(marketItem);

        // The whole source is read into memory here, synchronously, so the caller may close the
        // stream once this method returns.
        BufferedSource buffer = Okio.buffer(Okio.source(source));

        RequestBody fileRequestBody = null;
        try {
            fileRequestBody = RequestBody.create(
                MediaType.parse("application/octet-stream"),
                buffer.readByteString());
        } catch (IOException e) {
            throw new ApiServiceException("Unable to read content from input stream", e);
        }

        MultipartBody.Part filePart = MultipartBody.Part
            .createFormData("file", fileName, fileRequestBody);

        // JSON
        RequestBody marketItemBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("application/json");
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                objectMapper.writeValue(sink.outputStream(), marketItem);

            }
        };
        // A null file name makes this a plain form field named "json" rather than a file part.
        MultipartBody.Part jsonPart = MultipartBody.Part
            .createFormData("json", null, marketItemBody);

        // Success and failure are handled exactly as in the text upload.
        return api.uploadFileItem(product.key(),
            authToken.get().accessToken(),
            marketItem.id(),
            marketItem.version(),
            filePart,
            jsonPart).handle((response, ex) -> {
            if (response != null && response.isSuccessful()) {
                return null;
            }
            throw exceptionParser.apply(response, ex);
        });

    }

    /**
     * Dependencies, when requested, are fully downloaded on the calling thread before the item's
     * own request is sent; the item's result then comes from its type's processor.
     */
    @Override
    public <T> CompletableFuture<T> downloadItem(MarketItem item, Map<String, Object> properties) {

        Preconditions.checkArgument(item != null, "null item");
        Preconditions.checkArgument( downloadProcessors.containsKey(item.type()),
            "No processor registered for type '%s'", item.type());

        final Collection<MarketItem> dependencies = item.dependencies();
        if (!dependencies.isEmpty()) {
            // Example: Boolean.TRUE or "TRUE" both give "true", while a missing key gives "null"
            // and skips dependencies. The properties map must be non-null whenever the item has
            // dependencies.
            boolean shouldInstallDeps = "true".equalsIgnoreCase(properties.get(KEY_INSTALL_DEPENDENCIES) + "");
            if (shouldInstallDeps) {
                logger.debug("Option '{}' is set to true, starting to download dependencies", KEY_INSTALL_DEPENDENCIES);
                int i = 0;
                // Each dependency goes through this same method, so its own dependencies are
                // fetched recursively with the same properties. join blocks until all finish, and
                // if any fails it throws CompletionException, so the item itself is never
                // requested.
                final CompletableFuture[] futures = new CompletableFuture[dependencies.size()];
                for (MarketItem dependency : dependencies) {
                    logger.debug("Downloading dependency '{}' of  {}", dependency.id(), item.id());
                    futures[i++] = downloadItem(dependency, properties);
                }
                // Wait until all dependencies have downloaded.
                CompletableFuture.allOf(futures).join();
            }
        }

        // Looked up before the request is sent, so the processor chosen matches the type that was
        // checked above.
        final MarketItemDownloadFunction function = downloadProcessors.get(item.type());
        return api.downloadItem(item.id(), item.version()).thenApply(response -> {
            // The message carries the error body, or the status code again if the body can't be
            // read; throwing inside thenApply fails the future with the exception wrapped in
            // CompletionException.
            if (!response.isSuccessful()) {
                String errBody;
                try {
                    errBody = response.errorBody().string();
                } catch (IOException e) {
                    errBody = response.code() + "";
                }
                String errMessage = String.format("Unable to download item (%s %s) from marketplace. " +
                    "Server responded (%d): %s",
                    item.id(), item.version(), response.code(), errBody);
                throw new ApiServiceException(errMessage);
            }
            return response;
        }).thenCompose(response -> {
            // Any exception in this block, including an unknown processor kind or a failure
            // reading the gzip header, is rethrown as ApiServiceException and fails the returned
            // future.
            try {
                InputStream is = response.body().byteStream();
                String contentType = response.headers().get("Content-Type");
                // Matches types such as "application/gzip" or "application/x-gzip"; any other type
                // is passed through unchanged.
                if (contentType != null && contentType.endsWith("gzip")) {
                    is = new GZIPInputStream(is);
                }

                // Each processor kind goes to its own overload, and the file and String overloads
                // adapt their processor to the InputStream form.
                if (function instanceof InputStreamMarketItemDownloadFunction) {
                    InputStreamMarketItemDownloadFunction processor =
                        (InputStreamMarketItemDownloadFunction)function;
                    return processDownloadedItem(item, is, processor, properties);
                } else if (function instanceof FileMarketItemDownloadFunction) {
                    FileMarketItemDownloadFunction processor =
                        (FileMarketItemDownloadFunction)function;
                    return processDownloadedItem(item, is, processor, properties);
                } else if (function instanceof StringMarketItemDownloadFunction) {
                    StringMarketItemDownloadFunction processor =
                        (StringMarketItemDownloadFunction)function;
                    return processDownloadedItem(item, is, processor, properties);
                } else {
                    String message = String.format("Expecting market item download function for type " +
                        "[InputStream, File, String] but found [%s]", function);
                    throw new UnsupportedOperationException(message);
                }
            } catch (Exception e) {
                throw new ApiServiceException("An exception occurred while processing downloaded item", e);
            }
        });
    }

    /**
     * Writes the stream to tmpDir/filename and hands the File to the processor. The adapter runs
     * both apply and accept itself, and its own accept is a no-op, so the accept call made by the
     * InputStream overload does not run the processor's accept twice.
     */
    protected <T> CompletableFuture<T> processDownloadedItem(MarketItem item, InputStream is,
                                                             FileMarketItemDownloadFunction<T> function,
                                                             Map<String, Object> properties) {
        InputStreamMarketItemDownloadFunction<T> transformer = new InputStreamMarketItemDownloadFunction<T>() {
            @Override
            public T apply(InputStream inputStream) {
                // A filename that normalizes to a path outside tmpDir, such as "../x.zip", or to
                // tmpDir itself, such as "" or ".", is rejected with IOException.
                final Path base = tmpDir.toAbsolutePath().normalize();
                final File output = base.resolve(item.filename()).normalize().toFile();
                try {
                    if (!output.toPath().startsWith(base) || output.toPath().equals(base)) {
                        throw new IOException("Invalid file name '" + item.filename() + "'");
                    }
                    // Creates any folders named in the filename, so "a/b.zip" creates tmpDir/a
                    // first.
                    Files.createDirectories(output.toPath().getParent());

                    // An existing file at the same path is overwritten.
                    try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(output))) {
                        ByteStreams.copy(is, outputStream);
                    }
                    final T result = function.apply(output);
                    function.accept(result, properties);
                    return result;
                } catch (IOException ex) {
                    // Unchecked wrapping lets the IOException leave the supplier on the executor,
                    // failing the returned future.
                    throw new CompletionException("Failed to transform downloaded market item", ex);
                }
            }

            @Override
            public void accept(T t, Map<String, Object> stringObjectMap) {
                // NOOP
            }
        };

        return processDownloadedItem(item, is, transformer, properties);

    }

    /**
     * Runs apply and then accept on the executor, so the future completes off the caller's thread;
     * a RuntimeException in either step fails it.
     */
    protected <T> CompletableFuture<T> processDownloadedItem(MarketItem item, InputStream is,
                                                             InputStreamMarketItemDownloadFunction<T> function,
                                                             Map<String, Object> properties) {
        return CompletableFuture.supplyAsync(() -> {
            T result = function.apply(is);
            function.accept(result, properties);
            return result;
        }, executor);
    }

    /**
     * Reads the whole stream into one String using the platform default charset, then runs apply
     * and accept inside the adapter, as the file variant does.
     */
    protected <T> CompletableFuture<T> processDownloadedItem(MarketItem item, InputStream is,
                                                             StringMarketItemDownloadFunction<T> function,
                                                             Map<String, Object> properties) {

        InputStreamMarketItemDownloadFunction<T> transformer = new InputStreamMarketItemDownloadFunction<T>() {
            @Override
            public T apply(InputStream inputStream) {
                try {
                    try (Reader reader = new BufferedReader(new InputStreamReader(is))) {
                        String contents = CharStreams.toString(reader);
                        T result = function.apply(contents);
                        function.accept(result, properties);
                        return result;
                    }
                } catch (IOException ex) {
                    throw new CompletionException("Failed to transform downloaded market item", ex);
                }

            }

            @Override
            public void accept(T t, Map<String, Object> stringObjectMap) {
                // NOOP
            }
        };

        return processDownloadedItem(item, is, transformer, properties);

    }

    /**
     * Blocks on the async search; an interrupt restores the thread's flag, and any failure is
     * logged at debug and returned as an empty page rather than thrown.
     */
    @Override
    public Page<MarketItem> searchItems(String q, MarketItem.Type type, Pageable pageable) {
        try {
            return searchItemsAsync(q, type,  pageable).get();
        } catch (InterruptedException | ExecutionException ex) {
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            logger.debug("Failed to fetch search results from the marketplace", ex);
            return Page.empty();
        }
    }

    @Override
    public CompletableFuture<Page<MarketItem>> searchItemsAsync(String q, MarketItem.Type type, Pageable pageable) {

        Preconditions.checkArgument(pageable != null, "null pageable");

        // A null or UNRECOGNIZED type sends an empty type key.
        String typeKey = type != null && type != MarketItem.Type.UNRECOGNIZED ? type.getKey() : "";
        // Marketplace is not zero based
        final int page = pageable.getPageNumber() + 1;
        // Example: pageable page 0 requests page 1. A successful body is then converted to a Page
        // by paginatedMarketItemFn.
        return api.searchItems(product.name(),
            q,
            typeKey,
            page,
            pageable.getPageSize()).handle((response, ex) -> {
            if (response != null && response.isSuccessful()) {
                return response.body();
            }
            throw exceptionParser.apply(response, ex);
        }).thenApply(paginatedMarketItemFn);

    }

    /**
     * Blocks like searchItems; an interrupt restores the flag, and any failure gives false after a
     * debug log.
     */
    @Override
    public boolean subscribeToItem(String marketItemId) {
        try {
            return subscribeToItemAsync(marketItemId).get();
        } catch (InterruptedException | ExecutionException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            logger.debug("Failed to subscribe to {}", marketItemId, e);
            return false;
        }
    }

    /**
     * Completes with true only on a successful response; every failure completes the future
     * exceptionally and never with false.
     */
    @Override
    public CompletableFuture<Boolean> subscribeToItemAsync(String marketItemId) {
        return api.subscribeToItem(marketItemId).handle((response, ex) -> {
            if (response != null && response.isSuccessful()) {
                return Boolean.TRUE;
            }
            throw exceptionParser.apply(response, ex);
        });
    }

    /**
     * Called only by the cache loader. ALL uses the unfiltered request, while other types send
     * their lower-cased name, such as "outstanding". It blocks until the response arrives, and a
     * failed request is logged and gives an empty list.
     */
    private List<MarketItem> doGetMarketItems(FetchType fetchType) {
        try {
            CompletableFuture<Response<MarketItemListResponse>> request;
            if (fetchType == FetchType.ALL) {
                request = api.getItems(product.key(), authToken.get().accessToken());
            } else {
                request = api.getItems(product.key(), authToken.get().accessToken(), fetchType.name().toLowerCase());
            }

            return request.handle((response, error) -> {
                if (response != null && response.isSuccessful()) {
                    return response.body();
                }
                throw exceptionParser.apply(response, error);
            }).thenApply(MarketItemListResponse::getMarketItems).get();

        } catch (InterruptedException | ExecutionException ex) {
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            logger.debug("Failed to fetch market items from the marketplace", ex);
        }
        return Collections.emptyList();
    }

    /**
     * Example: prefix "Shop..", a type named X and name "My Tool!" join to "Shop.X.My Tool!", then
     * lowercase and filter to "shop.x.mytool".
     */
    private String generateMarketplaceId(MarketItem.Type type, String name) {

        Preconditions.checkArgument(type != MarketItem.Type.UNRECOGNIZED, "Can't generate id for unrecognized type");

        // Strip all trailing separators from the marketplace prefix
        String prefix = marketplacePrefix;
        // Example: "shop.." becomes "shop". An empty prefix stays empty and is then dropped by
        // skipNulls, so the id has no leading dot.
        while (prefix.endsWith(SEPARATOR_MARKETID)) {
            prefix = prefix.substring(0, prefix.lastIndexOf(SEPARATOR_MARKETID));
        }

        // After lowercasing, every character other than letters, digits, dot, underscore and
        // hyphen is removed.
        String result = Joiner.on(SEPARATOR_MARKETID).skipNulls()
            .join(Strings.emptyToNull(prefix), type.name(), name)
            .toLowerCase()
            .replaceAll("[^a-zA-Z0-9._-]", "");

        // Example: a name of "?!" filters away entirely, leaving "shop.x.", which is rejected.
        Preconditions.checkArgument(!result.endsWith("."), "Invalid name '%s'", name);

        return result;
    }

    private String generateMarketplaceId(MarketItem item) {
        Preconditions.checkArgument(item != null, "null MarketItem");
        return generateMarketplaceId(item.type(), item.name());
    }

    /**
     * Keys of the listing cache; the names of types other than ALL are sent lower-cased as the
     * filter.
     */
    private static enum FetchType {
        ALL,
        OUTSTANDING,
        INSTALLED
    }

}
