/*
 * Stand-in for the conversion web service that com.cyvetix.imagetoword.SoapHelper talks to (SOAP
 * 1.1 over HTTP, JDK com.sun.net.httpserver only). It takes uploads, reports job statuses and
 * serves each finished job's result at the url it gave. It does not convert: converting documents
 * would outgrow every caller, so a job's result is the uploaded content itself.
 *
 * An upload stores the bytes under the job id and starts the job as RUNNING; the status request
 * after the one that first saw it RUNNING reports it FULL. An unknown job id, an empty upload or an
 * unknown conversion type reports FAILED.
 */
package conversionservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

public class ConversionService {
    private static final int DEFAULT_PORT = 8089;
    private static final String NAMESPACE = "http://tempuri.org/";
    private static final String RESULTS_PATH = "/results/";
    private static final Set<String> CONVERSION_TYPES = new HashSet<>(Arrays.asList("2PDF", "CC-IMG2DOC",
            "PDF2DOC", "PDF2XLS", "PDF2PPTX", "PDF2JPEG", "PDF2DWG", "PDF2TXT", "PUB2PDF", "CC-PUB2DOC",
            "XPS2PDF", "XPS2DOC", "XPS2XLS", "XPS2PPT"));

    private final HttpServer mServer;
    // Requests are handled one at a time on the server's dispatcher thread.
    private final Map<String, Job> mJobs = new HashMap<>();

    private static class Job {
        byte[] mContent;
        String mStatus;
        boolean mSeenRunning;
    }

    private ConversionService(HttpServer server) {
        mServer = server;
    }

    public static ConversionService start(int port) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ConversionService service = new ConversionService(server);
            server.createContext("/", service::handle);
            server.start();
            return service;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Conversion service stand-in on http://127.0.0.1:" + port + "/ConversionService");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith(RESULTS_PATH)) {
                Job job = mJobs.get(path.substring(RESULTS_PATH.length()));
                if (job == null || !"FULL".equals(job.mStatus))
                    respond(exchange, 404, "text/plain", "no such result".getBytes(StandardCharsets.UTF_8));
                else
                    respond(exchange, 200, "application/octet-stream", job.mContent);
                return;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            String answer;
            if (request.getElementsByTagNameNS("*", "UploadFile").getLength() > 0)
                answer = upload(request);
            else if (request.getElementsByTagNameNS("*", "CheckMobileStatutes").getLength() > 0)
                answer = statuses(request, "http://" + exchange.getRequestHeaders().getFirst("Host"));
            else
                throw new IllegalArgumentException("unknown operation");
            respond(exchange, 200, "text/xml; charset=utf-8", envelope(answer));
        } catch (Exception e) {
            respond(exchange, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
                    + escape(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault>"));
        } finally {
            exchange.close();
        }
    }

    private String upload(Document request) {
        String jobId = text(request, "jobId");
        boolean accepted = jobId != null && !jobId.isEmpty();
        if (accepted) {
            Job job = new Job();
            String data = text(request, "fileData");
            job.mContent = data == null ? new byte[0] : Base64.getMimeDecoder().decode(data);
            boolean known = CONVERSION_TYPES.contains(text(request, "conversionType"));
            job.mStatus = job.mContent.length > 0 && known ? "RUNNING" : "FAILED";
            mJobs.put(jobId, job);
        }
        return "<UploadFileResponse xmlns=\"" + NAMESPACE + "\"><UploadFileResult>" + accepted
                + "</UploadFileResult></UploadFileResponse>";
    }

    private String statuses(Document request, String baseUrl) {
        StringBuilder answer = new StringBuilder("<CheckMobileStatutesResponse xmlns=\"" + NAMESPACE
                + "\"><CheckMobileStatutesResult>");
        NodeList jobIds = request.getElementsByTagNameNS("*", "string");
        for (int i = 0; i < jobIds.getLength(); i++) {
            String jobId = jobIds.item(i).getTextContent();
            Job job = mJobs.get(jobId);
            String status = "FAILED";
            if (job != null) {
                if ("RUNNING".equals(job.mStatus)) {
                    if (job.mSeenRunning)
                        job.mStatus = "FULL";
                    job.mSeenRunning = true;
                }
                status = job.mStatus;
            }
            answer.append("<JobStatus><JobID>").append(escape(jobId)).append("</JobID><Status>").append(status).append("</Status>");
            if ("FULL".equals(status))
                answer.append("<Url>").append(escape(baseUrl + RESULTS_PATH + jobId)).append("</Url>");
            answer.append("</JobStatus>");
        }
        return answer.append("</CheckMobileStatutesResult></CheckMobileStatutesResponse>").toString();
    }

    private static String text(Document document, String name) {
        NodeList nodes = document.getElementsByTagNameNS("*", name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] envelope(String body) {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
    }

    private static void respond(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
