/*
 * Shows the pictures stored for one lead in a gallery that steps one item at a time, and lets the
 * user add a photo through the camera or delete the selected one. Each resume loads the lead by
 * its scan code with GetLocalLeadTask. Its callback stores the lead and calls onLeadUpdate, which
 * reads the picture list from the database and rebuilds the gallery adapter. A new photo passes a
 * camera permission check, then TakePhotoActivity, whose OK result starts SavePhotoTask; deletion
 * runs DeletePhotoTask. The gallery's selection listener and the two arrow buttons share
 * selectedGalleryPosition, and arrow visibility follows from that index and the picture count.
 */
package com.dranetra.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranetra.ActivityNavigator;
import com.dranetra.R;
import com.dranetra.adapters.PhotoGalleryAdapter;
import com.dranetra.entities.Lead;
import com.dranetra.entities.Picture;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.DeletePhotoTask;
import com.dranetra.tasks.GetLocalLeadTask;
import com.dranetra.tasks.SavePhotoTask;
import com.dranetra.utils.MiscUtils;
import com.dranetra.utils.NetworkHelper;
import com.dranetra.views.OneStepScrollingGallery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Activity that allows for the handling of all aspects related to Photos.
 */
public class PhotosActivity extends LeadActivity {

    /**
     * Name returned by getTag and used for the log entries written in this class.
     */
    private static final String TAG = "PhotosActivity";

    // Track what position in the gallery is currently selected.
    private int selectedGalleryPosition = 0;

    /**
     * Gallery showing the lead's pictures; its own selected item is what the delete action
     * removes.
     */
    private OneStepScrollingGallery gallery;
    private ImageView leftArrow;
    private ImageView rightArrow;

    /**
     * Rebuilt on each onLeadUpdate and null until the lead first loads, which is why the delete
     * action checks it before use.
     */
    private PhotoGalleryAdapter adapter;

    /**
     * Read from the database for scanCode; null until the first onLeadUpdate and replaced by a
     * fresh list on each reload.
     */
    private List<Picture> pictures;

