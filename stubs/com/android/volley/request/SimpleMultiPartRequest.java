// Stand-in for VolleyPlus: a multipart/form-data POST of files and string params, reply as a String.
package com.android.volley.request;

import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class SimpleMultiPartRequest extends StringRequest {
    private final String boundary = "volley-" + UUID.randomUUID();
    private final Map<String, String> files = new LinkedHashMap<>();
    private final Map<String, String> stringParams = new LinkedHashMap<>();

    public SimpleMultiPartRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    public SimpleMultiPartRequest addFile(String name, String filePath) {
        files.put(name, filePath);
        return this;
    }

    public SimpleMultiPartRequest addStringParam(String name, String value) {
        stringParams.put(name, value);
        return this;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws IOException {
        String encoding = getParamsEncoding();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> p : stringParams.entrySet()) {
            out.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + p.getKey() + "\"\r\n"
                    + "Content-Type: text/plain; charset=" + encoding + "\r\n\r\n").getBytes(encoding));
            out.write(p.getValue().getBytes(encoding));
            out.write("\r\n".getBytes(encoding));
        }
        for (Map.Entry<String, String> f : files.entrySet()) {
            File file = new File(f.getValue());
            out.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + f.getKey() + "\"; filename=\"" + file.getName() + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n"
                    + "Content-Transfer-Encoding: binary\r\n\r\n").getBytes(encoding));
            out.write(Files.readAllBytes(file.toPath()));
            out.write("\r\n".getBytes(encoding));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(encoding));
        return out.toByteArray();
    }
}
