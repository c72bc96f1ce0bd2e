package com.zallalix.boatwatch;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds one multipart/form-data POST. Call addFormField and addFilePart in any mix, then call
 * finish once, since the writer is closed after it.
 */
public class MultipartUtility {
  private final String        boundary;
  private static final String LINE_FEED = "\r\n";
  private HttpURLConnection   httpConn;
  private String              charset;
  private OutputStream        outputStream;
  private PrintWriter         writer;

  /**
   * This constructor initializes a new HTTP POST request with content type is
   * set to multipart/form-data
   * 
   * @throws IOException
   */
  public MultipartUtility(String requestURL, String charset) throws IOException {
    this.charset = charset;

    // creates a unique boundary based on time stamp
    boundary = "===" + System.currentTimeMillis() + "===";

    URL url = new URL(requestURL);
    httpConn = (HttpURLConnection) url.openConnection();

    httpConn.setUseCaches(false);
    httpConn.setDoOutput(true); // indicates POST method
    httpConn.setDoInput(true);
    httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    httpConn.setRequestProperty("User-Agent", "CodeJava Agent");
    httpConn.setRequestProperty("Test", "Bonjour");
    // getOutputStream connects, so every request property has to be set before this call.
    outputStream = httpConn.getOutputStream();
    // Autoflush acts only on println, so the append calls below flush explicitly.
    writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
  }

  /**
   * Adds a form field to the request
   * 
   * @param name
   *          field name
   * @param value
   *          field value
   */
  public void addFormField(String name, String value) {
    // Each part is a boundary line, its headers, a blank line, the value and a closing CRLF.
    writer.append("--" + boundary).append(LINE_FEED);
    writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
    writer.append("Content-Type: text/plain; charset=" + charset).append(LINE_FEED);
    writer.append(LINE_FEED);
    writer.append(value).append(LINE_FEED);
    writer.flush();
  }

  /**
   * Adds a upload file section to the request
   * 
   * @param fieldName
   *          name attribute in <input type="file" name="..." />
   * @param uploadFile
   *          a File to be uploaded
   * @throws IOException
   */
  public void addFilePart(String fieldName, File uploadFile) throws IOException {
    String fileName = uploadFile.getName();
    writer.append("--" + boundary).append(LINE_FEED);
    writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"").append(LINE_FEED);
    String contentType = URLConnection.guessContentTypeFromName(fileName);
    writer.append("Content-Type: " + (contentType != null ? contentType : "application/octet-stream")).append(LINE_FEED);
    writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
    writer.append(LINE_FEED);
    // The part headers must reach outputStream before the raw file bytes, since both write to the
    // same stream.
    writer.flush();

    // A missing or unreadable file is only logged here. The FileInputStream below then throws,
    // after this part's headers have already been sent.
    if (!uploadFile.exists())
      Log.d("MultipartUtility", String.format("Failed to find upload file at %s", uploadFile.getAbsolutePath()));
    else {
      Log.d("MultipartUtility", String.format("found upload file at %s with length of %d", uploadFile.getAbsolutePath(), uploadFile.length()));
      if (!uploadFile.canRead())
        Log.d("MultipartUtility", String.format("upload file at %s cannot be read", uploadFile.getAbsolutePath()));
    }
    FileInputStream inputStream = new FileInputStream(uploadFile);
    byte[] buffer = new byte[4096];
    int bytesRead = -1;
    try {
      while ((bytesRead = inputStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, bytesRead);
      }
      outputStream.flush();
    } finally {
      inputStream.close();
    }

    // This CRLF ends the file content before the next boundary line.
    writer.append(LINE_FEED);
    writer.flush();
  }

  /**
   * Completes the request and receives response from the server.
   * 
   * @return a list of Strings as response in case the server returned status
   *         OK, otherwise an exception is thrown.
   * @throws IOException
   */
  public List finish() throws IOException {
    List response = new ArrayList();
    writer.append(LINE_FEED).flush();
    // The closing boundary carries a trailing "--". Closing the writer ends the request body
    // before the response is read.
    writer.append("--" + boundary + "--").append(LINE_FEED);
    writer.close();

    // checks server's status code first
    int status = httpConn.getResponseCode();
    // Only 200 counts as success, and any other code, 201 included, throws. Response lines are
    // returned without their line endings.
    if (status == HttpURLConnection.HTTP_OK) {
      BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
      String line = null;
      try {
        while ((line = reader.readLine()) != null) {
          response.add(line);
        }
      } finally {
        reader.close();
        httpConn.disconnect();
      }
    } else {
      httpConn.disconnect();
      throw new IOException("Server returned non-OK status: " + status);
    }

    return response;
  }
}
