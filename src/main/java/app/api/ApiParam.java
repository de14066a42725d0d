package app.api;

/**
 * One name=value pair of a server request's query string.
 */
public interface ApiParam {
    String getName();

    String getValue();
}
