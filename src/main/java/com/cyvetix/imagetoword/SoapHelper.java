package com.cyvetix.imagetoword;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The app's client of the conversion web service. Uploads and status checks are SOAP 1.1 requests
 * posted to the conversion_service_url setting; a finished result is fetched with a plain GET from
 * the url that the status check gave. Every call blocks, so the services call it on their worker
 * threads.
 */
public class SoapHelper {
    private static final String NAMESPACE = "http://tempuri.org/";
    private static final String PERM_PRIVATE = "com.cyvetix.imagetoword.PRIVATE";
    private static final String ACTION_UPLOAD_PROGRESS_INIT = "com.cyvetix.imagetoword.ACTION_UPLOAD_PROGRESS_INIT";
    private static final String ACTION_UPLOAD_PROGRESS = "com.cyvetix.imagetoword.ACTION_UPLOAD_PROGRESS";
    private static final String ACTION_DOWNLOAD_PROGRESS = "com.cyvetix.imagetoword.ACTION_DOWNLOAD_PROGRESS";
    private static final int CHUNK_SIZE = 8192;
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 60000;

    private Context mContext;
    private String mServiceUrl;

    public SoapHelper(Context context) {
        mContext = context;
        mServiceUrl = context.getString(R.string.conversion_service_url);
    }

