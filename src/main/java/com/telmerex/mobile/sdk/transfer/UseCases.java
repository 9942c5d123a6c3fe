package com.telmerex.mobile.sdk.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * The use cases a registration asks the backend for, by name.
 */
public class UseCases {

    private final List<String> names = new ArrayList<>();

    /**
     * Names keep their order and duplicates. A null array throws NullPointerException.
     */
    public UseCases(String... names) {
        for (String name : names) {
            this.names.add(name);
        }
    }

    public List<String> getNames() {
        return names;
    }
}
