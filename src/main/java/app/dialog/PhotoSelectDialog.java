/*
 * Lets the user pick a photo from the library or take one with the camera, then hands the decoded
 * image to a crop fragment. Each option records the tapped view and asks PermissionHelper to start
 * its flow. Permission events replay that tap. onActivityResult turns the returned path or URI
 * into a bitmap, pushes the cropper and closes the dialog.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.eventbus.Event2;
import app.events.AppEvent;

import com.miraro.connected.R;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.main.PermissionHelper;
import com.miraro.connected.product.FragmentCropPhoto;
import com.miraro.connected.utilities.AppUtils;

public class PhotoSelectDialog extends BaseDialog
{
	private final FragmentCropPhoto.CropListener cropCallback;
	private String selectedPath = "";
	/**
	 * Path returned by takePhoto; the camera result reads it back as the image source.
	 */
	private String capturedPath = "";
	/**
	 * The option the user last tapped, replayed by accept after a permission change; it stays null
	 * until either option is tapped.
	 */
	private View clickedView;




	/**
	 * Does nothing for a null or empty path, or when decoding yields no bitmap. Otherwise it
	 * decodes in ARGB_8888 with 1024 by 1024 passed as the size bounds, and the cleanup flag
	 * becomes the cropper's retake setting.
	 */
	private void openCropper(String path, boolean cleanup)
	{
		if (path != null && !path.equals(""))
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;

			Bitmap bitmap = AppUtils.decodeScaledBitmap(path, options, 1024, 1024);
			if (bitmap != null)
			{
				FragmentCropPhoto fragmentCropPhoto = FragmentCropPhoto.newInstance(cropCallback);
				fragmentCropPhoto.setRetake(cleanup);
				fragmentCropPhoto.setBitmap(bitmap);
				NavigationController.getInstance().pushFragment(fragmentCropPhoto);
			}
		}
	}




	private void setupCancelButton()
	{
		TextView cancelButton = findViewById(R.id.cancelTextView);
		cancelButton.setOnClickListener((View v) ->
			{
				onCancelClicked(v);
			});
	}




	private void setupPhotoLibraryButton()
	{
		LinearLayout photoLibraryLayout = findViewById(R.id.photoLibraryLinearLayout);
		photoLibraryLayout.setOnClickListener((View v) ->
			{
				onPhotoLibraryClicked(v);
			});
	}




	private void setupTakePhotoButton()
	{
		LinearLayout takePhotoLayout = findViewById(R.id.takePhotoLinearLayout);
		takePhotoLayout.setOnClickListener((View v) ->
			{
				onTakePhotoClicked(v);
			});
	}




	private void onCancelClicked(View v)
	{
		dismissDelayed();
	}




	private void onPhotoLibraryClicked(View v)
	{
		clickedView = v;
		PermissionHelper.getInstance().pickPhoto();
	}




	private void onTakePhotoClicked(View v)
	{
		clickedView = v;
		capturedPath = PermissionHelper.getInstance().takePhoto();
	}




	public void initContent()
	{
		View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_select_photo, null);

		setContentView(contentView);
		setupTakePhotoButton();
		setupPhotoLibraryButton();
		setupCancelButton();
	}




	@Override
	public boolean accept(Event2 input)
	{
		AppEvent appEvent = input.getEnumOfType(AppEvent.class);
		if (appEvent != null)
		{
			switch (appEvent)
			{
				// A storage change replays the tap only if storage is now granted, and a camera
				// change only if the camera is. The combined event falls through to the check
				// below, which replays on either.
				case STORAGE_PERMISSION_CHANGED:
					if (PermissionHelper.getInstance().isStorageGranted())
					{
						clickedView.performClick();
					}
					return false;
				case CAMERA_PERMISSION_CHANGED:
					if (PermissionHelper.getInstance().isCameraGranted())
					{
						clickedView.performClick();
					}
					return false;
				case CAMERA_AND_STORAGE_PERMISSION_CHANGED:
					break;
				default:
					return false;
			}

			// Camera related permission changes retry the click when either permission is granted
			if (PermissionHelper.getInstance().isCameraGranted() || PermissionHelper.getInstance().isStorageGranted())
			{
				clickedView.performClick();
			}
		}
		return false;
	}




	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Activity activity = ActivityMain.getCurrentActivity();
		// Request 7 uses the path recorded by takePhoto, request 6 the URI in the returned data.
		if (requestCode == 7 && resultCode == Activity.RESULT_OK)
		{
			selectedPath = capturedPath;
			// Camera images open the cropper with retake set; library images open it without.
			openCropper(selectedPath, true);
			dismiss();
		}
		else if (requestCode == 6 && resultCode == Activity.RESULT_OK)
		{
			if (PermissionHelper.getInstance().isQOrLater())
			{
				// When isQOrLater is true, the URI string itself is passed on as the path;
				// otherwise the URI is resolved to a file path first.
				selectedPath = data.getData().toString();
			}
			else
			{
				selectedPath = AppUtils.getRealPathFromUri(data.getData());
			}
			openCropper(selectedPath, false);
			activity.overridePendingTransition(0, 0);
			dismiss();
		}
		else
		{
			// Any other result leaves the dialog open and plays the overlap slide-out transition
			// instead.
			activity.overridePendingTransition(R.anim.overlap_in_from_left, R.anim.overlap_out_to_right);
		}
	}




	public PhotoSelectDialog(Context context, FragmentCropPhoto.CropListener callback)
	{
		super(context);

		this.cropCallback = callback;

		initContent();

		show();
	}
}
