package tv.ip.my.wallet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.listeners.BaseActivity;
import app.util.FileUtils;
import app.util.ProgressDialogManager;
import app.wallet.ReceiptCreateOrderCallback;
import app.wallet.ReceiptUploadCallback;
import app.wallet.WalletManager;
import tv.ip.permission.PermissionListener;

// Second step of a redemption whose season requires a receipt (OrderFormActivity, request 3): photo of the receipt, then the order
public class ReceiptActivity extends BaseActivity implements WalletManager.Listener
{
    public String documentId;
    public String seasonId;

    public View imageViewRoot;
    public SimpleDraweeView imageView;
    public Button uploadButton;

    public String photoPath = "";
    public String imageUri = "";
    public String imageId = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        documentId = getIntent().getStringExtra("document_id");
        seasonId = getIntent().getStringExtra("season_id");
        // Both extras are required for the order; without them the screen closes.
        if (documentId == null || seasonId == null)
        {
            finish();
            return;
        }
        setContentView(tv.ip.mano.R.layout.activity_receipt);

        findViewById(tv.ip.mano.R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(tv.ip.mano.R.id.txt_full_name)).setText(getIntent().getStringExtra("full_name"));
        ((TextView) findViewById(tv.ip.mano.R.id.txt_cpf)).setText(getIntent().getStringExtra("cpf"));

        imageViewRoot = findViewById(tv.ip.mano.R.id.image_view_root);
        imageView = findViewById(tv.ip.mano.R.id.image_view);
        uploadButton = findViewById(tv.ip.mano.R.id.btn_upload);
        imageViewRoot.setVisibility(View.GONE);

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Camera capture starts only once both permissions are granted.
                requestPermissions(cameraPermissionListener, "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA");
            }
        });

        findViewById(tv.ip.mano.R.id.btn_create_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An order needs an uploaded image id; it is cleared whenever a new upload starts.
                if (imageId.isEmpty())
                {
                    showMessageDialog("", getString(tv.ip.mano.R.string.receipt_upload_image));
                    return;
                }
                WalletManager.Season season = WalletManager.getInstance().findSeason(seasonId);
                try
                {
                    JSONObject payload = new JSONObject();
                    payload.put("document_id", documentId);
                    payload.put("season_id", seasonId);
                    payload.put("target", controller.getLoginUser());
                    // The season's balance, or 0 when it can no longer be found.
                    payload.put("from_value", season != null ? season.balance : 0);
                    payload.put("image_id", imageId);

                    // Progress stays up until onLoadResult dismisses it.
                    showAuthDialog(ProgressDialogManager.DialogType.DIALOG_TYPE_MAS_REQUEST, 60000);
                    WalletManager.getInstance().sendOrder(payload, new ReceiptCreateOrderCallback(ReceiptActivity.this));
                }
                catch (JSONException e)
                {
                    // Built before the progress dialog, so a JSON failure sends nothing and shows
                    // no dialog.
                    e.printStackTrace();
                }
            }
        });
    }

    public PermissionListener cameraPermissionListener = new PermissionListener()
    {
        @Override
        public void onPermissionGranted()
        {
            // The permission result can arrive after the screen started closing.
            if (isFinishing())
                return;
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With no camera app nothing happens.
            if (intent.resolveActivity(getPackageManager()) == null)
                return;
            File photoFile = null;
            try
            {
                String imageFileName = "take_photo_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                // createTempFile adds a random part to the timestamp prefix; this folder must be
                // covered by the FileProvider authority for getUriForFile.
                photoFile = File.createTempFile(imageFileName, ".jpg", getExternalFilesDir(null));
                // Read by onActivityResult once the camera returns.
                photoPath = photoFile.getAbsolutePath();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
            if (photoFile != null)
            {
                Uri photoURI = FileProvider.getUriForFile(ReceiptActivity.this, "tv.ip.mano.fileprovider", photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Request 2 is the one onActivityResult checks.
                startActivityForResult(intent, 2);
            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions)
        {
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // photoPath stays empty when the file could not be created.
        if (requestCode == 2 && resultCode == RESULT_OK && !photoPath.isEmpty())
        {
            // The path returned by resizeImage is uploaded, then the capture at photoPath is
            // deleted.
            uploadImageFile(FileUtils.resizeImage(this, photoPath, 1280, 1280, controller.getLoginUser(), "image/jpeg"));
            new File(photoPath).delete();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public final void uploadImageFile(String filepath)
    {
        // No file: the upload button stays visible and no upload starts.
        if (filepath == null || filepath.isEmpty())
            return;
        // The previous id is cleared so an order cannot use an old image during the upload.
        imageId = "";
        imageUri = "file://" + filepath;
        uploadButton.setVisibility(View.GONE);

        showAuthDialog(ProgressDialogManager.DialogType.DIALOG_TYPE_MAS_REQUEST, 60000);
        WalletManager.getInstance().uploadFile(new File(filepath), new ReceiptUploadCallback(this));
    }

    // the account reloaded after the order: back to OrderFormActivity, which shows its success view
    @Override
    public void onLoadResult(final WalletManager.LoadResult result)
    {
        // The reload can finish after the screen has closed.
        if (isActivityGone())
            return;
        dismissAuthDialog();
        if (result == WalletManager.LoadResult.NETWORK_ERROR)
        {
            // The screen stays open on a network error, so the order can be sent again.
            Toast.makeText(this, tv.ip.mano.R.string.networkError, Toast.LENGTH_SHORT).show();
            return;
        }
        setResult(RESULT_OK);
        finish();
    }

    public final void showMessageDialog(String title, String message)
    {
        dismissAuthDialog();
        // Only one message dialog is shown at a time.
        if (deprecatedDialog != null)
            deprecatedDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null && !title.isEmpty())
        {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        deprecatedDialog = builder.show();
    }
}
