package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * Answer of the member config call.
 */
public class MemberConfigResult extends BaseVO {

    private static final long serialVersionUID = 1L;

    /**
     * Field and type share one name, and getMemberConfig returns the field. Null when absent.
     */
    private MemberConfig MemberConfig;

    public MemberConfig getMemberConfig() {
        return MemberConfig;
    }
}
