/*
 * Part of the stand-in for the image-processing server (see ImageProcessingServerStub): answers
 * ThirdPartyFormUpdateRQ, the form update every SDK job posts to .../upsert. It reads the form
 * (Security_Data, FormDetails: FormKey, ProductId, the product element with
 * IDmission_Image_Processing and its blocks, Transition, SearchName; Additional_Data with
 * Service_ID and the host's keys) and keeps what later requests need:
 *
 *   every form      FormId (one per FormKey), FormKey, SearchName, Service_ID, Form_Status (Draft or
 *                   Submitted); the submitted plain fields echoed under their own names (never
 *                   Received_OTP or credentials); the IDData fields of OCR_Metadata (MRZ/barcode data
 *                   the SDK read); for each image or media value X: X_Received, X_Bytes and, for
 *                   images, X_Width and X_Height.
 *   Auth_Token in Security_Data: must be a token this server issued for that Hardware_Id
 *                   (Token_Verified=Y), else "007".
 *   Generate_Token  issues Auth_Token for the HardWare_ID.
 *   Generate_OTP    issues a six-digit OTP for the login, "sent" to To_Email/Contact_Number:
 *                   kept in outbox() (the stand-in's mail/SMS); answers OTP_Sent, OTP_Sent_To.
 *   Verify_OTP      Received_OTP against the login's last OTP: OTP_Verified Y, else "007".
 *   Employee_Information (IDS_FINAL_SUBMIT or service 75): creates or updates the employee named
 *                   by Employee_Code (a new code when none): Employee_Code, Employee_Status, and
 *                   the fingerprints of Fingerprint_Enrolment.
 *   Verify_Employee / service 305, 190: Employee_Found and the stored fields, fingerprints compared.
 *   Unique_Customer_Number on IDS_FINAL_SUBMIT: creates or updates that customer (ID type, country,
 *                   state, IDData, fingerprints): Customer_Status.
 *   SearchCustomer, VerifyCustomer, CustomerBioVerification / service 105, 185: Customer_Found and the
 *                   stored fields, fingerprints compared.
 *   service 51, 175 (de-duplication): one DeDuplication_Response per stored customer that shares the
 *                   ID number or a fingerprint template.
 *   VALIDATE_IMAGE / IDS_FINAL_SUBMIT with ID images: Processed_Image and ProcessedImageID_BACK are the
 *                   submitted images as they came (no image processing here).
 * Fingerprints match when a submitted template of a finger equals an enrolled one of that finger
 * (Fingerprints_Compared, Fingerprints_Matched, Fingerprint_Match). Faces are not compared: OCR and
 * face matching of real images are beyond this stand-in. Missing input answers "002" (image) or
 * "006", wrong input "007".
 */
package com.fenmevia.stubserver;

import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.awt.image.BufferedImage;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Turns one parsed ThirdPartyFormUpdateRQ element into the XML text of its ThirdPartyFormUpdateRS,
 * and keeps state across calls in memory: the FormKey-to-FormId table, issued tokens, pending OTPs
 * per login, the outbox and the stored employees and customers, all read and changed under the
 * object's lock in process and outbox. process checks Security_Data against ServerSettings first
 * and returns at once on a fault, then takes the first FormDetails child that is not a known
 * detail element as the processing block. It gives an empty FormKey a fresh FormId on each call
 * without storing it. After the shared steps (FormId, token check, echo, images, token, OTP), at
 * most one of the final branches runs, tried in this order: verify employee, save employee, verify
 * customer, save customer (with de-duplication for services 51 and 175), then a plain count of
 * enrolled fingers. A fault does not stop the later steps, which still add their fields to the
 * same Reply.
 */
final class FormUpdateProcessor {

    private static final Set<String> DETAIL_ELEMENTS = new HashSet<>(Arrays.asList(
            "FormKey", "ProductId", "Transition", "IsManualOnlineCall", "SearchName", "GeoLocationDetail"));
    private static final Set<String> NOT_ECHOED = new HashSet<>(Arrays.asList(
            "Metadata", "OCR_Metadata", "Received_OTP", "Fingerprint_Enrolment", "Fingerprint_Verification",
            "Password", "Auth_Token", "Status_Code", "Status_Message"));
    private static final Set<String> MEDIA = new HashSet<>(Arrays.asList(
            "ID_Image_Front", "ID_Image_Back", "Secondary_ID_Image_Front", "Secondary_ID_Image_Back",
            "Live_Customer_Photo", "Customer_Photo_for_Face_Matching", "Employee_Photo", "Signature_Image",
            "BarCode_Image", "Voice_Data", "Video_Data", "TrainingData", "Proof_of_Address"));
    private static final int ECHO_LIMIT = 512;

