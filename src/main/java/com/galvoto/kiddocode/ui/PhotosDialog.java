/*
 * Shows the photos listed by PhotoStore in a four-column grid and runs the add, capture, pick,
 * crop, rename and delete flows on them. Other dialogs report a choice through setPendingAction.
 * The code does not act on it at once. It acts when this dialog's root view regains window focus,
 * after the child dialog or launched activity has gone. Camera and gallery flows first obtain the
 * runtime permission where needed, then start an activity whose result arrives in
 * onActivityResult. The item click handler records photoIndex, photoUri and photoName, which the
 * later pending actions read, and every list change is paired with an adapter notification.
 */
package com.galvoto.kiddocode.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;

import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.media.PhotoStore;
import com.galvoto.kiddocode.util.OnItemClickListener;
import com.galvoto.kiddocode.util.PhotoAdapter;
import com.galvoto.kiddocode.util.PhotoItem;

import java.io.File;
import java.util.List;

/**
 * A single instance is kept in a static field, so pending state survives between showings while
 * its views are rebuilt each time.
 */
public class PhotosDialog extends DialogFragment {
  /**
   * Creates the instance on first use; every later call returns that same object.
   */
  public static PhotosDialog getInstance() {
    if (null == instance)
      instance = new PhotosDialog();

    return instance;
  }

  public void setPendingAction(int action, @Nullable Bundle data) {
    // Only codes above 2000 are stored; smaller values leave the current pendingAction untouched.
    // For 2005 the bundle's "name" string is kept in newName for handlePendingAction.
    if (action > 2000) {
      pendingAction = action;
      if (2005 == pendingAction && null != data)
        newName = data.getString("name");
    }
  }

  public void closeDialog() {
    dismiss();
  }

  public void showAddPhotoDialog() {
    FragmentManager fm = getFragmentManager();
    // If a fragment with this tag is already attached, the method returns, so repeated taps never
    // stack a second copy.
    Fragment prev = fm.findFragmentByTag("add_photo_fragment");
    if (null != prev)
      return;

    if (null == addPhotoDialog) {
      addPhotoDialog = new AddPhotoDialog();
    }

    // The anchor is the add button's centre on screen, measured by the runnable posted in
    // onCreateView; until that has run both values are 0.
    addPhotoDialog.setAnchor(addButtonCenterX, addButtonCenterY);
    addPhotoDialog.show(fm, "add_photo_fragment");
  }

