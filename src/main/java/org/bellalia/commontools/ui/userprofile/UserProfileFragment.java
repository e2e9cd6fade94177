/*
 * Shows and edits a user profile made of a name and a picture. The name is kept in the default
 * shared preferences. The camera button opens a chooser offering a gallery pick plus each camera
 * app. The chosen picture is cropped square into a private profile.jpg, which is then shown,
 * shrunk and stored as Base64 JPEG in the "user_profile" preferences, and the static observable is
 * notified. When the view is created, a background thread loads any existing profile.jpg and posts
 * it to the UI thread. The clear button restores the placeholder, deletes the file and the stored
 * image, and notifies as well.
 */
package org.bellalia.commontools.ui.userprofile;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.soundcloud.android.crop.Crop;
import com.bellalia.commons.tools.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.UscCommonObservable;

public class UserProfileFragment extends Fragment {

    static Logger log = LoggerFactory.getLogger(UserProfileFragment.class);
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Static, so it is shared by every instance; it is notified each time the stored image is set
     * or cleared, so other screens can reload it.
     */
    public static UscCommonObservable onImageChanged = new UscCommonObservable();

    private String mParam1;
    private String mParam2;
    private ImageView imageViewUserProfile;
    private RelativeLayout relativeLayoutImage;
    private EditText editText;
    /**
     * Key for the name in the default shared preferences, read in onCreateView and written when
     * editing is confirmed.
     */
    private String profile_name_key="profile_name";

    private Uri outputFileUri;
    /**
     * The camera app writes here, and the camera activity can outlive this fragment, so the value
     * is saved in onSaveInstanceState and restored in onCreate.
     */
    private Uri photoURI;
    /**
     * Tells the chooser's result apart from Crop.REQUEST_CROP in onActivityResult.
     */
    private static final int SELECT_PICTURE_REQUEST_CODE = 501;

    public UserProfileFragment() {
        // Required empty public constructor
    }