    /**
     * Taken from the LEAD_ID extra; the key for loading the lead, reading its pictures and saving
     * a new photo.
     */
    private String scanCode;
    /**
     * Taken from the COUNT extra, -1 when absent, and used only to fill the action bar title.
     */
    private int leadID;
    private boolean fromManualLead;

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photos_activity);

        scanCode = getIntent().getStringExtra(LEAD_ID);
        leadID = getIntent().getIntExtra(COUNT, -1);
        fromManualLead = getIntent().getBooleanExtra(ManualLeadActivity.INTENT_MANUAL_LEAD, false);

        initActionBar();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the gallery is rebuilt each time the screen comes back; results
        // arrive in getLocalLeadCallback.
        new GetLocalLeadTask(dataBaseManager, this.scanCode, this, getLocalLeadCallback).execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initActionBar() {
        getSupportActionBar().setTitle(String.format(getResources().getString(R.string.activity_photos_action_bar_title), this.leadID));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void initViews() {
        // Setup photoGallery
        gallery = (OneStepScrollingGallery) this.findViewById(R.id.photos_photo_gallery);
        // Records the selected index and sets the arrows from it: index 0 hides the left arrow,
        // the last index hides the right one, and any index between shows both. With 4 pictures,
        // index 3 shows the left arrow and hides the right.
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PhotosActivity.this.selectedGalleryPosition = position;

                // Set visibility on arrows
                if (pictures.size() < 2) {
                    // With zero or one picture the arrows are left as they are here; the delete
                    // callback hides both for those counts.
                    return;
                } else if (PhotosActivity.this.selectedGalleryPosition <= 0 || PhotosActivity.this.selectedGalleryPosition >= pictures.size() - 1) {
                    if (PhotosActivity.this.selectedGalleryPosition == 0) {
                        leftArrow.setVisibility(View.INVISIBLE);
                        rightArrow.setVisibility(View.VISIBLE);
                    } else if (PhotosActivity.this.selectedGalleryPosition == pictures.size() - 1) {
                        leftArrow.setVisibility(View.VISIBLE);
                        rightArrow.setVisibility(View.INVISIBLE);
                    }
                } else {
                    leftArrow.setVisibility(View.VISIBLE);
                    rightArrow.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        registerForContextMenu(gallery);

        leftArrow = (ImageView) this.findViewById(R.id.photos_left_arrow);
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamps at index 0 so the step never goes negative.
                if (selectedGalleryPosition > 0) {
                    selectedGalleryPosition--;
                }
                // The false argument moves the gallery without animation; the index is applied
                // again even when it did not change.
                gallery.setSelection(selectedGalleryPosition, false);
            }
        });

        rightArrow = (ImageView) this.findViewById(R.id.photos_right_arrow);
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The step is clamped at the last index, pictures.size() - 1. Until the lead has
                // loaded there are no pictures to step through.
                if (pictures != null && selectedGalleryPosition < pictures.size() - 1) {
                    selectedGalleryPosition++;
                }
                gallery.setSelection(selectedGalleryPosition, false);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(com.dranetra.R.menu.photos_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation takes the same exit path as the back key.
                saveAndExit();
                return true;
            case com.dranetra.R.id.action_photos_new:
                // True only when the camera permission is already held; otherwise the navigation
                // happens later in onRequestPermissionsResult once the user grants it.
                boolean proceed = CheckCameraPermission();
                if (proceed) {
                    ActivityNavigator.gotoTakePhotoActivity(getCurrentActivity());
                }
                return true;
            case com.dranetra.R.id.action_photos_delete:
                // Nothing is deleted when the gallery is empty or not loaded yet. Deleting also
                // requires network access, and it targets the picture currently selected.
                if (adapter != null && adapter.getCount() > 0) {
                    if (NetworkHelper.isNetworkReachable(getCurrentActivity())) {
                        // Uses the gallery's own selected position rather than
                        // selectedGalleryPosition to pick the picture.
                        Picture pic = (Picture) gallery.getItemAtPosition(gallery.getSelectedItemPosition());
                        LoggerFactory.obtainLogger(TAG).appendLog(this, "Deleting Photo; pic: " + pic.toString());
                        // The device id and token go to the task; on success
                        // deletePhotoTaskCallback takes the picture out of the adapter.
                        new DeletePhotoTask(getCurrentActivity(), pic, dataBaseManager, deletePhotoTaskCallback).execute(getUniqueDeviceId(), dataBaseToken);
                    } else {
                        // Offline, an alert is shown and nothing is deleted.
                        MiscUtils.AlertModule(getCurrentActivity(), getString(R.string.alert_title_delete_photo_error), getString(R.string.alert_msg_delete_photo_error), -1, 1, getString(R.string.button_ok), null, null, null);
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Returns true only if CAMERA is already granted. Otherwise it returns false at once and asks
     * for the permission. When a rationale is due, it shows a non-cancelable dialog whose OK
     * button requests the permission and whose Cancel button does nothing; otherwise it requests
     * directly. The answer comes back in onRequestPermissionsResult under
     * CAMERA_PERMISSION_REQUEST_CODE.
     */
    private boolean CheckCameraPermission()
    {
        //Check or request camera permission.
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

                alertDialog.setCancelable(false);
                alertDialog.setMessage(getCurrentActivity().getString(R.string.alert_msg_camera_permission_required));
                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(getCurrentActivity(),
                                new String[]{Manifest.permission.CAMERA},
                                CAMERA_PERMISSION_REQUEST_CODE);
                    }
                });

                alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                alertDialog.show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        CAMERA_PERMISSION_REQUEST_CODE);
            }
        }
        else {
            return true;
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // A grant for the camera request opens TakePhotoActivity, completing the new-photo action.
        // A denial, or an empty grantResults as when the request is interrupted, does nothing.
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                ActivityNavigator.gotoTakePhotoActivity(getCurrentActivity());
            }
        }
    }

    /**
     * Handle Intents from destination Activities. Mainly care about Intents resulting from TakePhotoActivity.
     *
     * @param requestCode Denotes what Activity the result originated from.
     * @param resultCode Denotes if process resulted in a favorable Result (result code = RESULT_OK)
     *                                                   or not (result code = RESULT_CANCELED)
     * @param data Intent object with potential data attached to it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful capture from TakePhotoActivity starts SavePhotoTask for this lead; its
        // callback then rebuilds the gallery.
        if (resultCode == RESULT_OK) {
            if (requestCode == ActivityNavigator.REQUEST_TAKE_PHOTO) {
                new SavePhotoTask(this, scanCode, dataBaseManager, savePhotoTaskCallback).execute();
            }
        }
    }

    /**
     * Ignores leadUpdate and rereads the pictures for scanCode from the database. With no
     * pictures, the empty label shows over an empty adapter. When every picture has data, the list
     * is shown directly. If any picture has null data, the network is needed: offline, the gallery
     * stays empty and the label shows the internet-required text. Whenever pictures are shown, the
     * saved selectedGalleryPosition is restored.
     */
    @Override
    protected void onLeadUpdate(Lead leadUpdate) {
        pictures = dataBaseManager.getLeadPictureList(this.scanCode);

        if (pictures != null && !pictures.isEmpty()) {

            boolean hasNoPictures = false;

            // Stops at the first picture whose data is null, since one such picture is enough to
            // take the network path.
            Iterator<Picture> it = pictures.iterator();

            while (it.hasNext()) {
                Picture picture = it.next();
                if (hasNoPictures || picture.getPic() == null) {
                    hasNoPictures = true;
                    break;
                }
            }

            if (hasNoPictures) {
                if (NetworkHelper.isNetworkReachable(getCurrentActivity())) {
                    // The full list, device id and token go to the adapter even though some
                    // pictures have no local data.
                    adapter = new PhotoGalleryAdapter(PhotosActivity.this, dataBaseManager, getUniqueDeviceId(), dataBaseToken, pictures);
                    gallery.setAdapter(adapter);
                    gallery.setSelection(this.selectedGalleryPosition, false);
                    findViewById(R.id.photos_empty_label).setVisibility(View.GONE);
                } else {
                    // An empty list keeps the gallery blank while offline.
                    adapter = new PhotoGalleryAdapter(PhotosActivity.this, dataBaseManager, getUniqueDeviceId(), dataBaseToken, new ArrayList<Picture>());
                    gallery.setAdapter(adapter);
                    ((TextView)findViewById(R.id.photos_empty_label)).setText(R.string.activity_photos_internet_required);
                    findViewById(R.id.photos_empty_label).setVisibility(View.VISIBLE);
                }
            } else {
                adapter = new PhotoGalleryAdapter(PhotosActivity.this, dataBaseManager, getUniqueDeviceId(), dataBaseToken, pictures);
                gallery.setAdapter(adapter);
                gallery.setSelection(this.selectedGalleryPosition, false);
                findViewById(R.id.photos_empty_label).setVisibility(View.GONE);
            }
        } else {
            // A null or empty picture list gives a blank gallery with the empty label visible.
            adapter = new PhotoGalleryAdapter(PhotosActivity.this, dataBaseManager, getUniqueDeviceId(), dataBaseToken, new ArrayList<Picture>());
            gallery.setAdapter(adapter);
            findViewById(R.id.photos_empty_label).setVisibility(View.VISIBLE);
        }
    }

    /**
     * After a save, shows a toast naming the picture and calls onLeadUpdate, so the gallery is
     * rebuilt from the database.
     */
    private SavePhotoTask.Callback savePhotoTaskCallback = new SavePhotoTask.Callback() {
        @Override
        public void onSuccess(String pictureName) {
            Toast.makeText(PhotosActivity.this.getCurrentActivity(), PhotosActivity.this.getCurrentActivity().getString(R.string.toast_picture_save_message, pictureName), Toast.LENGTH_LONG).show();
            PhotosActivity.this.onLeadUpdate(PhotosActivity.this.currentLead);        }

        @Override
        public void onError() {

        }
    };

    /**
     * Removes the deleted picture from the adapter and sets the arrows from the new count. A count
     * of 0 shows the empty label and hides both arrows, and 1 hides both. With more, the gallery's
     * selected position decides: with 3 pictures left and position 2, the left arrow shows and the
     * right one hides.
     */
    private DeletePhotoTask.Callback deletePhotoTaskCallback = new DeletePhotoTask.Callback() {
        @Override
        public void onSuccess(Picture pic) {
            adapter.remove(pic);
            adapter.notifyDataSetChanged();

            int adapterCount = adapter.getCount();

            if (adapterCount == 0) {
                PhotosActivity.this.findViewById(R.id.photos_empty_label).setVisibility(View.VISIBLE);
                leftArrow.setVisibility(View.INVISIBLE);
                rightArrow.setVisibility(View.INVISIBLE);
            } else if (adapterCount == 1) {
                leftArrow.setVisibility(View.INVISIBLE);
                rightArrow.setVisibility(View.INVISIBLE);
            } else if (gallery != null) {
                int position = gallery.getSelectedItemPosition();

                if (position == 0) {
                    PhotosActivity.this.leftArrow.setVisibility(View.INVISIBLE);
                    PhotosActivity.this.rightArrow.setVisibility(View.VISIBLE);
                } else if (position >= (adapterCount - 1)) {
                    PhotosActivity.this.leftArrow.setVisibility(View.VISIBLE);
                    PhotosActivity.this.rightArrow.setVisibility(View.INVISIBLE);
                } else {
                    PhotosActivity.this.leftArrow.setVisibility(View.VISIBLE);
                    PhotosActivity.this.rightArrow.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onError() {

        }
    };

    /**
     * Stores the loaded lead as currentLead before onLeadUpdate, so the save callback can pass it
     * back later.
     */
    private GetLocalLeadTask.Callback getLocalLeadCallback = new GetLocalLeadTask.Callback() {
        @Override
        public void onSuccess(Lead localLead) {
            PhotosActivity.this.currentLead = localLead;
            onLeadUpdate(localLead);
        }

        @Override
        public void onError(String errorMessage) {

        }
    };

    /**
     * Home and back both end here, and it only finishes the activity.
     */
    public void saveAndExit() {
        finish();
    }

    @Override
    public void onBackPressed() {
        saveAndExit();
    }
}
