// Stand-in for xUtils 2's MultipartEntity: a multipart/form-data body as an httpcore HttpEntity.
package com.lidroid.xutils.http.client.multipart;

import com.lidroid.xutils.http.client.multipart.content.ContentBody;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * Builds a multipart/form-data body with a random boundary: each part is written as a header
 * naming it (and its filename, if any), its bytes and a CRLF, then a closing boundary; the length
 * sums the same pieces.
 */
public class MultipartEntity extends AbstractHttpEntity {

    private static final byte[] CRLF = {'\r', '\n'};

    private final String boundary = UUID.randomUUID().toString().replace("-", "");
    private final List<String> names = new ArrayList<>();
    private final List<ContentBody> bodies = new ArrayList<>();

    public MultipartEntity() {
        setContentType("multipart/form-data; boundary=" + boundary);
    }

    public void addPart(String name, ContentBody body) {
        names.add(name);
        bodies.add(body);
    }

    private byte[] partHeader(int i) {
        ContentBody body = bodies.get(i);
        StringBuilder sb = new StringBuilder();
        sb.append("--").append(boundary).append("\r\n");
        sb.append("Content-Disposition: form-data; name=\"").append(names.get(i)).append('"');
        if (body.getFilename() != null) {
            sb.append("; filename=\"").append(body.getFilename()).append('"');
        }
        sb.append("\r\nContent-Type: ").append(body.getContentType()).append("\r\n\r\n");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] closing() {
        return ("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public long getContentLength() {
        long length = closing().length;
        for (int i = 0; i < bodies.size(); i++) {
            length += partHeader(i).length + bodies.get(i).getContentLength() + CRLF.length;
        }
        return length;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        for (int i = 0; i < bodies.size(); i++) {
            out.write(partHeader(i));
            bodies.get(i).writeTo(out);
            out.write(CRLF);
        }
        out.write(closing());
        out.flush();
    }

    @Override
    public InputStream getContent() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        writeTo(buffer);
        return new ByteArrayInputStream(buffer.toByteArray());
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
