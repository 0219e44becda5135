/*
 * Stand-in for the image-processing (ID server) backend that the SDK talks to over HTTP/XML: the
 * server whose URL a host hands to ImageProcessingSDK.initialize(..). The real service cannot be
 * had here, so this small server (JDK com.sun.net.httpserver, bound to 127.0.0.1) answers every
 * request the SDK sends, computed from the request, in the XML shape the SDK parses:
 *
 *   POST .../service/ids/  <Interface><Employee_Interface><LoginRQ>: checks Login_Id/Password
 *        against its settings; answers Status_Code, Status_Message, Company_Id,
 *        Company_Data/Name, and the parameters SUBSCRIBED_SDK_SERVICES, UNIQUE_KEY_ID and
 *        PUBLIC_KEY (Base64 X.509 public half of the RSA key pair it holds).
 *   POST .../service/ids/  <Interface><Data_Interface><GetReportRQ>: GET_OCR_TEMPLATES,
 *        SEARCH_COMPANY_TEMPLATE_DETAILS, GET_XSLT_DATA from the settings' data, as Field_Names
 *        and one Field_Values per row.
 *   POST .../upsert  <ThirdPartyFormUpdateRQ>: see FormUpdateProcessor (tokens, OTPs,
 *        employees, customers, enrolled fingerprints, de-duplication, echo of submitted fields).
 *   POST .../trainingModel  <ThirdPartyTrainingDataDownloadRq>: KeyUniqueId, Name and URL of the
 *        passive face model; GET of that URL gives the model file encrypted the way
 *        passivefacedetection.EncryptedModelLoader reads it: 64 bytes of the AES key wrapped with
 *        the RSA private key (RSA/ECB/PKCS1Padding, 512-bit key), 16 bytes IV, AES/CBC/PKCS5 data.
 *
 * Status_Code is "000" on success, else the ResponseStatusCode number of the fault as three digits
 * ("002" image not captured, "006" request parameter not available, "007" invalid request
 * parameter). HTTP faults use the codes ResponseStatusCode maps: 404 for an unknown path or a
 * request at the wrong endpoint, 500 for a body that is not XML; settings.forcedHttpStatus
 * forces one. OCR of document images and face matching of real photos are beyond this stand-in:
 * it reports what it can read from the request (submitted fields, MRZ/barcode data the SDK sent,
 * image presence and sizes) and compares fingerprint templates by equality.
 *
 * In-process: ImageProcessingServerStub server = ImageProcessingServerStub.start();
 *             ImageProcessingSDK.initialize(activity, server.getUrl(), "demo_user", ...);
 * On its own: java -cp target/classes com.fenmevia.stubserver.ImageProcessingServerStub [port]
 */