    /** An employee or a customer as the server keeps it. */
    private static final class Person {
        final Map<String, String> fields = new LinkedHashMap<>();
        final Map<String, Set<String>> fingerprints = new LinkedHashMap<>();
        String formId = "";
    }

    /** The answer being built: status (first fault wins), fields, de-duplication blocks. */
    private static final class Reply {
        String code = "000";
        String message = "Success";
        final Map<String, String> fields = new LinkedHashMap<>();
        final List<Map<String, String>> duplicates = new ArrayList<>();

        void fail(String faultCode, String faultMessage) {
            if ("000".equals(code)) {
                code = faultCode;
                message = faultMessage;
            }
        }

        void put(String name, String value) {
            if (value != null && !value.isEmpty()) {
                fields.put(name, value);
            }
        }

        String toXml() {
            XmlText out = new XmlText().open("ThirdPartyFormUpdateRS").status(code, message).open("Result_Data");
            for (Map.Entry<String, String> field : fields.entrySet()) {
                out.leaf(field.getKey(), field.getValue());
            }
            out.close("Result_Data");
            for (Map<String, String> duplicate : duplicates) {
                out.open("DeDuplication_Response");
                for (Map.Entry<String, String> field : duplicate.entrySet()) {
                    out.leaf(field.getKey(), field.getValue());
                }
                out.close("DeDuplication_Response");
            }
            return out.close("ThirdPartyFormUpdateRS").toString();
        }
    }

    private final ServerSettings settings;
    private final SecureRandom random;
    private final Map<String, String> formIds = new HashMap<>();
    private int nextFormId = 100001;
    private int nextEmployee = 1;
    /** token -> hardware id */
    private final Map<String, String> tokens = new HashMap<>();
    /** login id -> {otp, form key} */
    private final Map<String, String[]> otps = new HashMap<>();
    private final List<Map<String, String>> outbox = new ArrayList<>();
    private final Map<String, Person> employees = new LinkedHashMap<>();
    private final Map<String, Person> customers = new LinkedHashMap<>();

    FormUpdateProcessor(ServerSettings settings, SecureRandom random) {
        this.settings = settings;
        this.random = random;
    }

    synchronized List<Map<String, String>> outbox() {
        return new ArrayList<>(outbox);
    }

    /** null when Security_Data names the server's account, else {status code, message}. */
    String[] checkSecurity(Element security) {
        if (security == null) {
            return new String[]{"006", "Security_Data is required"};
        }
        String loginId = XmlText.text(XmlText.find(security, "Login_Id"));
        String password = XmlText.text(XmlText.find(security, "Password"));
        String merchantId = XmlText.text(XmlText.find(security, "Merchant_Id"));
        if (loginId.isEmpty() || password.isEmpty() || merchantId.isEmpty()) {
            return new String[]{"006", "Login_Id, Password and Merchant_Id are required"};
        }
        if (!loginId.equals(settings.loginId) || !password.equals(settings.password)
                || !merchantId.equals(settings.merchantId)) {
            return new String[]{"007", "Invalid Login_Id, Password or Merchant_Id"};
        }
        return null;
    }