    /**
     * Sends the file behind the item's fileUri (content://, file:// or a plain path) with its job
     * id, filename, conversion type and the push token. The body goes out in chunks; between them
     * the cancel flag is read and the percentage is broadcast. True only when the service accepted
     * the job.
     */
    public boolean uploadFile(FileItem fileItem, String token) {
        HttpURLConnection connection = null;
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(("<UploadFile xmlns=\"" + NAMESPACE + "\">"
                    + element("jobId", fileItem.getJobID())
                    + element("filename", fileItem.getFilename())
                    + element("conversionType", fileItem.getConversionType())
                    + element("token", token)
                    + "<fileData>").getBytes("UTF-8"));
            body.write(Base64.encode(readAll(openFileUri(fileItem.getFileUri())), Base64.NO_WRAP));
            body.write("</fileData></UploadFile>".getBytes("UTF-8"));
            byte[] envelope = envelope(body.toByteArray());

            // status 10: uploading, the row shows the percentage
            fileItem.setFileStatus(10);
            new PersistantStorage(mContext).updateFileItem(fileItem);
            broadcastProgress(ACTION_UPLOAD_PROGRESS_INIT, fileItem, MainActivity.PROGRESS_STATUS, 0);

            connection = openSoapConnection("UploadFile");
            connection.setFixedLengthStreamingMode(envelope.length);
            OutputStream out = connection.getOutputStream();
            int lastPercent = 0;
            for (int sent = 0; sent < envelope.length; ) {
                if (ConversionDataCenter.get(mContext).isUploadCanceled()) {
                    ConversionDataCenter.get(mContext).setUploadCanceled(false);
                    return false;
                }
                int count = Math.min(CHUNK_SIZE, envelope.length - sent);
                out.write(envelope, sent, count);
                sent += count;
                int percent = (int) (sent * 100L / envelope.length);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    broadcastProgress(ACTION_UPLOAD_PROGRESS, fileItem, MainActivity.PROGRESS_STATUS, percent);
                }
            }
            out.close();
            return "true".equals(text(readResponse(connection).getDocumentElement(), "UploadFileResult"));
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Asks in one request for the status of every job id. Each answered item gets its conversion
     * status (RUNNING, FULL, TRIAL or FAILED) and the url of its result. Returns how many items
     * were answered, or -1 when the service could not be reached or answered no valid response.
     */
    public int checkMobileStatutes(ArrayList<FileItem> fileItems) {
        StringBuilder jobIds = new StringBuilder();
        for (FileItem fileItem : fileItems)
            jobIds.append(element("string", fileItem.getJobID()));
        HttpURLConnection connection = null;
        try {
            byte[] envelope = envelope(("<CheckMobileStatutes xmlns=\"" + NAMESPACE + "\"><jobIds>" + jobIds
                    + "</jobIds></CheckMobileStatutes>").getBytes("UTF-8"));
            connection = openSoapConnection("CheckMobileStatutes");
            OutputStream out = connection.getOutputStream();
            out.write(envelope);
            out.close();
            NodeList statuses = readResponse(connection).getElementsByTagNameNS("*", "JobStatus");

            int answered = 0;
            for (FileItem fileItem : fileItems) {
                for (int i = 0; i < statuses.getLength(); i++) {
                    Element status = (Element) statuses.item(i);
                    if (fileItem.getJobID().equals(text(status, "JobID"))) {
                        fileItem.setConversionStatus(text(status, "Status"));
                        fileItem.setUrl(text(status, "Url"));
                        answered++;
                        break;
                    }
                }
            }
            return answered;
        } catch (Exception e) {
            return -1;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Fetches the item's url into the documents folder under the item's filename and fills in
     * fileUri, fileSize, fileDate and dateInMillis. A cancelled or failed download leaves no file.
     */
    public boolean downloadFile(FileItem fileItem) {
        File documentsDir = getDocumentsStorageDir(mContext);
        if (documentsDir == null)
            return false;
        File file = new File(documentsDir, fileItem.getFilename());
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fileItem.getUrl()).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;
            int length = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[CHUNK_SIZE];
                long received = 0;
                int lastPercent = -1;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (ConversionDataCenter.get(mContext).isDownloadCanceled()) {
                        ConversionDataCenter.get(mContext).setDownloadCanceled(false);
                        out.close();
                        file.delete();
                        return false;
                    }
                    out.write(buffer, 0, count);
                    received += count;
                    int percent = length > 0 ? (int) (received * 100 / length) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        broadcastProgress(ACTION_DOWNLOAD_PROGRESS, fileItem, MainActivity.PROGRESS_STATUS_DOWNLOAD, percent);
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            fileItem.setFileUri(file.getPath());
            fileItem.setFileSize(Utils.getReadableSize(file.length()));
            fileItem.setDateInMillis(file.lastModified());
            fileItem.setFileDate(DateFormat.getDateTimeInstance().format(new Date(file.lastModified())));
            return true;
        } catch (Exception e) {
            file.delete();
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * The result's extension with its dot, from the conversion type. Files found in the documents
     * folder carry the type that MainActivity.checkFilesInDirectory read back from their names
     * ("ZIP" among them); one with no type keeps the extension of its filename.
     */
    public static String getOutputExtenstion(FileItem fileItem) {
        String type = fileItem.getConversionType();
        if ("PDF2DOC".equals(type) || "CC-IMG2DOC".equals(type) || "XPS2DOC".equals(type) || "CC-PUB2DOC".equals(type))
            return ".docx";
        if ("PDF2XLS".equals(type) || "XPS2XLS".equals(type))
            return ".xlsx";
        if ("PDF2PPTX".equals(type) || "XPS2PPT".equals(type))
            return ".pptx";
        if ("PDF2JPEG".equals(type))
            return ".jpg";
        if ("PDF2DWG".equals(type))
            return ".dwg";
        if ("PDF2TXT".equals(type))
            return ".txt";
        if ("2PDF".equals(type) || "XPS2PDF".equals(type) || "PUB2PDF".equals(type))
            return ".pdf";
        if ("ZIP".equals(type))
            return ".zip";
        String filename = fileItem.getFilename();
        return filename != null && filename.lastIndexOf('.') != -1 ? filename.substring(filename.lastIndexOf('.')) : "";
    }

    /**
     * The MIME type of the result, for opening, sharing and the media scanner.
     */
    public static String getMimeType(FileItem fileItem) {
        switch (getOutputExtenstion(fileItem).toLowerCase()) {
            case ".docx":
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case ".xlsx":
                return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case ".pptx":
                return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            case ".jpg":
                return "image/jpeg";
            case ".dwg":
                return "image/vnd.dwg";
            case ".txt":
                return "text/plain";
            case ".pdf":
                return "application/pdf";
            case ".zip":
                return "application/zip";
            default:
                return "*/*";
        }
    }

    /**
     * The folder that keeps the results, Documents/<app name> on the shared storage, made when
     * missing. Null when the shared storage cannot be had.
     */
    public static File getDocumentsStorageDir(Context context) {
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        if (documents == null)
            return null;
        File dir = new File(documents, context.getString(R.string.app_name));
        if (!dir.isDirectory() && !dir.mkdirs())
            return null;
        return dir;
    }

    private HttpURLConnection openSoapConnection(String operation) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mServiceUrl).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"" + NAMESPACE + operation + "\"");
        return connection;
    }

    private static byte[] envelope(byte[] bodyContent) throws IOException {
        ByteArrayOutputStream envelope = new ByteArrayOutputStream();
        envelope.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>").getBytes("UTF-8"));
        envelope.write(bodyContent);
        envelope.write("</soap:Body></soap:Envelope>".getBytes("UTF-8"));
        return envelope.toByteArray();
    }

    private static Document readResponse(HttpURLConnection connection) throws Exception {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException("HTTP " + connection.getResponseCode());
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        InputStream in = connection.getInputStream();
        try {
            return factory.newDocumentBuilder().parse(in);
        } finally {
            in.close();
        }
    }

    /** Text of the first element with this local name under parent, or null when there is none. */
    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagNameNS("*", name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private static String element(String name, String value) {
        if (value == null)
            return "<" + name + "/>";
        return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }

    private InputStream openFileUri(String fileUri) throws IOException {
        Uri uri = Uri.parse(fileUri);
        if ("content".equals(uri.getScheme()))
            return mContext.getContentResolver().openInputStream(uri);
        return new FileInputStream("file".equals(uri.getScheme()) ? uri.getPath() : fileUri);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[CHUNK_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    private void broadcastProgress(String action, FileItem fileItem, String extra, int percent) {
        Intent intent = new Intent(action);
        intent.putExtra(MainActivity.PROGRESS_JOB_ID, fileItem.getJobID());
        intent.putExtra(extra, String.valueOf(percent));
        mContext.sendBroadcast(intent, PERM_PRIVATE);
    }
}