  public void pickImageWithPermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // On API 23 and later a missing grant starts the system request, and the flow resumes in
      // onRequestPermissionsResult; earlier versions go straight to pickImage.
      if (PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_ON_PICK);
        return;
      }
    }

    pickImage();
  }

  public void requestCameraPermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)) {
        requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_PERMISSION_ON_CAMERA);
        return;
      }
    }

    launchCamera();
  }

  public void launchCamera() {
    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // The capture starts only when some activity can handle it; otherwise nothing happens.
    if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
      startActivityForResult(takePictureIntent, REQUEST_IC_CAPTURE);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only RESULT_OK results are processed; a crop that does not return OK has its temporary
    // output file deleted instead.
    if (Activity.RESULT_OK == resultCode) {
      Uri result;
      Bitmap bmp = null;
      switch (requestCode) {
        case REQUEST_IC_CAPTURE:
          if (null != data) {
            Bundle extras = data.getExtras();
            // With no EXTRA_OUTPUT on the capture intent, the image comes back as a small bitmap
            // in the "data" extra.
            Object imageBitmap = null != extras ? extras.get("data") : null;
            if (null != imageBitmap) {
              bmp = (Bitmap) imageBitmap;
              if (null != bmp)
                addBitmapPhoto(bmp);
            }
          }
          break;

        case REQUEST_IC_CROP:
          // The crop activity wrote into tempImageFile, set by cropPhoto. PhotoStore.cropPhoto
          // turns it into the photo at photoIndex. On success the item's URI is replaced and only
          // that cell is redrawn.
          if (tempImageFile.exists()) {
            PhotoItem pi = photos.get(photoIndex);
            result = PhotoStore.getInstance().cropPhoto(tempImageFile, pi.getPath(), pi.getLabel());
            if (null != result) {
              tempImageFile = null;
              pi.setUri(result);
              adapter.notifyItemChanged(photoIndex);
            }
          }
          break;

        case REQUEST_IC_PICK:
          if (null != data) {
            Uri source = data.getData();

            try {
              // API 28 and later decode through ImageDecoder, older versions through the
              // MediaStore helper. Any exception is printed and leaves bmp null, so no photo is
              // added.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ImageDecoder.Source imgSource = ImageDecoder.createSource(getActivity().getContentResolver(), source);
                bmp = ImageDecoder.decodeBitmap(imgSource);
              } else {
                bmp = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), source);
              }
            } catch (Exception cause) {
              cause.printStackTrace();
            }

            if (null != bmp)
              addBitmapPhoto(bmp);
          }
          break;
      }
    } else if (REQUEST_IC_CROP == requestCode) {
      if (tempImageFile.exists()) {
        tempImageFile.delete();
        tempImageFile = null;
      }
    }
  }

  @Override
  public void onAttach(Context ctx) {
    super.onAttach(ctx);

    // The host activity is kept so onDestroy can ask it to sync media files.
    if (ctx instanceof Activity)
      listener = (BlocklyActivity2)ctx;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstance) {
    super.onCreateView(inflater, parent, savedInstance);

    rootView = inflater.inflate(R.layout.dialog_my_photos, parent, false);
    // Focus comes back here when a child dialog or a launched activity closes, which is when a
    // recorded action with a positive code is carried out.
    rootView.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
      @Override
      public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && pendingAction > 0)
          handlePendingAction();
      }
    });

    doneButton = (Button)rootView.findViewById(R.id.photosBtnDone);
    doneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        closeDialog();
      }
    });

    addButton = (Button)rootView.findViewById(R.id.photosBtnAdd);
    addButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showAddPhotoDialog();
      }
    });

    // The adapter shows this same list object, so code that changes photos must also notify the
    // adapter to keep positions in step.
    photos = PhotoStore.getInstance().listEntries();
    adapter = new PhotoAdapter(photos);
    adapter.setListener(new OnItemClickListener() {
      @Override
      public void onItemClick(PhotoItem item) {
        ImageView iv = item.getThumbnail();
        if (null != iv) {
          FragmentManager fm = getFragmentManager();
          Fragment prev = fm.findFragmentByTag("edit_photo_fragment");
          if (null != prev)
            return;

          // Clears any earlier pending action, then records the tapped item's index, URI and label
          // for whatever the edit dialog reports later.
          resetPending();
          photoIndex = item.getPosition();
          photoUri = item.getUri();
          photoName = item.getLabel();
          if (null == editPhotoDialog) {
            editPhotoDialog = new EditPhotoDialog();
          }

          int[] loc = new int[2];
          iv.getLocationOnScreen(loc);
          // The edit dialog opens at the thumbnail's centre. For example, a 200-px-wide view at
          // screen x 100 gives cx = 100 + 100 = 200.
          int cx = loc[0] + (int)(iv.getWidth() * 0.5f);
          int cy = loc[1] + (int)(iv.getHeight() * 0.5f);

          editPhotoDialog.setPosition(cx, cy);
          editPhotoDialog.show(fm, "edit_photo_fragment");
        }
      }
    });

    recyclerView = (RecyclerView)rootView.findViewById(R.id.photos_recycler_view);
    recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
    recyclerView.setAdapter(adapter);
    // Four columns with 10 px between cells and no outer margin, matching the span count of the
    // layout manager above.
    recyclerView.addItemDecoration(new GridSpacingDecoration(4, 10, false));

    // Posted so that it runs after layout, when the add button has a real size and screen
    // position.
    rootView.post(new Runnable() {
      @Override
      public void run() {
        int[] loc = new int[2];
        addButton.getLocationOnScreen(loc);
        addButtonCenterX = loc[0] + (int)(addButton.getWidth() * 0.5f);
        addButtonCenterY = loc[1] + (int)(addButton.getHeight() * 0.5f);
      }
    });

    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The views are rebuilt in onCreateView on the next showing.
    rootView = null;
    recyclerView = null;
    adapter = null;
    photos = null;
    doneButton = null;
    addButton = null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // On leaving, the host activity resyncs its media files so that changes made here reach it.
    if (null != listener)
      listener.syncMediaFiles();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    String msg;
    if (MY_PERMISSION_ON_PICK == requestCode) {
      // Each request asks for one permission, so only the first result is checked; a denial only
      // logs the message.
      if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
        pickImage();
        return;
      }
      msg = "Gallery permission access failed!";
    } else if (MY_PERMISSION_ON_CAMERA == requestCode) {
      if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
        launchCamera();
        return;
      }
      msg = "Camera permission access failed!";
    } else {
      return;
    }

    Log.e(TAG, msg);
  }

  @Override
  public void onStart() {
    super.onStart();

    DisplayMetrics metrics = new DisplayMetrics();
    getDialog().getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

    // The dialog is a square whose side is 90% of the screen height. For example, 1200 px gives
    // 1080 × 1080.
    int sz = (int)(metrics.heightPixels * 0.9);
    getDialog().getWindow().setLayout(sz, sz);
  }


  private List<ResolveInfo> queryCropApps(Intent cropIntent) {
    PackageManager pm = getActivity().getPackageManager();
    List<ResolveInfo> list =
            pm.queryIntentActivities(cropIntent, PackageManager.MATCH_DEFAULT_ONLY);

    return list;
  }

  private void addBitmapPhoto(Bitmap bmp) {
    // Gets a free name, then saves. Only when PhotoStore returns a URI is the item appended, and
    // then the new last position, photos.size() - 1, is notified.
    String name = PhotoStore.getInstance().nextAvailableName();
    Uri uri = PhotoStore.getInstance().saveBitmap(bmp, name);
    if (null != uri) {
      PhotoItem newPhoto = new PhotoItem();
      newPhoto.setLabel(name);
      newPhoto.setUri(uri);
      photos.add(newPhoto);
      adapter.notifyItemInserted(photos.size() - 1);
    }
  }

  private void cropPhoto(Uri uri) {
    ContextWrapper contextWrapper = new ContextWrapper(getContext());
    File path = contextWrapper.getDir("tmp", Context.MODE_PRIVATE);

    // The crop output goes to a private "tmp" directory under a timestamped PNG name.
    // onActivityResult reads this file on success and deletes it on cancel.
    tempImageFile = new File(path, "IMG_" + System.currentTimeMillis() + ".png");
    if (null == tempImageFile)
      return;

    Uri destUri = PhotoStore.getInstance().getUri(tempImageFile);

    Intent cropIntent = new Intent("com.android.camera.action.CROP");
    cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    cropIntent.putExtra("crop", "true");
    cropIntent.putExtra("scale", true);
    // With return-data false and the "output" extra, the cropper is asked to write a PNG to
    // destUri rather than hand back bitmap data.
    cropIntent.putExtra("return-data", false);

    cropIntent.setDataAndType(uri, "image/*");
    cropIntent.putExtra("output", destUri);
    cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());

    List<ResolveInfo> list = queryCropApps(cropIntent);
    if (null != list && !list.isEmpty()) {
      // Every matching crop app is granted write access to destUri so it can store its result.
      // With no handler the crop is skipped and only logged.
      for (ResolveInfo resInfo : list) {
        String packageName = resInfo.activityInfo.packageName;
        getActivity().grantUriPermission(packageName, destUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      }
      startActivityForResult(cropIntent, REQUEST_IC_CROP);
    } else
      Log.e(TAG, "no app can crop image");
  }

  private void resetPending() {
    // -1 means no action, and the focus listener only acts on values above 0.
    pendingAction = -1;
    photoUri = null;
    photoName = "";
  }

  private void handlePendingAction() {
    FragmentManager fm;
    Fragment prev;

    // 2006 and 2007 resume the camera and gallery flows. 2001 crops photoUri, 2002 opens the
    // rename dialog and 2005 applies newName. 2003 deletes the item at photoIndex, and other
    // values do nothing.
    switch (pendingAction) {
      case 2006:
        requestCameraPermission();
        break;

      case 2007:
        pickImageWithPermission();
        break;

      case 2001:
        cropPhoto(photoUri);
        break;

      case 2002:
        fm = getFragmentManager();
        prev = fm.findFragmentByTag("rename_photo_fragment");
        if (null != prev)
          return;

        if (null == renamePhotoDialog)
          renamePhotoDialog = new RenamePhotoDialog();

        renamePhotoDialog.setCurrentName(photoName);
        renamePhotoDialog.show(fm, "rename_photo_fragment");
        break;

      case 2005:
        PhotoItem pi = photos.get(photoIndex);
        // The label in the list changes only when PhotoStore reports that the rename succeeded.
        if (PhotoStore.getInstance().renameEdit(pi.getPath(), newName)) {
          photos.get(photoIndex).setLabel(newName);
          adapter.notifyItemChanged(photoIndex);
        }
        break;

      case 2003:
        pi = photos.get(photoIndex);
        // Removes the entry from storage and from the list. notifyDataSetChanged rebinds every
        // cell because later items shift down one position.
        PhotoStore.getInstance().removeEntry(pi.getPath());
        photos.remove(photoIndex);
        adapter.notifyDataSetChanged();
        break;

      default:
        break;
    }

    // Cleared after handling so that the next focus gain does not repeat the same action.
    pendingAction = -1;
  }

  private void pickImage() {
    Intent pickIntent = new Intent(Intent.ACTION_PICK);
    pickIntent.setType("image/*");
    pickIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/jpeg", "image/png"});
    startActivityForResult(pickIntent, REQUEST_IC_PICK);
  }

  private static PhotosDialog instance;
  private AddPhotoDialog addPhotoDialog;
  private EditPhotoDialog editPhotoDialog;
  private BlocklyActivity2 listener;
  private RenamePhotoDialog renamePhotoDialog;

  private List<PhotoItem> photos;
  private PhotoAdapter adapter;
  private RecyclerView recyclerView;

  private View rootView;
  private File tempImageFile;

  private int addButtonCenterX;
  private int addButtonCenterY;
  private Uri photoUri;
  private String photoName;
  private int photoIndex;
  /**
   * -1 marks no pending action; real codes are above 2000.
   */
  private int pendingAction = -1;
  private String newName;

  private Button doneButton;
  private Button addButton;

  /**
   * These request codes tell results apart in onActivityResult and onRequestPermissionsResult, so
   * each must stay distinct.
   */
  private static final int REQUEST_IC_CROP = 1002;
  private static final int REQUEST_IC_CAPTURE = 1001;
  private static final int REQUEST_IC_PICK = 1003;
  private static final int MY_PERMISSION_ON_CAMERA = 1000;
  private static final int MY_PERMISSION_ON_PICK = 1004;

  private static final String TAG = "SK_MyPhotos";



  /**
   * Spreads a fixed gap across grid cells so that every gap between neighbouring columns adds up
   * to the same spacing.
   */
  private class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private int spanCount;
    private int spacing;
    private boolean includeEdge;

    public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
      this.spanCount = spanCount;
      this.spacing = spacing;
      this.includeEdge = includeEdge;
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
      int position = parent.getChildAdapterPosition(view); // item position
      int column = position % spanCount; // item column

      if (includeEdge) {
        // Edge mode gives the outer sides a full gap. With 4 columns and spacing 10, column 0 gets
        // left 10 and right 2, column 1 gets left 8, and 2 + 8 = 10.
        outRect.left = spacing - column * spacing / spanCount;
        outRect.right = (column + 1) * spacing / spanCount;

        if (position < spanCount) { // top edge
          outRect.top = spacing;
        }
        outRect.bottom = spacing; // item bottom
      } else {
        // With 4 columns and spacing 10, integer division gives left/right values of 0/8, 2/5, 5/3
        // and 7/0. Each inner gap is 8+2, 5+5 or 3+7, which is 10, and the outer sides stay 0.
        outRect.left = column * spacing / spanCount;
        outRect.right = spacing - (column + 1) * spacing / spanCount;

        // Only rows after the first get top spacing, so the first row sits flush to the top.
        if (position >= spanCount) {
          outRect.top = spacing; // item top
        }
      }
    }
  }
}
