/*
 * Holds a response code and description from a parsed server reply. A new instance has both null,
 * which callers treat as a missing code, and the given Session is only stored.
 */
package com.lanvilio.chinapay.other;

public class ResultHolder{
    private String code;
    private String desc;
    
    final Session outer;

    public ResultHolder(Session outer){
        this.outer = outer;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
