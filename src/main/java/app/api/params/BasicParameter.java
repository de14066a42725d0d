/*
 * Immutable name=value pair for a query string; AppUtils.buildApiUrl adds one named "passcode"
 * when a passcode is saved.
 */
package app.api.params;

import app.api.ApiParam;

public class BasicParameter implements ApiParam {
    private final String name;
    private final String value;

    public BasicParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }
}
