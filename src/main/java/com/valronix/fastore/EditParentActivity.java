package com.valronix.fastore;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Base of the edit screens with a photo. Subclasses bind addPhotoClick, addPhoto and dropPhoto and
 * set type (1 news, 2 seller). A photo taken with the camera or picked from the gallery becomes
 * imageSave and is also written as a JPEG named photoFileName to the external storage root, where
 * the Twitter share reads it.
 */
public abstract class EditParentActivity extends BaseActivity {

    private static final String TAG = "EditParentActivity";
    /* Used both as permission and as activity request codes. */
    private static final int REQUEST_CAMERA = 1011;
    private static final int REQUEST_GALLERY = 1012;

    protected int type;
    /** Double-tap guard shared with the subclasses. */
    protected boolean disabled;
    protected Bitmap imageSave;
    protected String photoFileName;
    protected View addPhotoClick;
    protected ImageView addPhoto;
    protected View dropPhoto;

    /**
     * Offers camera or gallery; disabled is cleared when the sheet closes.
     */
    protected void onBottomSheet() {
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(R.layout.bottom_sheet_photo);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                pickPhoto(view.getId() == R.id.photo_camera ? REQUEST_CAMERA : REQUEST_GALLERY);
            }
        };
        dialog.findViewById(R.id.photo_camera).setOnClickListener(listener);
        dialog.findViewById(R.id.photo_gallery).setOnClickListener(listener);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                disabled = false;
            }
        });
        dialog.show();
    }

    /**
     * Shows the placeholder, forgets the photo and releases the guard set by the drop handlers.
     */
    protected void setDefaultAddPhoto() {
        addPhoto.setImageResource(R.drawable.ic_add_a_photo_black_36dp);
        addPhoto.setColorFilter(Color.parseColor("#8A000000"), PorterDuff.Mode.MULTIPLY);
        dropPhoto.setVisibility(View.GONE);
        imageSave = null;
        photoFileName = null;
        disabled = false;
    }

    protected void setRealPhoto() {
        addPhoto.setColorFilter(null);
        addPhoto.setImageBitmap(imageSave);
    }

    private void pickPhoto(int requestCode) {
        String[] permissions = requestCode == REQUEST_CAMERA
                ? new String[]{CAMERA, WRITE_EXTERNAL_STORAGE} : new String[]{WRITE_EXTERNAL_STORAGE};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, requestCode);
                return;
            }
        }
        startPicker(requestCode);
    }

    private void startPicker(int requestCode) {
        Intent intent;
        if (requestCode == REQUEST_CAMERA) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CAMERA || requestCode == REQUEST_GALLERY) {
            // Without storage the photo is still used, only not saved for sharing; the camera
            // itself must be granted.
            if (requestCode == REQUEST_GALLERY || (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startPicker(requestCode);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (resultCode != RESULT_OK || data == null) return;
        Bitmap bitmap = null;
        if (requestCode == REQUEST_CAMERA) {
            bitmap = data.getParcelableExtra("data");
        } else if (data.getData() != null) {
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                Log.w(TAG, e);
            }
        }
        if (bitmap != null) {
            imageSave = bitmap;
            savePhoto(bitmap);
            setRealPhoto();
        }
    }

    private void savePhoto(Bitmap bitmap) {
        String name = "photo_" + type + ".jpg";
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            photoFileName = name;
        } catch (IOException e) {
            photoFileName = null;
            Log.w(TAG, e);
        }
    }
}