    synchronized String process(Element root) {
        Reply reply = new Reply();
        Element security = XmlText.child(root, "Security_Data");
        Element details = XmlText.child(root, "FormDetails");
        String formKey = XmlText.text(XmlText.child(details, "FormKey"));
        reply.put("FormKey", formKey);
        String[] fault = checkSecurity(security);
        if (fault != null) {
            reply.fail(fault[0], fault[1]);
            return reply.toXml();
        }
        if (details == null) {
            reply.fail("006", "FormDetails is required");
            return reply.toXml();
        }
        String loginId = XmlText.text(XmlText.find(security, "Login_Id"));
        Element processing = null;
        for (Element element : XmlText.children(details)) {
            if (!DETAIL_ELEMENTS.contains(element.getTagName())) {
                Element inner = XmlText.child(element, "IDmission_Image_Processing");
                processing = inner != null ? inner : element;
                break;
            }
        }
        Map<String, String> additional = leaves(XmlText.child(processing, "Additional_Data"));
        String searchName = XmlText.text(XmlText.child(details, "SearchName"));
        Set<String> searches = new LinkedHashSet<>(Arrays.asList(searchName.split("\\s*,\\s*")));
        String serviceId = additional.getOrDefault("Service_ID", "");
        boolean draft = "Draft".equalsIgnoreCase(XmlText.text(XmlText.child(XmlText.child(details, "Transition"), "Name")));

        String formId = formIds.get(formKey);
        if (formId == null) {
            formId = String.valueOf(nextFormId++);
            if (!formKey.isEmpty()) {
                formIds.put(formKey, formId);
            }
        }
        reply.put("FormId", formId);
        reply.put("ProductId", XmlText.text(XmlText.child(details, "ProductId")));
        reply.put("SearchName", searchName);
        reply.put("Service_ID", serviceId);
        reply.put("Form_Status", draft ? "Draft" : "Submitted");

        checkToken(security, reply);

        Map<String, byte[]> media = new LinkedHashMap<>();
        echo(processing, reply, media);
        Map<String, String> idData = idData(additional.get("OCR_Metadata"));
        for (Map.Entry<String, String> field : idData.entrySet()) {
            reply.put(field.getKey(), field.getValue());
        }
        images(searches, media, reply);

        generateToken(processing, security, searches, reply);
        otp(processing, searches, loginId, formKey, reply);

        Element employeeInfo = XmlText.find(processing, "Employee_Information");
        Map<String, String> employeeFields = leaves(employeeInfo);
        employeeFields.remove("Employee_Photo");
        Map<String, Set<String>> enrolled = fingerprints(XmlText.find(processing, "Fingerprint_Enrolment"));
        Map<String, Set<String>> presented = fingerprints(XmlText.find(processing, "Fingerprint_Verification"));
        String customerNumber = additional.getOrDefault("Unique_Customer_Number", "");
        boolean finalSubmit = searches.contains("IDS_FINAL_SUBMIT");

        if (searches.contains("Verify_Employee") || "305".equals(serviceId) || "190".equals(serviceId)) {
            verifyEmployee(employeeFields.get("Employee_Code"), media.containsKey("Employee_Photo")
                    || media.containsKey("Live_Customer_Photo"), presented, reply);
        } else if (hasEmployeeData(employeeFields) && (finalSubmit || "75".equals(serviceId))) {
            saveEmployee(employeeFields, enrolled, formId, reply);
        } else if (searches.contains("SearchCustomer") || searches.contains("VerifyCustomer")
                || searches.contains("CustomerBioVerification") || "105".equals(serviceId) || "185".equals(serviceId)) {
            verifyCustomer(customerNumber, presented, reply);
        } else if (finalSubmit && !customerNumber.isEmpty()) {
            Map<String, String> customerFields = new LinkedHashMap<>();
            Element idProcessing = XmlText.find(processing, "ID_Image_Processing");
            for (String name : new String[]{"ID_Type", "ID_Country", "ID_State"}) {
                String value = XmlText.text(XmlText.child(idProcessing, name));
                if (!value.isEmpty() && !"null".equals(value)) {
                    customerFields.put(name, value);
                }
            }
            customerFields.putAll(idData);
            if ("51".equals(serviceId) || "175".equals(serviceId)) {
                deduplicate(customerNumber, idNumber(customerFields), enrolled, reply);
            }
            saveCustomer(customerNumber, customerFields, enrolled, formId, reply);
        } else if (!enrolled.isEmpty()) {
            reply.put("Fingerprints_Received", String.valueOf(enrolled.size()));
        }
        return reply.toXml();
    }

    private void checkToken(Element security, Reply reply) {
        String token = XmlText.text(XmlText.child(security, "Auth_Token"));
        if (token.isEmpty()) {
            return;
        }
        String hardwareId = XmlText.text(XmlText.child(security, "Hardware_Id"));
        String issuedFor = tokens.get(token);
        if (issuedFor == null || !issuedFor.equals(hardwareId)) {
            reply.put("Token_Verified", "N");
            reply.fail("007", "Invalid Auth_Token for this Hardware_Id");
        } else {
            reply.put("Token_Verified", "Y");
        }
    }

