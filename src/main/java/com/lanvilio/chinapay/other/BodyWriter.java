/*
 * Supplies an HTTP entity body by writing the content string to the stream the HTTP client passes
 * in, and keeps a reference to its HttpPostTask.
 */
package com.lanvilio.chinapay.other;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.ContentProducer;

class BodyWriter implements ContentProducer {
    public String charset;
    public String content;
    
    final HttpPostTask owner;

    BodyWriter(HttpPostTask owner) {
        this.owner = owner;
    }

    @Override
    public void writeTo(OutputStream output) throws IOException {    
        DataOutputStream out = new DataOutputStream(output);
        // getBytes() uses the platform default charset, and the charset field is not read here.
        out.write(content.getBytes());
        out.flush();
    }
}
