/*
 * A dialog that lets a user pick a photo, enter a name and a location, and post them to a server.
 * Tapping the edit icon starts an image chooser. onActivityResult decodes the chosen image, scales
 * it to the preview's width and keeps it in mSelectedBitmap. Tapping upload validates the fields
 * in order, encodes the bitmap, locks the dialog and sends a POST through the application's Volley
 * queue, with this fragment as both listeners. The server reply or error shows a toast and closes
 * the dialog, and onDestroy recycles the kept bitmap.
 */
package in.galravik.enthiran2.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.leo.simplearcloader.SimpleArcLoader;

import in.galravik.enthiran2.MyApplication;
import in.galravik.enthiran2.R;
import in.galravik.enthiran2.utility.Utility;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddFanPostFragment extends DialogFragment implements View.OnClickListener,
        Response.ErrorListener, Response.Listener<String> {


    /**
     * Marks the chooser result in onActivityResult. A result with any other code falls through to
     * the generic error toast.
     */
    private static final int REQUEST_CODE_LOAD_IMAGE = 20001;
    private View mView;
    private EditText mFanNameEditText;
    private EditText mFanLocationEditText;
    private ImageView mFanPostImageView;
    private AppCompatButton mUploadButton;
    private SimpleArcLoader mProgressBar;
    private ImageView mEditImageView;
    /**
     * Set only by onActivityResult, after scaling. startUpload refuses to send while it is null.
     */
    private Bitmap mSelectedBitmap;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // A window feature must be requested before content is attached, so the title is removed
        // here before inflating.
        final Window dialogWindow = getDialog().getWindow();
        if (dialogWindow != null)
            dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);

        if (inflater == null)
            return null;

        mView = inflater.inflate(R.layout.add_fan_post_layout, container, false);

        mFanNameEditText = (EditText) mView.findViewById(R.id.et_fan_name);
        mFanLocationEditText = (EditText) mView.findViewById(R.id.et_fan_location);
        mFanPostImageView = (ImageView) mView.findViewById(R.id.item_image);
        mUploadButton = (AppCompatButton) mView.findViewById(R.id.btn_upload);
        mProgressBar = (SimpleArcLoader) mView.findViewById(R.id.info_progress_bar);
        mEditImageView = (ImageView) mView.findViewById(R.id.edit_image);

        if (mEditImageView != null)
            mEditImageView.setOnClickListener(this);

        if (mUploadButton != null)
            mUploadButton.setOnClickListener(this);

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Window window = getDialog().getWindow();
        if (window != null)
            window.getAttributes().windowAnimations = R.style.DialogAnimation;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.edit_image:
                    Intent intent = new Intent();
                    intent.setType("image/jpeg");
                    intent.setAction(Intent.ACTION_GET_CONTENT);

                    // resolveActivity returns null when no installed app handles image content. In
                    // that case the dialog closes after the toast.
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivityForResult(Intent.createChooser(intent, "Select a photo.."),
                                REQUEST_CODE_LOAD_IMAGE);
                    } else {
                        Utility.showToast(getActivity(), "No applications available in your device to browse images.");
                        dismiss();
                    }
                    break;
                case R.id.btn_upload:
                    startUpload();
                    break;
            }
        }
    }

    /**
     * Checks run in order: name, location, image, then encoding. The first failure shows its
     * message and returns, leaving the dialog open for correction. On success the method returns
     * after queueing the request. Reaching the end means a view was missing or an exception was
     * thrown, so the dialog closes with a generic error.
     */
    private void startUpload() {
        try {
            if (mFanNameEditText != null && mFanLocationEditText != null) {
                String name = mFanNameEditText.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    showErrorMessage(R.id.fan_name_container, true, "Enter your name.");
                    return;
                }

                String fanLocation = mFanLocationEditText.getText().toString();
                if (TextUtils.isEmpty(fanLocation)) {
                    showErrorMessage(R.id.fan_location_container, true, "Enter your location.");
                    return;
                }

                if (mSelectedBitmap == null) {
                    Utility.showToast(getActivity(), "Choose a valid image to upload.");
                    return;
                }

                String encodedImage = Utility.getStringImage(mSelectedBitmap);
                // An empty string from the encoder counts as a failed conversion.
                if (TextUtils.isEmpty(encodedImage)) {
                    Utility.showToast(getActivity(), "Failed to decode image. Choose a valid image to upload.");
                    return;
                }

                // Views are locked before the request is queued, so the same post cannot be sent
                // twice.
                hideViews();
                Utility.showToast(getActivity(), "Uploading your post. It may take some time...");
                uploadData(name, fanLocation, encodedImage);

                return;
            }
        } catch (Exception e) {
            Log.e("enthiran_2.o", "Exception in startUpload. " + e.getMessage());
        }
        dismiss();
        Utility.showToast(getActivity(), getString(R.string.something_wrong));
    }

    private void uploadData(@NonNull final String title, @NonNull final String location, @NonNull final String encodedImage) {
        try {
            // Volley delivers the result to this fragment's onResponse or onErrorResponse on the
            // main thread.
            StringRequest request = new StringRequest(Request.Method.POST,
                    "https://www.fanposts.example/2o/server_connect/upload_fan_post.php", this, this) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    String deviceId = Utility.getDeviceId(getActivity());
                    params.put("device_id", deviceId);
                    params.put("title", title);
                    params.put("location", location);
                    params.put("fan_post_image", encodedImage);

                    return params;
                }

                @Override
                public Priority getPriority() {
                    return Priority.IMMEDIATE;
                }
            };
            // Zero retries with a backoff multiplier of 1, so a failed upload is reported once
            // through onErrorResponse and the large body is not resent.
            request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0f));
            MyApplication.getInstance().addToRequestQueue(request);
            return;
        } catch (Exception e) {
            Utility.showToast(getActivity(), getString(R.string.something_wrong));
        } catch (OutOfMemoryError e) {
            Utility.showToast(getActivity(), getString(R.string.large_image_error_msg));
        }
        // Reached only after a caught failure, because the success path returns first.
        dismiss();
    }

    /**
     * The id must belong to a TextInputLayout in the inflated view. A null message only switches
     * the error state.
     */
    private void showErrorMessage(int containerResId, boolean show, String message) {
        if (mView != null) {
            TextInputLayout layout = (TextInputLayout) mView.findViewById(containerResId);
            layout.setErrorEnabled(show);
            if (message != null) {
                layout.setError(message);
            }
        }
    }

    private void hideViews() {
        // Not cancelable, so the user cannot close the dialog mid-upload. Only the response and
        // error callbacks dismiss it.
        setCancelable(false);
        disableView(mFanPostImageView);
        disableView(mFanLocationEditText);
        disableView(mFanNameEditText);
        disableView(mUploadButton);
        disableView(mEditImageView);

        if (mProgressBar != null)
            mProgressBar.setVisibility(View.VISIBLE);
    }

    private void disableView(View view) {
        if (view != null) {
            view.setEnabled(false);
            view.setSelected(false);
            view.setClickable(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns silently. Any other result that is not OK, or any other
        // request code, reaches the generic error toast at the end.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        try {
            if (mFanPostImageView != null && requestCode == REQUEST_CODE_LOAD_IMAGE && resultCode == Activity.RESULT_OK) {
                Uri selectedImgUri = data.getData();
                if (selectedImgUri != null) {
                    // try-with-resources closes the stream once decoding ends, even if
                    // decodeStream throws.
                    try (InputStream imageStream = getActivity().getContentResolver().openInputStream(selectedImgUri)) {
                        mSelectedBitmap = BitmapFactory.decodeStream(imageStream);
                    }
                    if (mSelectedBitmap != null) {
                        int width = mSelectedBitmap.getWidth();
                        int height = mSelectedBitmap.getHeight();
                        int scaledWidth = mFanPostImageView.getWidth();
                        // Scales to the preview's width and keeps the aspect ratio. A 2000x1500
                        // image in a 500-pixel-wide view gives ratio 0.25 and a 500x375 bitmap. If
                        // the view has not been laid out, its width is 0, createScaledBitmap
                        // throws, and the catch below shows the generic error.
                        float scaleRatio = (float) scaledWidth / width;
                        int scaledHeight = (int) (height * scaleRatio);
                        // The full-size decoded bitmap is replaced by the scaled one, so only the
                        // scaled version is previewed and uploaded.
                        mSelectedBitmap = Bitmap.createScaledBitmap(mSelectedBitmap, scaledWidth, scaledHeight, true);
                        mFanPostImageView.setImageBitmap(mSelectedBitmap);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("enthiran_2.o", "Exception in AddFanPostFragment.onActivityResult " + e.getMessage());
        } catch (OutOfMemoryError error) {
            Utility.showToast(getActivity(), getString(R.string.large_image_error_msg));
            return;
        }
        Utility.showToast(getActivity(), getString(R.string.something_wrong));
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Utility.showToast(getActivity(), getString(R.string.something_wrong));
        dismiss();
    }

    @Override
    public void onResponse(String response) {
        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // The reply must be a JSON object with a string field named message, which is
                // shown as is. Malformed JSON or a missing key lands in the catch.
                Utility.showToast(getActivity(), jsonObject.getString("message"));
                dismiss();
            } catch (JSONException e) {
                Utility.showToast(getActivity(), getString(R.string.something_wrong));
                dismiss();
                Log.d("enthiran_2.o", "AddFanPost :: " + e.getMessage());
            }
        } else {
            Utility.showToast(getActivity(), getString(R.string.something_wrong));
            dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Recycling frees the pixel memory once the dialog is gone. The check avoids recycling the
        // same bitmap twice.
        if(mSelectedBitmap != null && !mSelectedBitmap.isRecycled()) {
            mSelectedBitmap.recycle();
        }
        super.onDestroy();
    }
}
