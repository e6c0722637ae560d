package com.brasario.main.view;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.BrasaRio;
import com.brasario.main.MainActivity;
import com.brasario.main.R;
import com.brasario.main.model.PendingRequest;
import com.brasario.main.utils.CropOption;
import com.brasario.main.utils.CropOptionAdapter;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.GHUtils.PENDING_REQUEST_TYPE;
import com.brasario.main.utils.ImageHelper;
import com.brasario.main.utils.RequestService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity for selecting and saving the user's Profile pic. Called after a user has signed up
 *
 */
public class UploadProfilePic extends SherlockFragmentActivity {


    private static final String TAG = UploadProfilePic.class.getSimpleName();


    // request codes for the activity results
    private static final int PICK_FROM_CAMERA = 1;
    private static final int CROP_FROM_CAMERA = 2;
    private static final int PICK_FROM_FILE = 3;

    static String profile_image_path = "";
    static String profile_image_name = "brasario_profile_thumb";

    // button to save and continue
    Button upload;
    Button save;

    // Selectable images dialog
    SelectImageDialog selectImageDialog;

    // Imageview to show the selected image
    private ImageView mImageView;

    // uri of the local image
    private Uri mImageCaptureUri;


    // add pic button
    ImageView addPic;
    // layout containing the profile pic
    RelativeLayout profilePicLayout;
    // skip layout
    View skip_rl;

    // size of the profile image in pixels that will be stored in the cropped image
    int imageX = 192;
    int imageY = 192;

    // has a profile pic been selected?
    boolean profilePicSelected = false;

