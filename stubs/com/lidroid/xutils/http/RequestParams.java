/*
 * Stand-in for the xUtils 2 HTTP client (com.lidroid.xutils): the body parameters of a POST.
 * Text parameters are form-urlencoded in the given charset; once a file is added the body is
 * sent as multipart/form-data instead (see HttpUtils).
 */
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {

    /** One body parameter: a text value, or a file when file is not null. */
    public static final class BodyParam {
        public final String name;
        public final String value;
        public final File file;

        BodyParam(String name, String value, File file) {
            this.name = name;
            this.value = value;
            this.file = file;
        }
    }

    private final String charset;
    private final List<BodyParam> bodyParams = new ArrayList<BodyParam>();
    private boolean hasFile;

    public RequestParams(String charset) {
        this.charset = charset;
    }

    public void addBodyParameter(String name, String value) {
        bodyParams.add(new BodyParam(name, value, null));
    }

    public void addBodyParameter(String name, File file) {
        // A null file is left out rather than failing the request.
        if (file != null) {
            bodyParams.add(new BodyParam(name, null, file));
            hasFile = true;
        }
    }

    public String getCharset() {
        return charset;
    }

    public List<BodyParam> getBodyParams() {
        return bodyParams;
    }

    public boolean hasFile() {
        return hasFile;
    }
}