package com.fenmevia.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class ImageProcessingServerStub {

    /** Path of the form-update service; getUrl() points at it. */
    public static final String UPSERT_PATH = "IDS/service/integ/idm/thirdparty/upsert";
    private static final String MODEL_FILE_PATH = "trainingModel/file/";

    private final HttpServer server;
    private final ExecutorService executor;
    private final ServerSettings settings = new ServerSettings();
    private final KeyPair keyPair;
    private final String keyId;
    private final FormUpdateProcessor forms;
    private final SecureRandom random = new SecureRandom();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private ImageProcessingServerStub(int port) throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(512, random);
        keyPair = generator.generateKeyPair();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyPair.getPublic().getEncoded());
        StringBuilder hex = new StringBuilder("KEY_");
        for (int i = 0; i < 6; i++) {
            hex.append(String.format("%02X", digest[i]));
        }
        keyId = hex.toString();
        forms = new FormUpdateProcessor(settings, random);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "image-processing-server-stub");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static ImageProcessingServerStub start() {
        return start(0);
    }

    /** Starts a server on the given port of 127.0.0.1 (0: a free port). */
    public static ImageProcessingServerStub start(int port) {
        try {
            return new ImageProcessingServerStub(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port/ */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The URL a host passes to initialize: the form-update service; the SDK derives the others from it. */
    public String getUrl() {
        return getBaseUrl() + UPSERT_PATH;
    }

    public ServerSettings settings() {
        return settings;
    }

    /** Messages "sent" by OTP generation: To_Email, Contact_Number, Notification_Type, OTP, FormKey. */
    public List<Map<String, String>> outbox() {
        return forms.outbox();
    }

    /** Bodies of the requests received, in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ImageProcessingServerStub stub = start(port);
        if (args.length > 3) {
            stub.settings.loginId = args[1];
            stub.settings.password = args[2];
            stub.settings.merchantId = args[3];
        }
        System.out.println("Image-processing server stand-in listening; SDK url: " + stub.getUrl());
        System.out.println("login " + stub.settings.loginId + " / " + stub.settings.password
                + ", merchant " + stub.settings.merchantId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readBody(exchange);
            if (settings.replyDelayMillis > 0) {
                Thread.sleep(settings.replyDelayMillis);
            }
            if (settings.forcedHttpStatus > 0) {
                reply(exchange, settings.forcedHttpStatus, new byte[0], "text/xml; charset=UTF-8");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            if ("GET".equalsIgnoreCase(exchange.getRequestMethod()) && path.contains(MODEL_FILE_PATH)) {
                serveModelFile(exchange, path.substring(path.indexOf(MODEL_FILE_PATH) + MODEL_FILE_PATH.length()));
                return;
            }
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                reply(exchange, 404, new byte[0], "text/plain");
                return;
            }
            String xml = new String(body, StandardCharsets.UTF_8);
            requests.add(xml);
            Document document;
            try {
                document = parse(xml);
            } catch (Exception e) {
                reply(exchange, 500, new byte[0], "text/plain");
                return;
            }
            String answer = dispatch(path, document);
            if (answer == null) {
                reply(exchange, 404, new byte[0], "text/plain");
            } else {
                reply(exchange, 200, answer.getBytes(StandardCharsets.UTF_8), "text/xml; charset=UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, new byte[0], "text/plain");
        } finally {
            exchange.close();
        }
    }

    /** The reply XML of a request at a path, or null when that endpoint does not take that request. */
    private String dispatch(String path, Document document) throws GeneralSecurityException {
        Element root = document.getDocumentElement();
        String rootName = root.getTagName();
        String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        if (trimmed.endsWith("/service/ids") && "Interface".equals(rootName)) {
            Element login = XmlText.find(root, "LoginRQ");
            if (login != null) {
                return login(login);
            }
            Element report = XmlText.find(root, "GetReportRQ");
            if (report != null) {
                return report(report);
            }
            return null;
        }
        if (trimmed.endsWith("upsert") && "ThirdPartyFormUpdateRQ".equals(rootName)) {
            return forms.process(root);
        }
        if (trimmed.endsWith("trainingModel") && "ThirdPartyTrainingDataDownloadRq".equals(rootName)) {
            return modelInfo(root);
        }
        return null;
    }

    private String login(Element login) {
        String loginId = XmlText.text(XmlText.child(login, "Login_Id"));
        String password = XmlText.text(XmlText.child(login, "Password"));
        XmlText out = new XmlText().open("Interface").open("Employee_Interface").open("LoginRS");
        if (loginId.isEmpty() || password.isEmpty()) {
            out.status("006", "Login_Id and Password are required");
        } else if (!loginId.equals(settings.loginId) || !password.equals(settings.password)) {
            out.status("007", "Invalid Login_Id or Password");
        } else {
            out.status("000", "Login successful")
                    .leaf("Login_Id", loginId)
                    .leaf("Company_Id", settings.companyId)
                    .open("Company_Data").leaf("Name", settings.companyName).close("Company_Data")
                    .open("Company_Parameters");
            parameter(out, "SUBSCRIBED_SDK_SERVICES", settings.subscribedServices);
            if (settings.modelKeyEnabled) {
                parameter(out, "UNIQUE_KEY_ID", keyId);
            }
            parameter(out, "PUBLIC_KEY", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
            out.close("Company_Parameters");
        }
        return out.close("LoginRS").close("Employee_Interface").close("Interface").toString();
    }

    private static void parameter(XmlText out, String name, String value) {
        if (value != null && !value.trim().isEmpty()) {
            out.open("Parameter").leaf("Parameter_Name", name).leaf("Parameter_Value", value).close("Parameter");
        }
    }

    private String report(Element request) {
        String reportName = XmlText.text(XmlText.find(request, "Report_Name"));
        XmlText out = new XmlText().open("Interface").open("Data_Interface").open("GetReportRS");
        String[] fault = forms.checkSecurity(XmlText.find(request, "Security_Data"));
        if (fault != null) {
            out.status(fault[0], fault[1]);
        } else if ("GET_OCR_TEMPLATES".equals(reportName)) {
            String responseType = reportParameter(request, "RESPONSE_TYPE");
            if (!responseType.isEmpty() && !"JSON".equalsIgnoreCase(responseType)) {
                out.status("007", "RESPONSE_TYPE " + responseType + " is not supported");
            } else {
                out.status("000", "Success").leaf("Report_Name", reportName).open("Report_Data")
                        .leaf("Field_Names", "TemplateDefinations");
                List<String> layouts;
                synchronized (settings.ocrLayouts) {
                    layouts = new ArrayList<>(settings.ocrLayouts);
                }
                if (!layouts.isEmpty()) {
                    String json = "{\"OCRLayoutDefList\":{\"OCRLayoutDefs\":[" + String.join(",", layouts) + "]}}";
                    out.leaf("Field_Values", Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
                }
                out.close("Report_Data");
            }
        } else if ("SEARCH_COMPANY_TEMPLATE_DETAILS".equals(reportName)) {
            rows(out.status("000", "Success").leaf("Report_Name", reportName),
                    "TemplateId,UsedAs,Country,State,DocumentType,Side,BarcodeType", settings.companyTemplates, "||");
        } else if ("GET_XSLT_DATA".equals(reportName)) {
            rows(out.status("000", "Success").leaf("Report_Name", reportName),
                    "code,match_pattern,xslt,is_disabled,document_type_id,country_code,state,side", settings.xsltRows, ",");
        } else {
            out.status(reportName.isEmpty() ? "006" : "007",
                    reportName.isEmpty() ? "Report_Name is required" : "Unknown Report_Name " + reportName);
        }
        return out.close("GetReportRS").close("Data_Interface").close("Interface").toString();
    }

    private static String reportParameter(Element request, String name) {
        for (Element parameters : XmlText.findAll(request, "Report_Parameters")) {
            if (name.equals(XmlText.text(XmlText.child(parameters, "Parameter_Name")))) {
                return XmlText.text(XmlText.child(parameters, "Parameter_Value"));
            }
        }
        return "";
    }

    private static void rows(XmlText out, String fieldNames, List<String[]> rows, String separator) {
        out.open("Report_Data").leaf("Field_Names", fieldNames);
        synchronized (rows) {
            for (String[] row : rows) {
                out.leaf("Field_Values", String.join(separator, row));
            }
        }
        out.close("Report_Data");
    }

    private String modelInfo(Element request) {
        String requestedKey = XmlText.text(XmlText.find(request, "KeyUniqueId"));
        String previousKey = XmlText.text(XmlText.find(request, "PreviousKeyUniqueId"));
        String type = XmlText.text(XmlText.find(request, "Type"));
        String responseType = XmlText.text(XmlText.find(request, "ResponseType"));
        XmlText out = new XmlText().open("ThirdPartyTrainingDataDownloadRs");
        String[] fault = forms.checkSecurity(XmlText.find(request, "Security_Data"));
        if (fault != null) {
            out.status(fault[0], fault[1]);
        } else if (requestedKey.isEmpty() || type.isEmpty()) {
            out.status("006", "KeyUniqueId and Type are required");
        } else if (!settings.modelKeyEnabled || !requestedKey.equals(keyId)) {
            out.status("007", "Unknown KeyUniqueId " + requestedKey);
        } else if (!"PassiveFaceTrainingModel".equals(type) || !(responseType.isEmpty() || "URL".equalsIgnoreCase(responseType))) {
            out.status("007", "Only PassiveFaceTrainingModel as URL is served");
        } else {
            out.status("000", "Success").open("TrainingDataDetails").open("KeyInfo").leaf("KeyUniqueId", keyId);
            if (!previousKey.isEmpty()) {
                out.leaf("PreviousKeyUniqueId", previousKey);
                if (previousKey.equals(keyId)) {
                    out.leaf("PreviousPublicKey", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
                }
            }
            out.close("KeyInfo").open("TrainingData").leaf("Type", type)
                    .leaf("Name", "passive_face_model_" + keyId + ".tflite")
                    .leaf("URL", getBaseUrl() + "IDS/service/integ/idm/thirdparty/" + MODEL_FILE_PATH + keyId)
                    .close("TrainingData").close("TrainingDataDetails");
        }
        return out.close("ThirdPartyTrainingDataDownloadRs").toString();
    }

    private void serveModelFile(HttpExchange exchange, String requestedKey) throws IOException, GeneralSecurityException {
        if (!settings.modelKeyEnabled || !requestedKey.equals(keyId)) {
            reply(exchange, 404, new byte[0], "text/plain");
            return;
        }
        reply(exchange, 200, encryptModel(modelBytes()), "application/octet-stream");
    }

    private byte[] modelBytes() {
        byte[] configured = settings.modelBytes;
        if (configured != null) {
            return configured;
        }
        // A small flatbuffer-like file: root offset, the TFLite file identifier, then the key id.
        byte[] id = ("TFL3" + keyId).getBytes(StandardCharsets.US_ASCII);
        byte[] model = new byte[64];
        model[0] = 0x1C;
        System.arraycopy(id, 0, model, 4, Math.min(id.length, model.length - 4));
        return model;
    }

    /** RSA-wrapped AES key (64 bytes), IV (16 bytes), then the AES/CBC/PKCS5 encrypted model. */
    private byte[] encryptModel(byte[] model) throws GeneralSecurityException, IOException {
        KeyGenerator aes = KeyGenerator.getInstance("AES");
        aes.init(128, random);
        SecretKey aesKey = aes.generateKey();
        byte[] iv = new byte[16];
        random.nextBytes(iv);

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, keyPair.getPrivate());
        byte[] wrappedKey = rsa.doFinal(aesKey.getEncoded());

        Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cbc.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(wrappedKey);
        file.write(iv);
        file.write(cbc.doFinal(model));
        return file.toByteArray();
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
        }
        byte[] body = buffer.toByteArray();
        if (body.length > 2 && (body[0] & 0xFF) == 0x1F && (body[1] & 0xFF) == 0x8B) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                ByteArrayOutputStream plain = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    plain.write(chunk, 0, n);
                }
                body = plain.toByteArray();
            }
        }
        return body;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static Document parse(String xml) throws Exception {
        // the JDK's own parser, whatever a class loader's service files name
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(false);
        factory.setExpandEntityReferences(false);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(new ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8)));
        document.normalizeDocument();
        return document;
    }
}
