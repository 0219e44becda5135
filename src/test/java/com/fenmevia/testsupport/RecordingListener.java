package com.fenmevia.testsupport;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.fenmevia.client.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test listener: one proxy object implementing ImageProcessingResponseListener and every narrow
 * client.*Listener; it records each callback (method name, result map, Response). A test hands
 * {@link #asResponseListener()} (all-in-one) or {@link #asSdkListener()} (narrow) to the SDK and
 * waits for a callback by method name with {@link #await(String, long)}.
 */
@SuppressWarnings("deprecation")
public class RecordingListener implements InvocationHandler {

    /** One callback the SDK made. */
    public static class Call {
        public final String method;
        public final Map<String, String> result;
        public final Response response;

        Call(String method, Map<String, String> result, Response response) {
            this.method = method;
            this.result = result;
            this.response = response;
        }

        public int status() {
            return response == null ? -1 : response.getStatusCode();
        }

        @Override
        public String toString() {
            return method + " status=" + status() + " message=" + (response == null ? null : response.getStatusMessage())
                    + " result=" + result;
        }
    }

    private static final Class<?>[] INTERFACES = {
            ImageProcessingResponseListener.class, AutoFillFieldInformationListener.class, AutoFillResultListener.class,
            AutoImageCaptureListener.class, BankStatementResultListener.class, BirthCertificateResultListener.class,
            CardCaptureListener.class, CreateEmployeeListener.class, CustomerVerificationResultListener.class,
            CustomizeUserInterfaceResultListener.class, DownloadXsltResultListener.class, ExecuteCustomProductListener.class,
            FaceDetectionListener.class, FaceMatchingResultListener.class, FingerprintCaptureListener.class,
            FingerprintEnrolmentListener.class, FingerprintVerificationListener.class, FourFingerCaptureListener.class,
            GPSCoordinateListener.class, GenerateOTPListener.class, GenerateTokenListener.class,
            GenericApiCallResponseListener.class, GenericDocumentResultListener.class,
            IDValidationAndVideoMatchingListener.class, ImageProcessingAndFaceMatchingResultListener.class,
            ImageProcessingResultListener.class, InitializationResultListener.class, OperationResultListener.class,
            ProofOfAddressResultListener.class, ScanBarcodeListener.class, SignatureCaptureListener.class,
            SnippetCaptureResultListener.class, UpdateCustomerListener.class, UpdateEmployeeListener.class,
            VerifyAddressListener.class, VerifyEmployeeListener.class, VerifyOTPListener.class, VerifyTokenListener.class,
            VideoConferencingListener.class, VideoRecordingListener.class, VoiceRecordingListener.class};

    private final List<Call> calls = new ArrayList<>();
    private final Object proxy = Proxy.newProxyInstance(RecordingListener.class.getClassLoader(), INTERFACES, this);

    public ImageProcessingResponseListener asResponseListener() {
        return (ImageProcessingResponseListener) proxy;
    }

    /** The same object typed for setSDKResponseListener; the SDK casts it to any narrow listener. */
    public IDMSDKCallBackListener asSdkListener() {
        return (IDMSDKCallBackListener) proxy;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object invoke(Object self, Method method, Object[] args) {
        switch (method.getName()) {
            case "toString": return "RecordingListener" + calls();
            case "hashCode": return System.identityHashCode(self);
            case "equals": return self == args[0];
        }
        Call call = new Call(method.getName(), args == null ? null : (Map<String, String>) args[0],
                args == null || args.length < 2 ? null : (Response) args[1]);
        synchronized (calls) {
            calls.add(call);
        }
        return null;
    }

    public List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** The latest call of that callback, or null. */
    public Call last(String method) {
        List<Call> all = calls();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).method.equals(method)) return all.get(i);
        }
        return null;
    }

    public void clear() {
        synchronized (calls) {
            calls.clear();
        }
    }

    /** The number of calls so far: pass it to await to wait only for calls made after this point. */
    public int mark() {
        synchronized (calls) {
            return calls.size();
        }
    }

    /** await(method, 0, timeoutMillis): the latest such call, made at any time. */
    public Call await(String method, long timeoutMillis) {
        return await(method, 0, timeoutMillis);
    }

    /**
     * Idles the main looper (where AsyncTask results and activity callbacks land) until the named
     * callback has been made as call number fromMark or later (see mark()); returns the latest such
     * call; fails after timeoutMillis.
     */
    public Call await(String method, int fromMark, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(getMainLooper()).idle();
            List<Call> all = calls();
            for (int i = all.size() - 1; i >= fromMark; i--) {
                if (all.get(i).method.equals(method)) return all.get(i);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + method + " within " + timeoutMillis + " ms; got " + all);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
