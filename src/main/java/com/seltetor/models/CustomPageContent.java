package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * Content of a custom page: HTML, or a URL when it starts with "http".
 */
public class CustomPageContent extends BaseVO {

    private static final long serialVersionUID = 1L;

    /**
     * By the rule above, any content starting with "http", "https" included, counts as a URL.
     */
    private String Content;

    public String getContent() {
        return Content;
    }
}