    /** Plain leaves echoed under their names; media values decoded into media and reported. */
    private void echo(Element processing, Reply reply, Map<String, byte[]> media) {
        if (processing == null) {
            return;
        }
        for (Element leaf : XmlText.findAll(processing, "*")) {
            String name = leaf.getTagName();
            if (!XmlText.isLeaf(leaf) || NOT_ECHOED.contains(name)) {
                continue;
            }
            String value = XmlText.text(leaf);
            if (value.isEmpty() || "null".equals(value)) {
                continue;
            }
            byte[] content = mediaBytes(name, value);
            if (content != null) {
                media.put(name, content);
                reply.put(name + "_Received", "Y");
                reply.put(name + "_Bytes", String.valueOf(content.length));
                int[] size = imageSize(content);
                if (size != null) {
                    reply.put(name + "_Width", String.valueOf(size[0]));
                    reply.put(name + "_Height", String.valueOf(size[1]));
                }
            } else if (value.length() <= ECHO_LIMIT && !value.startsWith("{") && !value.startsWith("[")) {
                reply.put(name, value);
            }
        }
    }

    /** The bytes of an upload JSON ({"fileContent": Base64 or data URL}) or of raw Base64 media; else null. */
    static byte[] mediaBytes(String name, String value) {
        Map<String, Object> json = value.startsWith("{") ? MiniJson.parseObject(value) : null;
        String content;
        if (json != null && json.get("fileContent") instanceof String && !"Y".equals(json.get("isFP"))) {
            content = (String) json.get("fileContent");
        } else if (json == null && MEDIA.contains(name) && value.length() >= 16) {
            content = value;
        } else {
            return null;
        }
        if (content.startsWith("data:") && content.contains(",")) {
            content = content.substring(content.indexOf(',') + 1);
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(content.replaceAll("\\s", ""));
            return bytes.length > 0 ? bytes : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static int[] imageSize(byte[] bytes) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            return image == null ? null : new int[]{image.getWidth(), image.getHeight()};
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    /** The IDData fields of OCR_Metadata ({"IDData":{..}}). */
    @SuppressWarnings("unchecked")
    private static Map<String, String> idData(String ocrMetadata) {
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, Object> json = MiniJson.parseObject(ocrMetadata);
        Object data = json == null ? null : json.get("IDData");
        if (data instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) data).entrySet()) {
                if (XmlText.isName(entry.getKey()) && entry.getValue() != null && !(entry.getValue() instanceof Map)) {
                    fields.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        return fields;
    }

    private static String idNumber(Map<String, String> fields) {
        for (String name : new String[]{"IDNumber", "ID_Number", "DocumentNumber"}) {
            String value = fields.get(name);
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    private static void images(Set<String> searches, Map<String, byte[]> media, Reply reply) {
        if (searches.contains("VALIDATE_IMAGE") && !media.containsKey("ID_Image_Front")) {
            reply.fail("002", "ID_Image_Front was not received");
        }
        if (searches.contains("FACE_TO_FACE_MATCH")
                && (!media.containsKey("Live_Customer_Photo") || !media.containsKey("Customer_Photo_for_Face_Matching"))) {
            reply.fail("002", "Live_Customer_Photo and Customer_Photo_for_Face_Matching are required");
        }
        if (searches.contains("VALIDATE_IMAGE") || searches.contains("IDS_FINAL_SUBMIT")) {
            if (media.containsKey("ID_Image_Front")) {
                reply.put("Processed_Image", Base64.getEncoder().encodeToString(media.get("ID_Image_Front")));
            }
            if (media.containsKey("ID_Image_Back")) {
                reply.put("ProcessedImageID_BACK", Base64.getEncoder().encodeToString(media.get("ID_Image_Back")));
            }
        }
    }

    private void generateToken(Element processing, Element security, Set<String> searches, Reply reply) {
        Element request = XmlText.find(processing, "Generate_Token");
        if (request == null && !searches.contains("Generate_Token")) {
            return;
        }
        String hardwareId = XmlText.text(XmlText.child(request, "HardWare_ID"));
        if (hardwareId.isEmpty()) {
            hardwareId = XmlText.text(XmlText.child(security, "Hardware_Id"));
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), hardwareId);
        reply.put("Auth_Token", token.toString());
        reply.put("Hardware_Id", hardwareId);
    }

    private void otp(Element processing, Set<String> searches, String loginId, String formKey, Reply reply) {
        Element otp = XmlText.find(processing, "Generate_and_Verify_OTP");
        if (searches.contains("Verify_OTP") || XmlText.child(otp, "Received_OTP") != null) {
            String received = XmlText.text(XmlText.child(otp, "Received_OTP"));
            String[] issued = otps.get(loginId);
            if (received.isEmpty()) {
                reply.fail("006", "Received_OTP is required");
            } else if (issued == null) {
                reply.put("OTP_Verified", "N");
                reply.fail("007", "No OTP was generated");
            } else if (issued[0].equals(received)) {
                otps.remove(loginId);
                reply.put("OTP_Verified", "Y");
            } else {
                reply.put("OTP_Verified", "N");
                reply.fail("007", "OTP does not match");
            }
        } else if (searches.contains("Generate_OTP") || otp != null) {
            String email = value(XmlText.text(XmlText.child(otp, "To_Email")));
            String phone = value(XmlText.text(XmlText.child(otp, "Contact_Number")));
            String type = value(XmlText.text(XmlText.child(otp, "Notification_Type")));
            boolean sms = "SMS".equalsIgnoreCase(type) || "Both".equalsIgnoreCase(type);
            boolean mail = "Email".equalsIgnoreCase(type) || "Both".equalsIgnoreCase(type) || (type.isEmpty() && !email.isEmpty());
            if ((email.isEmpty() && phone.isEmpty()) || (sms && phone.isEmpty()) || (mail && email.isEmpty())) {
                reply.fail("006", "To_Email or Contact_Number for the Notification_Type is required");
                return;
            }
            String code = String.format("%06d", random.nextInt(1000000));
            otps.put(loginId, new String[]{code, formKey});
            Map<String, String> message = new LinkedHashMap<>();
            message.put("To_Email", mail ? email : "");
            message.put("Contact_Number", sms || !mail ? phone : "");
            message.put("Notification_Type", type);
            message.put("OTP", code);
            message.put("FormKey", formKey);
            outbox.add(message);
            reply.put("OTP_Sent", "Y");
            reply.put("OTP_Sent_To", String.join(",", nonEmpty(message.get("To_Email"), message.get("Contact_Number"))));
        }
    }

    /** The SDK writes String.valueOf(null) for a missing value. */
    private static String value(String text) {
        return "null".equals(text) ? "" : text;
    }

    private static List<String> nonEmpty(String... values) {
        List<String> list = new ArrayList<>();
        for (String value : values) {
            if (value != null && !value.isEmpty()) {
                list.add(value);
            }
        }
        return list;
    }

    private static boolean hasEmployeeData(Map<String, String> fields) {
        for (String name : fields.keySet()) {
            if (!"Company_ID".equals(name)) {
                return true;
            }
        }
        return false;
    }

    private void saveEmployee(Map<String, String> fields, Map<String, Set<String>> enrolled, String formId, Reply reply) {
        String code = fields.get("Employee_Code");
        if (code == null || code.isEmpty()) {
            do {
                code = String.format("EMP%06d", nextEmployee++);
            } while (employees.containsKey(code));
        }
        Person employee = employees.get(code);
        reply.put("Employee_Status", employee == null ? "CREATED" : "UPDATED");
        if (employee == null) {
            employee = new Person();
            employees.put(code, employee);
        }
        employee.fields.putAll(fields);
        employee.fields.put("Employee_Code", code);
        employee.fingerprints.putAll(enrolled);
        employee.formId = formId;
        reply.put("Employee_Code", code);
        reply.put("Fingerprints_Enrolled", String.valueOf(employee.fingerprints.size()));
    }

    private void verifyEmployee(String code, boolean photo, Map<String, Set<String>> presented, Reply reply) {
        if (code == null || code.isEmpty() || "null".equals(code)) {
            reply.fail("006", "Employee_Code is required");
            return;
        }
        Person employee = employees.get(code);
        if (employee == null) {
            reply.put("Employee_Found", "N");
            reply.fail("007", "Employee_Code " + code + " not found");
            return;
        }
        reply.put("Employee_Found", "Y");
        reply.fields.putAll(employee.fields);
        reply.put("Employee_Photo_Received", photo ? "Y" : "N");
        compareFingerprints(employee, presented, reply);
    }

    private void verifyCustomer(String number, Map<String, Set<String>> presented, Reply reply) {
        if (number.isEmpty()) {
            reply.fail("006", "Unique_Customer_Number is required (searching by face is beyond this server)");
            return;
        }
        Person customer = customers.get(number);
        if (customer == null) {
            reply.put("Customer_Found", "N");
            reply.fail("007", "Unique_Customer_Number " + number + " not found");
            return;
        }
        reply.put("Customer_Found", "Y");
        reply.fields.putAll(customer.fields);
        reply.put("Customer_FormId", customer.formId);
        compareFingerprints(customer, presented, reply);
    }

    private void saveCustomer(String number, Map<String, String> fields, Map<String, Set<String>> enrolled,
                              String formId, Reply reply) {
        Person customer = customers.get(number);
        reply.put("Customer_Status", customer == null ? "CREATED" : "UPDATED");
        if (customer == null) {
            customer = new Person();
            customers.put(number, customer);
        }
        customer.fields.putAll(fields);
        customer.fields.put("Unique_Customer_Number", number);
        customer.fingerprints.putAll(enrolled);
        customer.formId = formId;
        reply.put("Fingerprints_Enrolled", String.valueOf(customer.fingerprints.size()));
    }

    private void deduplicate(String number, String idNumber, Map<String, Set<String>> enrolled, Reply reply) {
        for (Map.Entry<String, Person> entry : customers.entrySet()) {
            if (entry.getKey().equals(number)) {
                continue;
            }
            Person other = entry.getValue();
            List<String> matchedOn = new ArrayList<>();
            if (!idNumber.isEmpty() && idNumber.equalsIgnoreCase(idNumber(other.fields))) {
                matchedOn.add("ID_NUMBER");
            }
            if (sharedFingers(other.fingerprints, enrolled) > 0) {
                matchedOn.add("FINGERPRINT");
            }
            if (!matchedOn.isEmpty()) {
                Map<String, String> duplicate = new LinkedHashMap<>();
                duplicate.put("Unique_Customer_Number", entry.getKey());
                duplicate.put("FormId", other.formId);
                duplicate.put("Matched_On", String.join(",", matchedOn));
                reply.duplicates.add(duplicate);
            }
        }
        reply.put("DeDuplication_Count", String.valueOf(reply.duplicates.size()));
    }

    private static void compareFingerprints(Person person, Map<String, Set<String>> presented, Reply reply) {
        if (presented.isEmpty()) {
            return;
        }
        int compared = 0;
        for (String finger : presented.keySet()) {
            if (person.fingerprints.containsKey(finger)) {
                compared++;
            }
        }
        int matched = sharedFingers(person.fingerprints, presented);
        reply.put("Fingerprints_Compared", String.valueOf(compared));
        reply.put("Fingerprints_Matched", String.valueOf(matched));
        reply.put("Fingerprint_Match", compared > 0 && matched == compared ? "Y" : "N");
    }

    /** Fingers of b with a template equal to one of the same finger in a. */
    private static int sharedFingers(Map<String, Set<String>> a, Map<String, Set<String>> b) {
        int shared = 0;
        for (Map.Entry<String, Set<String>> finger : b.entrySet()) {
            Set<String> known = a.get(finger.getKey());
            if (known != null) {
                for (String template : finger.getValue()) {
                    if (known.contains(template)) {
                        shared++;
                        break;
                    }
                }
            }
        }
        return shared;
    }

    /**
     * Finger -> templates of a Fingerprint_Enrolment/Fingerprint_Verification value: JSON whose
     * fileContent is the JSON {"FORMAT": type, finger: [template, ..], ..}.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Set<String>> fingerprints(Element element) {
        Map<String, Set<String>> fingers = new LinkedHashMap<>();
        Map<String, Object> upload = MiniJson.parseObject(XmlText.text(element));
        Object content = upload == null ? null : upload.get("fileContent");
        Map<String, Object> master = content instanceof String ? MiniJson.parseObject((String) content) : null;
        if (master != null) {
            for (Map.Entry<String, Object> entry : master.entrySet()) {
                if ("FORMAT".equals(entry.getKey()) || !(entry.getValue() instanceof List)) {
                    continue;
                }
                Set<String> templates = new LinkedHashSet<>();
                for (Object template : (List<Object>) entry.getValue()) {
                    if (template != null) {
                        templates.add(digest(String.valueOf(template)));
                    }
                }
                fingers.put(entry.getKey(), templates);
            }
        }
        return fingers;
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            return text;
        }
    }

    /** Leaf children of an element, name -> text. */
    private static Map<String, String> leaves(Element parent) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Element element : XmlText.children(parent)) {
            if (XmlText.isLeaf(element)) {
                map.put(element.getTagName(), XmlText.text(element));
            }
        }
        return map;
    }
}
