/*
 * Builds the query string for API calls from a list of params, without a leading '?'.
 */
package app.query;

import app.api.ApiParam;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class QueryEncoder {
    /**
     * Joins the params as "name=value&name=value", each name and value URL-encoded in the charset.
     */
    public static String encode(List<ApiParam> params, String charset) {
        StringBuilder query = new StringBuilder();
        try {
            for (ApiParam param : params) {
                // '&' goes only between pairs, so an empty list gives "" and one param gives
                // "name=value".
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(param.getName(), charset)).append('=')
                        .append(URLEncoder.encode(param.getValue(), charset));
            }
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name becomes an unchecked exception, so callers need no throws
            // clause.
            throw new IllegalArgumentException(e);
        }
        return query.toString();
    }
}