    // the user's profile pic
    private Bitmap profilePic = null;

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics start calls here pair with the stop calls in onStop for each visible
        // period.
        EasyTracker.getInstance().activityStart(this);
        // register the flurry event that the activity has started
        FlurryAgent.onStartSession(this, GHUtils.getInstance().getFlurryApiKey());
    }


    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
        // register the flurry event that the activity has stopped
        FlurryAgent.onEndSession(this);
    }

    /**
     *
     * save the cropped image to the application's cache and make a request to save it on the server
     */
    public void uploadImage(String imageName) {

        // Without a cropped picture nothing is written and no request is queued.
        if (profilePic == null)
            return;

        try {//create local cached file
            File profile = GHUtils.getInstance().getProfileFile(imageName);

            FileOutputStream fos = new FileOutputStream(profile);
            // JPEG at quality 100 keeps the 192x192 crop at full quality.
            profilePic.compress(CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

            // add to pending request and store it to local cache

            PendingRequest request = GHUtils
                    .getInstance()
                    .addToPendingRequest(
                            getApplicationContext(),
                            PENDING_REQUEST_TYPE.SEND_PROFILE_PIC,
                            imageName);

            // start the send profile picture request service
            if (request != null)
                startRequestService(PENDING_REQUEST_TYPE.SEND_PROFILE_PIC,
                        request.requestId);


        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    /**
     * make a request for sending the original file
     *
     * @param imagename name of the image file
     */
    private void uploadOriginalImage(String imagename) {
        // Copies the full-size image behind GHUtils.mImageCaptureUri into the original-file
        // location under the same name as the thumbnail.
        GHUtils.getInstance().copyFile(
                GHUtils.getInstance().getOriginalFile(imagename),
                GHUtils.getInstance().getFileFromMediaUri(
                        getContentResolver(), GHUtils.mImageCaptureUri,
                        UploadProfilePic.this));

        //add to pending request and store it to local cache
        PendingRequest request = GHUtils
                .getInstance()
                .addToPendingRequest(
                        getApplicationContext(),
                        PENDING_REQUEST_TYPE.SEND_ORIGINAL_PIC,
                        imagename);

        if (request != null)
	    	/*start the send original picture request service*/
            startRequestService(PENDING_REQUEST_TYPE.SEND_ORIGINAL_PIC,
                    request.requestId);

    }

    /**
     * Start the RequestService with the type of the request as the parameter
     *
     * @param type request's type
     * @param cid id of the pending request
     */
    public void startRequestService(PENDING_REQUEST_TYPE type, int cid) {
        // The "requesttype" and "cid" keys are the extras the service receives, so renaming them
        // changes what it gets.
        Intent service = new Intent(this, RequestService.class);
        service.putExtra("requesttype", type);
        service.putExtra("cid", cid);
        startService(service);

    }

    /**
     * dismiss the "SelectImageDialog"
     */
    public void dismissSelectImageDialog() {
        // dismiss the selectImageDialog
        selectImageDialog.dismiss();
    }


    /**
     * crop the selected image to a 192X192 image
     */
    private void doCrop() {
        final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();

        // This crop action is not guaranteed on every device, so the handlers are queried before
        // launching.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");

        // The query matches on the MIME type alone; the image URI is attached only after at least
        // one handler is found.
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(
                intent, 0);

        int size = list.size();

        // With no crop handler the user only sees a toast and no picture gets selected.
        if (size == 0) {
            Toast.makeText(this, R.string.nocropapp, Toast.LENGTH_SHORT)
                    .show();

        } else {
            intent.setData(mImageCaptureUri);

            // Requests a square 192x192 result (imageX by imageY) with a 1:1 aspect ratio, scaled
            // to fit.
            intent.putExtra("outputX", imageX);
            intent.putExtra("outputY", imageY);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("scale", true);
            intent.putExtra("return-data", true);

            // A single handler is launched directly, without showing the chooser.
            if (size == 1) {
                Intent i = new Intent(intent);
                ResolveInfo res = list.get(0);

                i.setComponent(new ComponentName(res.activityInfo.packageName,
                        res.activityInfo.name));

                startActivityForResult(i, CROP_FROM_CAMERA);
            } else {
                for (ResolveInfo res : list) {
                    final CropOption co = new CropOption();

                    co.title = getPackageManager().getApplicationLabel(
                            res.activityInfo.applicationInfo);
                    co.icon = getPackageManager().getApplicationIcon(
                            res.activityInfo.applicationInfo);
                    // Each option gets its own copy of the intent, so setting one component does
                    // not affect the others.
                    co.appIntent = new Intent(intent);

                    co.appIntent
                            .setComponent(new ComponentName(
                                    res.activityInfo.packageName,
                                    res.activityInfo.name));

                    cropOptions.add(co);
                }

                CropOptionAdapter adapter = new CropOptionAdapter(
                        getApplicationContext(), cropOptions);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.chooseapp);
                builder.setAdapter(adapter,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int item) {
                                startActivityForResult(
                                        cropOptions.get(item).appIntent,
                                        CROP_FROM_CAMERA);
                            }
                        });

                // Cancelling the chooser clears only the activity's URI; GHUtils.mImageCaptureUri
                // keeps its value.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mImageCaptureUri != null) {

                            mImageCaptureUri = null;
                        }
                    }
                });

                AlertDialog alert = builder.create();

                alert.show();
            }
        }
    }


    public Uri getmImageCaptureUri() {
        return mImageCaptureUri;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, including a cancelled camera, gallery or crop, is
        // ignored, so the previously selected picture and URIs stay as they were.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            // The camera result's data is not read; doCrop crops whatever mImageCaptureUri already
            // holds, so it must be set before the camera is launched.
            case PICK_FROM_CAMERA:
                // if picked from camera crop it to proper size

                doCrop();

                break;


            case PICK_FROM_FILE:
                // if picked from file crop it to proper size

                mImageCaptureUri = data.getData();
                // The static GHUtils copy is what uploadOriginalImage reads later, so it must be
                // updated together with the activity's own field.
                GHUtils.mImageCaptureUri = mImageCaptureUri;
                doCrop();

                break;

            case CROP_FROM_CAMERA:

                // With no extras nothing is selected, and profilePicSelected keeps its earlier
                // value.
                Bundle extras = data.getExtras();
                if (extras != null) {
                    profilePicSelected = true;
                    // The cropped bitmap arrives under "data" because doCrop sets "return-data" to
                    // true; nothing is read from a file here.
                    profilePic = extras.getParcelable("data");

                    // Rounding with radius 20 applies only to the displayed copy; profilePic
                    // itself stays square and is what gets uploaded.
                    mImageView.setImageBitmap(ImageHelper.getRoundedCornerBitmap(profilePic, 20));
                    // change add profile pic to edit profile pic
                    addPic.setImageResource(R.drawable.btn_editpic);
                    // hide the skip button
                    skip_rl.setVisibility(View.INVISIBLE);

                }
                break;

        }
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_profile_pic);
        GHUtils.getInstance().toDoOnResume(getApplicationContext());

        getSupportActionBar().hide();
        getSupportActionBar().setTitle(R.string.sign_up);
        getSupportActionBar().setIcon(R.drawable.emptyicon);


        selectImageDialog = new SelectImageDialog();
        mImageView = (ImageView) findViewById(R.id.profile_pic);
        addPic = (ImageView) findViewById(R.id.add_profile_pic);

        profilePicLayout = (RelativeLayout) findViewById(R.id.profile_pic_layout);

        skip_rl = findViewById(R.id.skip_rl);

        save = (Button) findViewById(R.id.saveandcontinue);
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Track a button click
                EasyTracker.getTracker().sendEvent("ui_action", "button_press",
                        "saveProfilePicOnSignUp", (long) 0);

                // register the flurry event
                String[] eventParams = {"button_press"};
                String[] eventValues = {"saveProfilePicOnSignUp"};
                GHUtils.getInstance().logFlurryEvent(
                        "ui_action", eventParams, eventValues, false);


                uploadProfilePic();

            }
        });

        profilePicLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Track a button click
                EasyTracker.getTracker().sendEvent("ui_action", "button_press",
                        "addProfilePicOnSignUp", (long) 0);

                // register flurry event
                String[] eventParams = {"button_press"};
                String[] eventValues = {"addProfilePicOnSignUp"};
                GHUtils.getInstance().logFlurryEvent(
                        "ui_action", eventParams, eventValues, false);

                showSelectImageDialog();
            }
        });

        skip_rl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Track a button click
                EasyTracker.getTracker().sendEvent("ui_action", "button_press",
                        "skipProfilePicOnSignUp", (long) 0);

                // register flurry event
                String[] eventParams = {"button_press"};
                String[] eventValues = {"skipProfilePicOnSignUp"};
                GHUtils.getInstance().logFlurryEvent(
                        "ui_action", eventParams, eventValues, false);


                gotomainActivity();
            }
        });

    }

    /**
     * check if the profilePic was selected and upload it, then go to the main page
     */
    public void uploadProfilePic() {
        // Saving without a chosen picture only shows a prompt and stays on this screen.
        if (!profilePicSelected) {
            Toast.makeText(getApplicationContext(), R.string.chooseimage,
                    Toast.LENGTH_SHORT).show();
        } else {
            // A unique name from the current time and user id: at millis 1000 and user 42 it gives
            // "brasario_1000_42.jpg".
            String imagename = "brasario_" + System.currentTimeMillis() + "_" + BrasaRio.getInstance().getCurrentUser().getUserId() + ".jpg";

            // Both uploads share one image name, which pairs the cropped thumbnail with its
            // original.
            uploadImage(imagename);
            uploadOriginalImage(imagename);

            // go to main page
            gotomainActivity();
        }
    }

    /**
     * go to the main activity and finish this one
     */
    public void gotomainActivity() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        // fromsignup is used by the mainactivity to populate
        // all the data when signing up
        intent.putExtra("fromsignup", true);
        startActivity(intent);
        // Finishing keeps the sign-up picture screen off the back stack once the main page opens.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void setLoadingMessage(String msg) {

    }


    /**
     * set the image uri for this activity
     *
     * @param uri uri of the local image
     */
    public void setmImageCaptureUri(Uri uri) {
        this.mImageCaptureUri = uri;
    }

    /**
     * show the "SelectImageDialog"
     */
    public void showSelectImageDialog() {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("selectImageDialog");
        if (prev != null) {
            ft.remove(prev);
        }

        // The same dialog instance is reused, so it is removed first if it is still attached
        // before being shown again.
        if (selectImageDialog.isAdded()) {
            ft.remove(selectImageDialog);

        }
        // Adding to the back stack lets the back button dismiss the dialog by popping this
        // transaction.
        ft.addToBackStack(null);

        // Create and show the dialog.
        selectImageDialog.show(ft, "selectImage");
    }


    @Override
    public void onBackPressed() {
        // Back always returns to the sign-up options screen and closes this one instead of using
        // the default back behaviour.
        Intent i = new Intent(UploadProfilePic.this, SignUpOptions.class);
        startActivity(i);
        finish();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The URIs are stored as strings so they can be restored if the activity is recreated
        // while the camera, gallery or crop app is in front.
        if (GHUtils.mImageCaptureUri != null) {
            savedInstanceState.putString("GHUtilsmImageCaptureUriPath", GHUtils.mImageCaptureUri.toString());
        }
        if (mImageCaptureUri != null) {
            savedInstanceState.putString("mImageCaptureUriPath", mImageCaptureUri.toString());
        }
        // profile_image_path starts as an empty string, so it is saved unless something sets it to
        // null.
        if (profile_image_path != null) {
            savedInstanceState.putString("profile_image_path", profile_image_path);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Each value is restored only if it was saved, which leaves the current fields untouched
        // otherwise.
        if (savedInstanceState.getString("GHUtilsmImageCaptureUriPath") != null) {
            GHUtils.mImageCaptureUri = Uri.parse(savedInstanceState.getString("GHUtilsmImageCaptureUriPath"));
        }
        if (savedInstanceState.getString("mImageCaptureUriPath") != null) {
            mImageCaptureUri = Uri.parse(savedInstanceState.getString("mImageCaptureUriPath"));
        }
        if (savedInstanceState.getString("profile_image_path") != null) {
            profile_image_path = savedInstanceState.getString("profile_image_path");
        }
    }
}
