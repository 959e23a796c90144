/*
 * Lets the user pick a gallery JPEG or take a camera photo, shows it in a square zoomable viewer,
 * crops it, saves the crop as a JPEG and uploads it. onCreate reads the intent extras, sizes the
 * root view to a square of screen width and requests permissions, and the granted listener starts
 * the picker with request code 1 or the camera with request code 2. onActivityResult decodes the
 * result and loads it into the viewer with crop padding from getImageSizePx. The OK button saves
 * and uploads the crop, and the upload callback, on the main looper, then either sets a group
 * avatar, sets the user's own avatar, or returns the file id to the caller.
 */
package tv.ip.my.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.call.audio.AppController;
import app.call.audio.JsonResponseCallback;
import app.storage.ChatDatabase;
import app.ui.listeners.BaseActivity;
import app.util.ChatNotification.NotificationType;
import app.util.FileUtils;
import app.util.ProgressDialogManager;
import app.util.ProgressDialogManager.DialogType;

import app.util.MessageActions;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.mano.R;
import tv.ip.my.util.ZoomableImageView;
import tv.ip.permission.PermissionListener;

public class CropImageActivity extends BaseActivity {
	public final static int DEFAULT_VALUE = 0;
	/**
	 * With isGroup true and no groupId, the uploaded file id is returned to the caller instead of
	 * being set as a group avatar.
	 */
	public boolean isGroup = false;
	public String groupId = null;
	public boolean takePhoto = false;
	/**
	 * When set for a non-group image, the file id is returned to the caller rather than sent to
	 * setAvatarId.
	 */
	public boolean onlyUpload = false;

