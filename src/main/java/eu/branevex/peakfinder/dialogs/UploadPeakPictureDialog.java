/*
 * Lets the user pick a gallery picture, confirm with a switch that it is their own, and upload it
 * for the peak given to setSession. Picking is started here with startActivityForResult on the
 * given activity, but the result arrives in that activity, which must pass it on to
 * onPictureChosen. The upload runs on a single background thread. Three blocks (form, loading,
 * done) show its state one at a time, and show resets the form each time the dialog opens.
 */
package eu.branevex.peakfinder.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import app.location.BitmapUtils;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.PeakPictureUploadRequest;
import eu.branevex.peakfinder.layout.UploadImageView;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.model.Peak;

import java.io.IOException;
import java.util.concurrent.Future;

/**
 * Dialog for choosing a peak picture, confirming it is the user's own and uploading it. Call
 * setSession first, because upload reads the peak id from session.
 */
public class UploadPeakPictureDialog extends androidx.appcompat.app.AlertDialog {
    private Peak session;
    private final ExecutorWrapper executor = ExecutorWrapper.newSingleThreadPool();
    private SwitchCompat copyrightCheck;
    private LinearLayout uploadBlock;
    private Button uploadButton;
    private LinearLayout loadingBlock;
    private FrameLayout uploadedContainer;
    private UploadImageView picture;
    private Future<?> uploadTask;
    /**
     * This is the activity that receives the pick result; the picker is started only when it is
     * non-null.
     */
    private Activity activity;

    public UploadPeakPictureDialog(Activity a) {
        super(a);
        this.activity = a;
        setupViews();
    }

    private void setupViews() {
        ViewGroup emptyRoot = new FrameLayout(getContext());
        // Inflating against a throwaway FrameLayout without attaching it lets the layout params
        // declared on the XML root take effect.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.upload_peak_picture_dialog, emptyRoot, false);
        setView(view);

        uploadBlock = view.findViewById(R.id.uploadBlock);
        picture = view.findViewById(R.id.picture);
        copyrightCheck = view.findViewById(R.id.copyright);
        uploadButton = view.findViewById(R.id.upload);
        loadingBlock = view.findViewById(R.id.loadingBlock);
        uploadedContainer = view.findViewById(R.id.uploadedCont);

        setTitle(getContext().getString(R.string.Upload_peak_picture));

        picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickPhoto = new Intent(Intent.ACTION_PICK);
                pickPhoto.setType("image/*");
                if (activity != null) {
                    // Request code 10 must match the check in onPictureChosen.
                    activity.startActivityForResult(pickPhoto, 10);
                }
            }
        });

        copyrightCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the text color changes; the button stays clickable, and upload checks the
                // switch again itself.
                uploadButton.setTextColor(isChecked ? getContext().getResources().getColor(R.color.colorSecondary) : getContext().getResources().getColor(R.color.gray));
            }
        });

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upload();
            }
        });
    }

    private void upload() {
        // Ensure fields are populated correctly
        if (picture.getUploadImageViewPassive().bitmap == null) {
            Toast.makeText(getContext(), getContext().getString(R.string.Please_select_picture), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!copyrightCheck.isChecked()) {
            Toast.makeText(getContext(), getContext().getString(R.string.Please_confirm_this_is_your_picture), Toast.LENGTH_SHORT).show();
            return;
        }

        // An upload that is still running from an earlier click is cancelled before a new one
        // starts.
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }
        // session must already be set, since its id is read here.
        uploadTask = executor.submitWithResult(new PeakPictureUploadRequest(getContext(), session.id, picture.getUploadImageViewPassive().bitmap, new BaseRequest.Callback<String>() {
            @Override
            public void onResult(String object, Response response) {
                // Success hides the form and loading blocks and shows the done block.
                uploadBlock.setVisibility(View.GONE);
                loadingBlock.setVisibility(View.GONE);
                uploadedContainer.setVisibility(View.VISIBLE);

            }

            @Override
            public Context getErrorContext(Response errorResponse) {
                // On failure the form is shown again so the user can retry, and this dialog's
                // context is returned to the request.
                uploadBlock.setVisibility(View.VISIBLE);
                loadingBlock.setVisibility(View.GONE);
                uploadedContainer.setVisibility(View.GONE);
                return getContext();
            }
        }));
        // These run right after submitting, on the calling thread, so the loading block is shown
        // while the request runs.
        uploadBlock.setVisibility(View.GONE);
        loadingBlock.setVisibility(View.VISIBLE);
        uploadedContainer.setVisibility(View.GONE);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Closing the dialog cancels a running upload.
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }
    }

    @Override
    public void show() {
        super.show();
        uploadedContainer.setVisibility(View.GONE);
        uploadBlock.setVisibility(View.VISIBLE);
        loadingBlock.setVisibility(View.GONE);
        // Clears the previous picture and the switch, so each opening starts with an empty form.
        picture.getUploadImageViewPassive().setImageBitmap(null);
        // If the switch was on, its change listener also grays the upload button; the next line
        // covers the case where it was already off.
        copyrightCheck.setChecked(false);
        uploadButton.setTextColor(getContext().getResources().getColor(R.color.gray));
    }

    public void onPictureChosen(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled picks are ignored.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            Uri selectedImage;
            if (data != null) {
                selectedImage = data.getData();
                Bitmap b = null;
                try {
                    b = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), selectedImage);
                    // The loaded bitmap is passed through scaleToArea with 800 * 600 = 480000
                    // before it is displayed.
                    b = BitmapUtils.scaleToArea(b, 800 * 600);

                    picture.getUploadImageViewPassive().setImageBitmap(b);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), getContext().getString(R.string.Error_processing_received_data), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getContext(), getContext().getString(R.string.No_data_received), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Must be called before upload, which reads session.id.
     */
    public void setSession(Peak session) {
        this.session = session;
    }
}
