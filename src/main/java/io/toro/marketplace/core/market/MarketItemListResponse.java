/*
 * Holds a decoded store listing: a status code and message that default to 200 and "OK", a hash
 * token that starts as null, and a content map whose "items" entry carries the market items.
 */
package io.toro.marketplace.core.market;

import io.toro.marketplace.core.UnsupportedApiException;

import java.util.List;
import java.util.Map;

public class MarketItemListResponse {

    private int code = 200;
    private String codeMessage = "OK";
    private String hashToken = null;
    private Map<String, List<MarketItem>> content;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getCodeMessage() {
        return codeMessage;
    }

    public void setCodeMessage(String codeMessage) {
        this.codeMessage = codeMessage;
    }

    public String getHashToken() {
        return hashToken;
    }

    public void setHashToken(String hashToken) {
        this.hashToken = hashToken;
    }

    public Map<String, List<MarketItem>> getContent() {
        return content;
    }

    /**
     * The content map must be set before this call; if it lacks the "items" key, an
     * UnsupportedApiException is thrown instead of returning null.
     */
    public List<MarketItem> getMarketItems() {
        if(!content.containsKey("items"))
            throw new UnsupportedApiException("'content' key expected to contain key 'items', since 06/09/2015.");
        return content.get("items");
    }

    public void setContent(Map<String, List<MarketItem>> content) {
        this.content = content;
    }
}