    /**
     * Parameters go into the arguments bundle rather than fields, so onCreate can read them again
     * after the system recreates the fragment.
     */
    public static UserProfileFragment newInstance(String param1, String param2) {
        UserProfileFragment fragment = new UserProfileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Brings back the camera target so a capture result that arrives after recreation can
        // still be found.
        if (savedInstanceState != null) {
            photoURI = savedInstanceState.getParcelable("photoURI");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photoURI", photoURI);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_profile, container, false);

        editText = (EditText) v.findViewById(R.id.editTextName);
        // With TYPE_NULL no keyboard opens, so the name stays read-only until the edit button is
        // pressed.
        editText.setInputType(InputType.TYPE_NULL);


        final ImageButton imageButtonEditText = (ImageButton) v.findViewById(R.id.imageButtonEditText);
        imageButtonEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null tag on the first click counts as "edit", so the first click enables
                // typing and shows the checkmark. The next click locks the field, restores the
                // edit icon and saves the name with apply(), which writes asynchronously.
                if((imageButtonEditText.getTag()==null)||imageButtonEditText.getTag().toString().equalsIgnoreCase("edit")) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                    imageButtonEditText.setImageResource(R.drawable.checkmark_black_100);
                    imageButtonEditText.setTag("done");
                }else {
                    editText.setInputType(InputType.TYPE_NULL );
                    imageButtonEditText.setTag("edit");
                    imageButtonEditText.setImageResource(R.drawable.edit_black_100);
                    String name = editText.getText().toString();
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(profile_name_key, name).apply();
                }
            }
        });

        ImageButton imageButtonCamera = (ImageButton) v.findViewById(R.id.imageButtonCamera);
        imageButtonCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openImageIntent();
            }
        });

        imageViewUserProfile = (ImageView) v.findViewById(R.id.imageViewUserProfile);
        relativeLayoutImage = (RelativeLayout) v.findViewById(R.id.relativeLayoutImage);

        ImageButton imageButtonClear = (ImageButton) v.findViewById(R.id.imageButtonClear);
        imageButtonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unSetImage();
            }
        });

        // Decoding is kept off the main thread. The activity may be detached by the time it
        // finishes, hence the null check. setImage touches views, so it is posted to the UI
        // thread. It also re-stores the thumbnail and notifies observers on every view creation.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String imagePath = getProfileImagePath();
                    File image = new File(imagePath);
                    if (image.exists()) {
                        final Bitmap bmp = BitmapFactory.decodeFile(imagePath);
                        final Activity activity = getActivity();
                        if (activity == null) return;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    setImage(bmp);
                                } catch (Exception e) {
                                    log.error("", e);
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    log.error("", e);
                }
            }
        }).start();

        // The empty default means nothing is set and the layout's own text or hint stays.
        String textOnEditTExt =PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(this.profile_name_key,"");
        if(StringUtils.isNotEmpty(textOnEditTExt))
            editText.setText(textOnEditTExt, TextView.BufferType.EDITABLE);


        return v;
    }


    /**
     * Builds one chooser whose main entry is a gallery pick, with each camera app added as an
     * extra entry. The result comes back with SELECT_PICTURE_REQUEST_CODE.
     */
    private void openImageIntent() {

        try {


            // A content URI from the app's file provider, since a file URI leaving the app throws.
            photoURI = FileProvider.getUriForFile(getActivity(), "com.belrorel.fileprovider",
                    new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/profile.tmp.jpg"));
            final List<Intent> cameraIntents = new ArrayList<Intent>();
            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // A facing hint that some camera apps read; apps that don't know this extra ignore it.
            captureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
            final PackageManager packageManager = getActivity().getPackageManager();
            final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
            // One explicit intent per camera activity found, each carrying the output URI and a
            // write grant for it. If none is found, the chooser offers only the gallery.
            for (ResolveInfo res : listCam) {
                final String packageName = res.activityInfo.packageName;
                final Intent intent = new Intent(captureIntent);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(packageName);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                cameraIntents.add(intent);
            }

            final Intent galleryIntent = new Intent();
            galleryIntent.setType("image/*");
            galleryIntent.setAction(Intent.ACTION_PICK);

            final Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.select_source));
            // Initial intents appear in the chooser beside the apps that answer the gallery pick.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
            startActivityForResult(chooserIntent, SELECT_PICTURE_REQUEST_CODE);
        }catch (Exception e){
            log.error("",e);
        }
    }

    /**
     * Needs an attached activity. It can throw IOException when the canonical path can't be
     * resolved. The file lives in app-private internal storage and is both the crop output and the
     * source loaded at startup.
     */
    private String getProfileImagePath() throws IOException {
        return  getActivity().getFilesDir().getCanonicalPath() + "/profile.jpg";
    }

    /**
     * Handles two stages in turn: the chooser result starts a crop, and the crop result shows the
     * picture.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The crop has already written into profile.jpg, so the picture is read back from that
        // file.
        if (requestCode == Crop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            try {
                setImage(BitmapFactory.decodeFile(getProfileImagePath()));
            } catch (IOException e) {
                log.error("", e);
            }
        }

        Uri targetUri;
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_PICTURE_REQUEST_CODE) {
                try {
                    boolean isCamera;
                    // A camera given EXTRA_OUTPUT often returns null data, so null counts as
                    // camera and photoURI is used. Data whose action is ACTION_IMAGE_CAPTURE is
                    // also camera. Otherwise the gallery supplies the picked URI through
                    // getData().
                    if (data == null) {
                        isCamera = true;
                    } else {
                        final String action = data.getAction();
                        if (action == null) {
                            isCamera = false;
                        } else {
                            isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                        }
                    }

                    if (isCamera) {
                        targetUri = photoURI;
                    } else {
                        targetUri = data == null ? null : data.getData();
                    }

                    // Crops the picture to a square over profile.jpg. Its result returns with
                    // Crop.REQUEST_CROP and is handled in the first branch above.
                    startActivityForResult(Crop.of(targetUri, Uri.fromFile(new File(getProfileImagePath()))).asSquare().getIntent(getActivity()), Crop.REQUEST_CROP);
                }catch (Exception e){
                    log.error("",e);
                }
            }
        }
    }

    /**
     * Drops the placeholder margins and uses a black background so the photo fills the frame, then
     * persists a thumbnail of it.
     */
    private void setImage(Bitmap bmp) {
        RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) imageViewUserProfile.getLayoutParams();
        linearParams.setMargins(0, 0, 0, 0);
        relativeLayoutImage.setBackgroundColor(Color.BLACK);
        imageViewUserProfile.setImageBitmap(bmp);

        saveImageAsPref(bmp);
    }
    private void saveImageAsPref(Bitmap bmp) {
        // Any size becomes 120x120 with no filtering, for example 1080x1920 is squashed to
        // 120x120. It is then saved as JPEG at quality 40 and Base64 DEFAULT, which breaks lines
        // every 76 characters.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp, 120, 120, false);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 40, stream);
        byte[] image = stream.toByteArray();
        byte[] encode = Base64.encode(image, Base64.DEFAULT);
        String image_str = new String(encode);
        getActivity().getSharedPreferences("user_profile" , Context.MODE_PRIVATE)
                .edit()
                .putString("image", image_str)
                .apply();

        // apply() updates the in-memory preferences at once, so observers reading "image" here
        // already see the new value.
        onImageChanged.notifyObservers();
    }

    /**
     * Reverses setImage: top and bottom margins come from a dimension resource, the background
     * becomes the primary color, and the gray placeholder is shown.
     */
    private void unSetImage(){
        RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) imageViewUserProfile.getLayoutParams();

        int margin = (int) getResources().getDimension(R.dimen.profile_image_margin_top);

        linearParams.setMargins(0, margin, 0, margin);
        relativeLayoutImage.setBackgroundResource(R.color.colorPrimary);
        imageViewUserProfile.setImageResource(R.drawable.user_gray_512);

        try {
            // A failed delete is only logged; the stored image is still removed and observers are
            // still notified.
            ProcessTools.forceDelete(new File(getProfileImagePath()));
        } catch (IOException e) {
            log.error("",e);
        }
        getActivity().getSharedPreferences("user_profile" , Context.MODE_PRIVATE).edit().remove("image").apply();
        onImageChanged.notifyObservers();
    }
}
