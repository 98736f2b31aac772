// Stand-in for xUtils 2's multipart ContentBody: what MultipartEntity needs from a part.
package com.lidroid.xutils.http.client.multipart.content;

import java.io.IOException;
import java.io.OutputStream;

public interface ContentBody {

    String getFilename();

    String getContentType();

    long getContentLength();

    void writeTo(OutputStream out) throws IOException;
}