	public ZoomableImageView imageViewer;
	public RelativeLayout rootView;
	/**
	 * Written by the camera listener before the camera starts and read back in onActivityResult
	 * for request code 2.
	 */
	public String takenPhotoPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the value is already in place when the base class's
		// onCreate runs.
		autoUpdateLocation = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			isGroup = extras.getBoolean("EXTRA_IS_GROUP", false);
			groupId = extras.getString("EXTRA_GROUP_ID", null);
			takePhoto = extras.getBoolean("EXTRA_TAKE_PHOTO", false);
			onlyUpload = extras.getBoolean("EXTRA_ONLY_UPLOAD", false);
		}
		imageViewer = (ZoomableImageView) findViewById(R.id.imageViewer);
		rootView = (RelativeLayout) findViewById(R.id.root_view);
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Makes the viewer area a square as wide as the screen; a 1080 px wide display gives 1080
		// by 1080.
		rootView.setLayoutParams(new RelativeLayout.LayoutParams(size.x, size.x));
		ImageButton btnBack = (ImageButton) CropImageActivity.this.findViewById(R.id.btn_back);
		ImageButton btnOk = (ImageButton) CropImageActivity.this.findViewById(R.id.btn_ok);
		if (btnBack != null) {
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CropImageActivity.this.finish();
				}
			});
		}
		if (btnOk != null) {
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Bitmap cropped = imageViewer.getCroppedBitmap();
					if (cropped != null) {
						String sdCard = FileUtils.getStoragePath(CropImageActivity.this);
						// The file name joins a random number below 9999999 and the current time
						// in milliseconds with an underscore.
						String randomNum = String.format("%d_%d", (new Random()).nextInt(9999999), System.currentTimeMillis());
						String path = MessageActions.saveBitmap(cropped, sdCard, randomNum, "image/jpeg");
						if (path != null) {
							final File file = new File(path);
							Callback uploadFileCallback = new Callback() {
								@Override
								public void onResponse(Call call, final Response response) {
									String json;
									try {
										// If the body cannot be read, "{}" is used, which later
										// fails getString("id") and ends in the JSONException
										// handler.
										json = response.body().string();
									} catch (IOException e) {
										e.printStackTrace();
										json = "{}";
									}
									// Only responses whose request is tagged as a file upload are
									// handled.
									if (call.request().tag() == NotificationType.NOTIFICATION_UPLOAD_FILE) {
										final String json_param = json;
										// The result handling is posted to the main looper because
										// it touches dialogs, results and finish.
										Handler mainHandler = new Handler(AppController.instance.context.getMainLooper());
										Runnable myRunnable = new Runnable() {
											@Override
											public void run() {
												// An unsuccessful response does nothing here, so the
												// progress dialog stays until it is dismissed or
												// times out.
												if(response.isSuccessful()) {
													try {
														JSONObject obj = new JSONObject(json_param);
														// getString throws JSONException when a key is
														// absent, so a missing id or file_full_url skips
														// every branch below.
														final String fileId = obj.getString("id");
														// the response must also carry the file URL
														obj.getString("file_full_url");
														// Four outcomes: group with id sets the group
														// avatar, group without id returns the id,
														// onlyUpload returns the id, otherwise the user's
														// own avatar is set.
														if(isGroup) {
															if(groupId != null) {
																AppController.instance.notificationController.setGroupAvatar(fileId, groupId, new JsonResponseCallback() {
																	@Override
																	public void onSuccess(Object json, NotificationType type) {
																		// The screen only closes when the callback reports
																		// the matching set-group-avatar type.
																		if(NotificationType.NOTIFICATION_SET_GROUP_AVATAR_ID == type) {
																			dismissAuthDialog();
																			CropImageActivity.this.finish();
																		}
																	}
																});
															}
															else {
																Intent reply = new Intent();
																reply.putExtra("EXTRA_FILE_ID", fileId);
																setResult(RESULT_OK, reply);
																CropImageActivity.this.finish();
															}
														}
														else {
															if(onlyUpload) {
																Intent reply = new Intent();
																reply.putExtra("EXTRA_FILE_ID", fileId);
																setResult(RESULT_OK, reply);
																CropImageActivity.this.finish();
															}
															else {
																AppController.instance.notificationController.setAvatarId(fileId, new JsonResponseCallback() {
																	@Override
																	public void onSuccess(Object json, NotificationType type) {
																		if(NotificationType.NOTIFICATION_SET_AVATAR_ID == type) {
																			dismissAuthDialog();
																			CropImageActivity.this.finish();
																		}
																	}

																});
															}

															// Runs for both non-group cases, including
															// onlyUpload, so the new id is stored in the server
															// info and in the local database under the user's
															// own nick.
															AppController.instance.settings.serverInfo.setAvatarId(fileId, true);
															ChatDatabase.instance.setUserAvatarId(AppController.instance.getOwnNick(), fileId);
														}
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}
											}
										};
										mainHandler.post(myRunnable);
									}
								}
								@Override
								public void onFailure(Call call, IOException iOException) {

								}
							};
							// The upload starts before the progress dialog is shown; the dialog is
							// shown with 120 * 1000 = 120000, and onDismiss2 shows a toast if it
							// times out.
							controller.notificationController.uploadFile(file, "image/jpeg", 0L, false, true, true, uploadFileCallback, null);
							showAuthDialog(DialogType.DIALOG_TYPE_MAS_REQUEST, 120 * 1000);
						} else {
							// Saving the cropped bitmap produced no path, so an error dialog
							// replaces any open one.
							CropImageActivity.this.dismissAuthDialog();
							CropImageActivity.this.deprecatedDialog = new AlertDialog.Builder(CropImageActivity.this).setTitle(R.string.app_name)
									.setMessage(R.string.failed_to_save_image).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											CropImageActivity.this.deprecatedDialog.cancel();
										}
									}).show();
						}
					} else {
						// The viewer returned no cropped bitmap, so the invalid-image dialog is
						// shown instead.
						CropImageActivity.this.dismissAuthDialog();
						CropImageActivity.this.deprecatedDialog = new AlertDialog.Builder(CropImageActivity.this).setTitle(R.string.app_name)
								.setMessage(R.string.invalid_image).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										CropImageActivity.this.deprecatedDialog.cancel();
									}
								}).show();
					}
				}
			});
		}
		// Camera mode needs storage and camera permission, gallery mode only storage; each granted
		// listener starts its own request code.
		if(takePhoto) {
			requestPermissions(cameraPermissionListener, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		}
		else {
			requestPermissions(galleryPermissionListener, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 comes from the gallery picker, 2 from the camera.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				// An OK result without data closes the screen.
				if (data == null) {
					finish();
					return;
				}
				Uri selectedImage = data.getData();
				// Index DEFAULT_VALUE (0) is the file path column and index 1 the MIME type.
				String[] filePathColumn = {"_data", "mime_type"};
				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				// Any failure here, such as a null cursor or a missing MIME type, shows the
				// invalid-file dialog, whose close button reopens the gallery.
				try {
					int columnIndex;
					cursor.moveToFirst();
					int pathColumnIndex = cursor.getColumnIndex(filePathColumn[DEFAULT_VALUE]);
					int mimeTypeColumnIndex = cursor.getColumnIndex(filePathColumn[1]);
					String picturePath = cursor.getString(pathColumnIndex);
					String mimeType = cursor.getString(mimeTypeColumnIndex);
					cursor.close();
					// A non-image MIME type closes the screen.
					if (mimeType.startsWith("image")) {
						Bitmap bitmap = MessageActions.decodeScaledBitmap(picturePath, 1280, 1280);
						if (bitmap == null) {
							Toast.makeText(this, R.string.load_image_failed, Toast.LENGTH_SHORT).show();
							finish();
							return;
						}
						// The same padding from getImageSizePx is used on both axes.
						columnIndex = getImageSizePx();
						imageViewer.cropPaddingX = columnIndex;
						imageViewer.cropPaddingY = columnIndex;
						imageViewer.setDefaultScale(1);
						imageViewer.setBitmap(bitmap);
					} else {
						finish();
					}
				} catch (Exception e) {
					dismissAuthDialog();
					deprecatedDialog = new AlertDialog.Builder(this).setTitle(R.string.invalid_file)
						.setMessage(R.string.only_jpeg_images_are_accepted)
						.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
								requestPermissions(galleryPermissionListener, Manifest.permission.WRITE_EXTERNAL_STORAGE);
							}
						})
						.setCancelable(false)
						.show();
					}
				// Returning here skips the finish at the end, so the screen stays open with the
				// chosen image.
				return;
			}
		}
		else if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				Bitmap bitmap = MessageActions.decodeScaledBitmap(takenPhotoPath, 1280, 1280);
				if (bitmap == null) {
					Toast.makeText(this, R.string.load_image_failed, Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				int newWidth = getImageSizePx();
				imageViewer.cropPaddingX = newWidth;
				imageViewer.cropPaddingY = newWidth;
				imageViewer.setDefaultScale(1);
				imageViewer.setBitmap(bitmap);

				File file = new File(takenPhotoPath);
				// The temporary camera file is deleted once it has been decoded into the bitmap.
				file.delete();
				return;
			}
		}
		else {
			// Unknown request codes are ignored and the screen stays open.
			return;
		}
		// Reached when request 1 or 2 returns a result other than OK, such as a cancelled picker
		// or camera.
		finish();
	}

    @Override
    public void onDismiss2(ProgressDialogManager holder, boolean dialogTimedOut) {
        // Only a timed-out upload progress dialog produces the failure toast.
        if(holder.dialogType == DialogType.DIALOG_TYPE_MAS_REQUEST && dialogTimedOut) {
            Toast.makeText(this, R.string.upload_failed, Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Scales 52 by the screen width in dp over 360 dp, with the dp width truncated. A 1080 px
	 * screen at density 3 is 360 dp and gives 52; a 1440 px screen at density 3.5 is 411 dp, so
	 * 360 / 411 ≈ 0.876 and 52 / 0.876 gives 59.
	 */
	public final int getImageSizePx() {
		float dpWidth = this.getResources().getDisplayMetrics().density;
		float screenWidth = (int) (getResources().getDisplayMetrics().widthPixels / dpWidth);
		float densityNf = 360f / screenWidth;
		return (int)(52 / densityNf);
	}

	public PermissionListener cameraPermissionListener = new PermissionListener() {
		@Override
		public void onPermissionGranted() {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// If no app handles the capture intent, nothing is started and the screen stays open
			// with an empty viewer.
			if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

				try {
					File f = File.createTempFile("take_photo_" + timeStamp, // prefix //$NON-NLS-1$
							".jpg", // suffix //$NON-NLS-1$
							CropImageActivity.this.getExternalFilesDir(null) // directory
					);

					// Saved before the camera starts because onActivityResult only receives the
					// result code, and decodes from this path.
					takenPhotoPath = f.getAbsolutePath();

					// The authority string must match the FileProvider declared for the app, or
					// getUriForFile throws.
					Uri photoURI = FileProvider.getUriForFile(CropImageActivity.this, "tv.ip.mano.fileprovider", f);
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
					// setFlags replaces any existing flags with just the read grant for the output
					// URI.
					takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivityForResult(takePictureIntent, 2);
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}

		@Override
		public void onPermissionDenied(ArrayList<String> permissions) {
			// Refused camera or storage permission closes the screen.
			finish();
		}
	};

	public PermissionListener galleryPermissionListener = new PermissionListener() {
		@Override
		public void onPermissionGranted() {
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// Narrows the picker to JPEG images from external image storage.
			photoPickerIntent.setType("image/jpeg"); //$NON-NLS-1$
			try {
				startActivityForResult(photoPickerIntent, 1);
			} catch (ActivityNotFoundException activityNotFoundException) {
				// Without a gallery app only a toast appears, and the screen stays open.
				Toast.makeText(CropImageActivity.this, R.string.gallery_app_not_found, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onPermissionDenied(ArrayList<String> permissions) {
			// Refused storage permission closes the screen.
			finish();
		}
	};

}
