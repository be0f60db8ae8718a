// Stand-in for a renamed HTTP client's multipart body: wraps okhttp3.MultipartBody
// (com.squareup.okhttp3:okhttp:4.12.0; its classes are final, so wrapped, not extended).
package http;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class UploadBody {
    public static final MediaType FORM = MultipartBody.FORM;

    final MultipartBody body;

    UploadBody(MultipartBody body) {
        this.body = body;
    }

    public static class Builder {
        private final MultipartBody.Builder builder = new MultipartBody.Builder();

        public Builder setType(MediaType type) {
            builder.setType(type);
            return this;
        }

        /** A plain form field. */
        public Builder addFormField(String name, String value) {
            builder.addFormDataPart(name, value);
            return this;
        }

        /** A file part with its file name. */
        public Builder addFilePart(String name, String fileName, RequestBody body) {
            builder.addFormDataPart(name, fileName, body);
            return this;
        }

        public UploadBody build() {
            return new UploadBody(builder.build());
        }
    }
}
