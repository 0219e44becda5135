/*
 * Shows the saved request and response text for one SDK operation and lets the user export both as
 * XML files. The long argument "Position", 0 to 4, selects the operation and, with it, the .txt
 * files displayed, the .txt sources read on download and the .xml names written. The download runs
 * in RequestResponseSaveAsyncTask, which writes both files into SdkPaths.sdkDirectory and then
 * shows a dialog if the fragment is still added. The host activity must implement
 * RequestResponseInterface, whose cancelPogressBar is called once this view is first visible.
 */
package com.fenmevia.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fenmevia.core.FileUtils;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.imageprocessing.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class RequestResponseFragment extends Fragment {
    Button downloadReqRes;
    Spinner requestResponseType;
    TextView requestTextView, responseTextView;
    Button backButton;
    private View rootView;
    /**
     * Operation index taken from the "Position" argument. A value outside 0 to 4 matches no branch
     * in initializeView, so the four file-name fields stay empty strings.
     */
    int position = 0;
    private RequestResponseInterface myInterface;
    /**
     * Labels for the five operations, listed in the same order as position values 0 to 4 in
     * initializeView.
     */
    private static final String[] REQUEST_RESPONSE_KEY = new String[]{
            "Process_Image",
            "Match_Face",
            "Verify_Customer",
            "Process_Image_And_Match_Face",
            "Complete_Operation"
    };
    /**
     * Output file names inside SdkPaths.sdkDirectory, set per position by initializeView and read
     * by the download task.
     */
    String savingFileRequestXML = "", savingFileResponseXML = "";
    /**
     * Base names, without .txt, that the download reads. For positions 0 to 3 the request name
     * differs from the request file shown on screen.
     */
    String requestFile="", responseFile="";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host activity implements
        // RequestResponseInterface.
        myInterface = (RequestResponseInterface)context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_request_response, container, false);
        // Locks the host activity to portrait while this fragment's view is created.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Has to follow the inflate above, because every view lookup in initializeView goes
        // through rootView.
        initializeView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Casts whatever fragment sits in android.R.id.content to this class, so this
                // fragment must be placed there. Once that view has a visible rectangle, the
                // progress bar is cancelled and the listener removes itself, so this happens only
                // once.
                View view = ((RequestResponseFragment)getActivity().getSupportFragmentManager().findFragmentById(android.R.id.content)).getView();
                if (view != null
                        && view.getGlobalVisibleRect(new Rect())) {
                    myInterface.cancelPogressBar();
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    private void initializeView() {
        downloadReqRes = rootView.findViewById(R.id.download);
        requestTextView = rootView.findViewById(R.id.requestTextView);
        responseTextView = rootView.findViewById(R.id.responseTextView);
        backButton = rootView.findViewById(R.id.back_Btn);

        requestTextView.setVerticalScrollBarEnabled(true);
        requestTextView.setMovementMethod(new ScrollingMovementMethod());

        responseTextView.setVerticalScrollBarEnabled(true);
        responseTextView.setMovementMethod(new ScrollingMovementMethod());

        // Stored as a long and narrowed to int. Arguments must be set, and a missing key reads as
        // 0, which selects the process-image case.
        position = (int) getArguments().getLong("Position");
        if (position == 0) {
            // onCreateView runs on the main thread, so runOnUiThread runs these reads at once,
            // before the file-name fields below are assigned.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    requestTextView.setText(FileUtils.readTextFile(FileUtils.buildImagePath(0, "processImageWithoutBase64Request", "", "", ".txt")));
                }
            });

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    responseTextView.setText(FileUtils.readTextFile(FileUtils.buildImagePath(0, "processImageResponse", "", "", ".txt")));

                }
            });
            // Position 0 shows the request file built without base64 but exports
            // processImageRequest, so the saved XML can differ from the text shown.
            savingFileRequestXML = "ProcessImageRequest.xml";
            savingFileResponseXML = "ProcessImageResponse.xml";
            requestFile = "processImageRequest";
            responseFile = "processImageResponse";
        }
        // The branches are separate ifs, but only one can match because position holds a single
        // value.
        if (position == 1) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    requestTextView.setText(FileUtils.readTextFile(FileUtils.buildImagePath(0, "matchFaceWithoutBase64Request", "", "", ".txt")));
                }
            });

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    responseTextView.setText(FileUtils.readTextFile(FileUtils.buildImagePath(0, "matchFaceResponse", "", "", ".txt")));
                }
            });
            savingFileRequestXML = "MatchFaceRequest.xml";
            savingFileResponseXML = "MatchFaceResponse.xml";
            requestFile = "matchFaceRequest";
            responseFile = "matchFaceResponse";
        }
        if (position == 2) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    requestTextView.setText(FileUtils.readTextFile(FileUtils.buildImagePath(0, "verifyCustWithoutBase64Request", "", "", ".txt")));
                }
            });

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    responseTextView.setText(FileUtils.readTextFile(FileUtils.buildImagePath(0, "verifyCustResponse", "", "", ".txt")));
                }
            });
            savingFileRequestXML = "VerifyCustRequest.xml";
            savingFileResponseXML = "VerifyCustResponse.xml";
            requestFile = "verifyCustRequest";
            responseFile = "verifyCustResponse";
        }
        if (position == 3) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Position 3 likewise shows one request file and exports
                    // processImageMatchFaceRequest; position 4 shows and exports the same files.
                    requestTextView.setText(FileUtils.readTextFile(FileUtils.buildImagePath(0, "processImageMatchFaceWitBase64Request", "", "", ".txt")));
                }
            });

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    responseTextView.setText(FileUtils.readTextFile(FileUtils.buildImagePath(0, "processImageMatchFaceResponse", "", "", ".txt")));
                }
            });
            savingFileRequestXML = "ProcessImageMatchFaceRequest.xml";
            savingFileResponseXML = "ProcessImageMatchFaceResponse.xml";
            requestFile = "processImageMatchFaceRequest";
            responseFile = "processImageMatchFaceResponse";
        }
        if (position == 4) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    requestTextView.setText(FileUtils.readTextFile(FileUtils.buildImagePath(0, "completeOperationRequest", "", "", ".txt")));
                }
            });

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    responseTextView.setText(FileUtils.readTextFile(FileUtils.buildImagePath(0, "completeOperationResponse", "", "", ".txt")));
                }
            });
            savingFileRequestXML = "CompleteOperationRequest.xml";
            savingFileResponseXML = "CompleteOperationResponse.xml";
            requestFile = "completeOperationRequest";
            responseFile = "completeOperationResponse";
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes whatever fragment occupies android.R.id.content, and does nothing when
                // that container is empty.
                if(getActivity().getSupportFragmentManager().findFragmentById(android.R.id.content)!= null)
                    getActivity().getSupportFragmentManager().beginTransaction().remove(getActivity().getSupportFragmentManager().findFragmentById(android.R.id.content)).commit();
            }
        });
        downloadReqRes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task is created on each click because an AsyncTask instance can execute
                // only once. It captures the base names set for the current position.
                new RequestResponseSaveAsyncTask(requestFile, responseFile).execute();
            }
        });
    }
    /**
     * Reads each .txt source and writes its text to the XML name held in the outer fields. Its own
     * requestFile and responseFile shadow the outer fields but receive the same values.
     */
    private class RequestResponseSaveAsyncTask extends AsyncTask<String, Void, String> {
        private String requestFile = "", responseFile = "";
        public RequestResponseSaveAsyncTask(String requestFile, String responseFile) {
            this.requestFile = requestFile;
            this.responseFile = responseFile;
        }

        @Override
        protected String doInBackground(String... strings) {
            writeAppitXML( FileUtils.readTextFile(FileUtils.buildImagePath(0, requestFile, "", "", ".txt")),savingFileRequestXML);
            writeAppitXML( FileUtils.readTextFile(FileUtils.buildImagePath(0, responseFile, "", "", ".txt")),savingFileResponseXML);
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog needs the fragment's context. If the user has already left, the files are
            // still written but no dialog is shown.
            if (isAdded()) {
                createAlertDialogBox();
            }
        }
    }

    /**
     * Creates the parent directories and the file when they are absent, then overwrites the file
     * with the string's bytes in the platform default charset. Every exception is caught and
     * printed, so the caller never learns that a write failed.
     */
    private static void writeAppitXML(String myData,String filename) {
        try {
            File file = new File(SdkPaths.sdkDirectory, filename);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            FileOutputStream fos = null;
            byte[] data = myData.getBytes();
            try {
                fos = new FileOutputStream(file);
                fos.write(data);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }  catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createAlertDialogBox() {
        // Depends on getContext and getActivity, which is why onPostExecute checks isAdded first.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Downloaded");
        // The message is the downloaded_location string followed directly by the directory path.
        builder.setMessage(getActivity().getResources().getString(R.string.downloaded_location)+SdkPaths.sdkDirectory)
                .setCancelable(false)
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setNegativeButton("", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
        // Called after show, this turns cancelling back on, including by a touch outside the
        // dialog, and overrides the setCancelable(false) above.
        alert.setCanceledOnTouchOutside(true);
    }
}
