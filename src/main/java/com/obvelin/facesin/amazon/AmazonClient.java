package com.obvelin.facesin.amazon;

import com.obvelin.facesin.exceptions.HttpClientException;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

import okio.ByteString;

/**
 * Uploads pictures to the photo bucket, where they are then public. A picture's name is the MD5
 * of its bytes, so its URL is known before (and without) the upload.
 */
public class AmazonClient {

    private static final String BUCKET_URL = "https://facesin-photos.s3.amazonaws.com/";

    private static final MediaType JPEG = MediaType.parse("image/jpeg");

    private OkHttpClient client = new OkHttpClient();

    public static String getImageUrl(File picture) throws IOException {
        return BUCKET_URL + ByteString.of(FileUtils.readFileToByteArray(picture)).md5().hex() + ".jpg";
    }

    /**
     * PUTs the file and returns its public URL.
     */
    public String uploadPicture(File picture) throws IOException {
        String url = getImageUrl(picture);
        Request request = new Request.Builder().url(url).put(RequestBody.create(JPEG, picture)).build();
        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            throw new HttpClientException(response.code(), response.message());
        }
        return url;
    }
}
