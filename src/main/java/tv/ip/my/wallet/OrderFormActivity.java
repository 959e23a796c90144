/*
 * Lets the user pick a stored identity profile, or fill in and check a new one, to redeem the
 * balance of the wallet season named by the "id" extra. onCreate finds the views and wires the
 * listeners. The spinner position in selectedIndex then decides what the create-order button does:
 * a stored profile goes through sendDocumentRequest, and the trailing "create new" entry goes
 * through submitNewDocument, which validates the fields and POSTs them. Photos flow from the
 * permission listener to the camera, then to onActivityResult, where they are resized and handed
 * to uploadImageFile. The upload state lives in uploadedImageId and uploadedImageUri. The success
 * view is shown either from onLoadResult or when ReceiptActivity returns OK.
 */
package tv.ip.my.wallet;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.FileProvider;

import com.facebook.drawee.view.SimpleDraweeView;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.call.audio.AppController;
import app.chat.ui.DatePickerDialog2;
import app.ui.listeners.BaseActivity;
import app.util.ChatNotification;
import app.util.CpfPatterns;
import app.util.FileUtils;
import app.util.Logger2;
import app.util.ProgressDialogManager;
import app.wallet.ApiClient;
import app.wallet.OrderFormCreateOrderCallback;
import app.wallet.OrderFormDismissListener;
import app.wallet.OrderFormDocumentCallback;
import app.wallet.OrderFormUploadCallback;
import app.wallet.WalletManager;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.activities.MyImageViewActivity;
import tv.ip.permission.PermissionListener;

public class OrderFormActivity extends BaseActivity implements DatePickerDialog2.OnDateSetListener, WalletManager.Listener
{
    /**
     * Season looked up by the "id" extra; onCreate finishes before building any view when it stays
     * null, so every listener can use it without a null check.
     */
    public WalletManager.Season wallet;
    /**
     * True when the season does not require a receipt; it controls whether the photo attachment is
     * shown and whether submitNewDocument demands an uploaded image id.
     */
    public boolean isNewDocument;
    /**
     * Shared profile list from WalletManager. Position i of the spinner is documents.get(i), and
     * position documents.size() is the extra "create new" entry.
     */
    public List<WalletManager.Profile> documents;
    public AppCompatSpinner docsSpinner;
    /**
     * Current spinner position. A value equal to documents.size() means the user is entering a new
     * document.
     */
    public int selectedIndex;

    public View docSelectView;
    public EditText fullNameInput;
    public EditText cpfInput;
    public EditText birthDateInput;
    public EditText emailInput;
    public EditText zipcodeInput;
    public EditText addressInput;
    public EditText complementInput;
    public EditText neighborhoodInput;
    public EditText cityInput;
    public EditText stateInput;
    public EditText countryInput;

    public View attachView;
    public SimpleDraweeView imageView;
    public View imageViewRoot;
    public Button removeButton;
    public Button uploadButton;
    public Button createOrderButton;

    public View orderSuccessView;
    public Button closeButton;

    public AlertDialog infoDialog;

    /**
     * Absolute path of the temp file handed to the camera; onActivityResult reads it for request
     * code 2.
     */
    public String photoPath;
    /**
     * Cleared by uploadImageFile and by the remove button. When isNewDocument is true,
     * submitNewDocument refuses to send while it is empty.
     */
    public String uploadedImageId;
    public String uploadedImageUri;

    /**
     * Set just before a mask watcher calls setText, so the re-entrant onTextChanged records the
     * digits and returns instead of formatting again. The CPF and zip code watchers share this
     * flag.
     */
    public boolean isFormatting;
    /**
     * Digits seen after the last formatting pass. Comparing the new digit count with this one
     * tells typing apart from deleting; both mask watchers read and write it.
     */
    public String lastDigits;

    /**
     * Birth date in milliseconds from the date picker, with 0 meaning unset. It is sent as "birth"
     * for a new document; picking a stored profile fills only the text field, not this value.
     */
    public long birthDate;


    /**
     * Empty strings instead of nulls let the rest of the class test these fields with isEmpty().
     */
    public OrderFormActivity()
    {
        isNewDocument = false;
        selectedIndex = 0;
        photoPath = "";
        uploadedImageId = "";
        uploadedImageUri = "";
        isFormatting = false;
        lastDigits = "";
        birthDate = 0;
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The season id comes from the "id" extra; a missing or empty id leaves wallet null.
        Bundle arguments = getIntent().getExtras();
        if(arguments != null)
        {
            String id = arguments.getString("id", "");
            if(!id.isEmpty())
            {
                wallet = WalletManager.getInstance().findSeason(id);
            }
        }
        if (wallet == null)
        {
            // Returning before setContentView means no view lookup or listener setup runs for an
            // unknown season.
            finish();
            return;
        }
        // Derived once here; resetForm, the spinner listener and submitNewDocument all read it
        // afterwards.
        isNewDocument = !wallet.requiresReceipt;
        documents = WalletManager.getInstance().profiles;

        setContentView(tv.ip.mano.R.layout.activity_order_form);

        TextView title = findViewById(tv.ip.mano.R.id.txt_title);
        title.setText(tv.ip.mano.R.string.order);

        ImageButton backButton = findViewById(tv.ip.mano.R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView balanceText = findViewById(tv.ip.mano.R.id.txt_balance);
        balanceText.setText(wallet.formatBalance(true));

        TextView convertedBalanceText = findViewById(tv.ip.mano.R.id.txt_target_balance);
        convertedBalanceText.setText(wallet.formatConverted(true));

        ImageButton searchButton = findViewById(tv.ip.mano.R.id.btn_open_search);
        searchButton.setVisibility(View.GONE);

        fullNameInput = findViewById(tv.ip.mano.R.id.txt_full_name);
        cpfInput = findViewById(tv.ip.mano.R.id.txt_cpf);
        birthDateInput = findViewById(tv.ip.mano.R.id.txt_birth_date);
        emailInput = findViewById(tv.ip.mano.R.id.txt_email);
        zipcodeInput = findViewById(tv.ip.mano.R.id.txt_cep);
        addressInput = findViewById(tv.ip.mano.R.id.txt_address);
        complementInput = findViewById(tv.ip.mano.R.id.txt_address_complement);
        neighborhoodInput = findViewById(tv.ip.mano.R.id.txt_neighborhood);
        cityInput = findViewById(tv.ip.mano.R.id.txt_city);
        stateInput = findViewById(tv.ip.mano.R.id.txt_state);
        countryInput = findViewById(tv.ip.mano.R.id.txt_country);

        attachView = findViewById(tv.ip.mano.R.id.attach_view);
        imageView = findViewById(tv.ip.mano.R.id.image_view);
        docSelectView = findViewById(tv.ip.mano.R.id.doc_select_view);

        uploadButton = findViewById(tv.ip.mano.R.id.btn_upload);
        createOrderButton =  findViewById(tv.ip.mano.R.id.btn_create_order);

        imageViewRoot = findViewById(tv.ip.mano.R.id.image_view_root);
        removeButton = findViewById(tv.ip.mano.R.id.btn_remove);

        orderSuccessView = findViewById(tv.ip.mano.R.id.order_success_view);
        closeButton = findViewById(tv.ip.mano.R.id.btn_close);

        // Runs before the text watchers are attached, so clearing the CPF and zip code fields here
        // does not trigger masking or touch lastDigits.
        resetForm();

        // Applies the CPF mask while typing; the text set here triggers one more call that is skipped
        cpfInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Only the digits are kept; the mask is rebuilt from them on each change.
                String str = s.toString();
                String num = str.replaceAll("[^0-9]*", "");
                // This is the pass caused by the setText below: remember the formatted digits and
                // stop, which prevents endless recursion.
                if (isFormatting)
                {
                    lastDigits = num;
                    isFormatting = false;
                    return;
                }

                str = "";
                String mask = "###.###.###-##";
                int j = 0;

                for (int i = 0; i < mask.length(); i++)
                {
                    char ch = mask.charAt(i);
                    // A separator is copied when digits were added, or when digits were removed
                    // and some remain. Typing "4" after "123" rebuilds as "123.4". Deleting the
                    // "4" from "123.4" leaves digits "123": at the '.', j equals 3, so the
                    // separator is skipped, charAt(3) fails and the result is "123", with no
                    // trailing dot.
                    if (ch != '#' && num.length() > lastDigits.length() || ch != '#' && num.length() < lastDigits.length() && num.length() != j)
                    {
                        str += ch;
                        continue;
                    }

                    try
                    {
                        // charAt throws once j passes the last digit; the catch below treats that
                        // as the end of input and stops filling the mask.
                        str += num.charAt(j);
                        j++;
                    }
                    catch (Exception ignored)
                    {
                        break;
                    }
                }

                // The flag must be set before setText, because setText calls onTextChanged again
                // synchronously.
                isFormatting = true;
                cpfInput.setText(str);
                // The cursor is moved to the end, since the rebuilt text may be longer or shorter
                // than what was typed.
                cpfInput.setSelection(str.length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Applies the zip code mask while typing
        zipcodeInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                String str = s.toString();
                String num = str.replaceAll("[^0-9]*", "");
                if (isFormatting)
                {
                    lastDigits = num;
                    isFormatting = false;
                    return;
                }

                str = "";
                // Same mask logic as the CPF watcher, with an eight-digit zip code layout; typing
                // "12345" gives "12.345-".
                String mask = "##.###-###";
                int j = 0;

                for (int i = 0; i < mask.length(); i++)
                {
                    char ch = mask.charAt(i);
                    if (ch != '#' && num.length() > lastDigits.length() || ch != '#' && num.length() < lastDigits.length() && num.length() != j)
                    {
                        str += ch;
                        continue;
                    }

                    try
                    {
                        str += num.charAt(j);
                        j++;
                    }
                    catch (Exception ignored)
                    {
                        break;
                    }
                }

                isFormatting = true;
                zipcodeInput.setText(str);
                zipcodeInput.setSelection(str.length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        birthDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    if (isActivityGone())
                    {
                        return;
                    }

                    // With zeroValue at 0 this is the current year minus 12, passed to the picker
                    // together with 1900 as the year limits.
                    int min = zeroValue - 12;
                    Calendar calendar = Calendar.getInstance();
                    int year = calendar.get(Calendar.YEAR);
                    year += min;
                    int minYear = 1900;

                    // A picker fragment already on the back stack is popped first, so repeated
                    // taps do not stack several pickers.
                    if(getSupportFragmentManager().getBackStackEntryCount() > 0)
                    {
                        getSupportFragmentManager().popBackStack();
                    }
                    androidx.fragment.app.FragmentManager ft = getSupportFragmentManager();
                    androidx.fragment.app.FragmentTransaction fragmentTransaction = ft.beginTransaction();
                    fragmentTransaction.add(tv.ip.mano.R.id.root,  DatePickerDialog2.newInstance(birthDate, year, minYear, getResources().getString(tv.ip.mano.R.string.birth_date)));
                    fragmentTransaction.addToBackStack("datee_picker_fragment");
                    // commitAllowingStateLoss avoids the exception a plain commit throws if the
                    // activity state has already been saved; any other failure is only logged.
                    fragmentTransaction.commitAllowingStateLoss();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        ArrayList<String> docsItems = new ArrayList<>();
        for (WalletManager.Profile doc: documents)
        {
            // Entries read "cpf - fullName", in the same order as documents, so spinner positions
            // index straight into the list.
            docsItems.add(doc.cpf.concat(" - ").concat(doc.fullName));
        }
        // The "create new" entry is always last, at index documents.size().
        docsItems.add(getString(tv.ip.mano.R.string.create_new));


        ArrayAdapter<String> docsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, docsItems);
        docsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        docsSpinner =  findViewById(tv.ip.mano.R.id.list_docs);
        docsSpinner.setAdapter(docsAdapter);
        // With no profiles the spinner holds only "create new" at index 0, so the selector is
        // hidden and the form starts in new-document mode.
        if(documents.size() == 0){
            docSelectView.setVisibility(View.GONE);
        }
        docsSpinner.setSelection(selectedIndex);
        docsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
            {
                // The trailing "create new" entry clears and re-enables the form instead of
                // reading from documents.
                if (position >= documents.size())
                {
                    resetForm();
                }
                else
                {
                    WalletManager.Profile doc = documents.get(position);
                    fullNameInput.setText(doc.fullName);
                    // These setText calls pass through the mask watchers, so the stored CPF and
                    // zip code are reformatted as if they had been typed.
                    cpfInput.setText(doc.cpf);
                    String formatedBirth;
                    // A stored birth date of 0 is treated as absent and shown as empty text.
                    if (doc.birthDate == 0L) {
                        formatedBirth = "";
                    } else {
                        DateFormat format = SimpleDateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
                        formatedBirth = format.format(doc.birthDate);
                    }
                    birthDateInput.setText(formatedBirth);
                    emailInput.setText(doc.email);
                    zipcodeInput.setText(doc.zipCode);
                    addressInput.setText(doc.street);
                    complementInput.setText(doc.complement);
                    neighborhoodInput.setText(doc.neighborhood);
                    cityInput.setText(doc.city);
                    stateInput.setText(doc.state);
                    countryInput.setText(doc.country);
                    imageView.setImageURI(Uri.parse(doc.url));

                    // Stored profiles are read-only here; resetForm enables the fields again when
                    // "create new" is chosen.
                    fullNameInput.setEnabled(false);
                    cpfInput.setEnabled(false);
                    birthDateInput.setEnabled(false);
                    emailInput.setEnabled(false);
                    zipcodeInput.setEnabled(false);
                    addressInput.setEnabled(false);
                    complementInput.setEnabled(false);
                    neighborhoodInput.setEnabled(false);
                    cityInput.setEnabled(false);
                    stateInput.setEnabled(false);
                    countryInput.setEnabled(false);
                    // A stored profile's image is previewed only for seasons that take a new
                    // document; the attach controls stay hidden either way.
                    if(isNewDocument){
                        imageViewRoot.setVisibility(View.VISIBLE);
                    }
                    else{
                        imageViewRoot.setVisibility(View.GONE);
                    }
                    attachView.setVisibility(View.GONE);
                    removeButton.setVisibility(View.GONE);
                }
                // Recorded after the form update; the image tap and the create-order button both
                // branch on it.
                selectedIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                // A stored profile opens the viewer with its remote url. In new-document mode the
                // local upload URI is used, and nothing opens when there is none.
                if (selectedIndex < documents.size())
                {
                    intent = new Intent(Objects.requireNonNull(OrderFormActivity.this), MyImageViewActivity.class);
                    intent.putExtra("IMAGE_FILE_URL", documents.get(selectedIndex).url);
                }
                else
                {
                    if (uploadedImageUri.isEmpty())
                    {
                        return;
                    }
                    intent = new Intent(Objects.requireNonNull(OrderFormActivity.this), MyImageViewActivity.class);
                    intent.putExtra("IMAGE_FILE_URI", uploadedImageUri);
                }
                startActivity(intent);

            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the id makes submitNewDocument ask for a new upload before it sends
                // anything.
                uploadedImageId = "";
                uploadedImageUri = "";
                uploadButton.setVisibility(View.VISIBLE);
                imageViewRoot.setVisibility(View.GONE);
                imageView.setImageURI(Uri.EMPTY);
            }
        });

        uploadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // Camera and storage permissions are requested first. On grant,
                // cameraPermissionListener starts the camera; on deny, it closes the activity.
                requestPermissions(cameraPermissionListener, "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA");
            }
        });

        createOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // A stored profile is sent by its id. The "create new" entry, or an empty profile
                // list, goes through full validation in submitNewDocument.
                if (!documents.isEmpty() && selectedIndex < documents.size())
                {
                    try
                    {
                        sendDocumentRequest(OrderFormActivity.this, documents.get(selectedIndex).id);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    try
                    {
                        submitNewDocument(OrderFormActivity.this);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Receipt seasons continue to ReceiptActivity, so the button reads "next" instead of a
        // final redemption label.
        if (wallet.requiresReceipt)
        {
            createOrderButton.setText(tv.ip.mano.R.string.next);
        }
        else
        {
            createOrderButton.setText(tv.ip.mano.R.string.request_redemption);
        }

        orderSuccessView.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageButton infoButton = findViewById(tv.ip.mano.R.id.btn_info);
        infoButton.setOnClickListener(v -> {
            // The help text is filled with the season name, the conversion rate and both formatted
            // balances; Locale.ENGLISH fixes number formatting inside format.
            String infoMsg = String.format(Locale.ENGLISH, getString(tv.ip.mano.R.string.order_help), wallet.getName(), wallet.currencyConversion, wallet.formatBalance(true), wallet.formatConverted(true));
            try {
                AlertDialog.Builder alertD = new AlertDialog.Builder(OrderFormActivity.this, tv.ip.mano.R.style.DialogTransparent);
                @SuppressLint("InflateParams") View v1 = getLayoutInflater().inflate(tv.ip.mano.R.layout.fragment_wallet_can_not_redeem_dialog, null);
                Button dialogClose = v1.findViewById(tv.ip.mano.R.id.btn_close);
                ImageView dialogIcon = v1.findViewById(tv.ip.mano.R.id.icon);
                dialogIcon.setImageResource(tv.ip.mano.R.drawable.ic_info_outline_white_24dp);
                dialogIcon.setColorFilter(AppController.getColor(this, tv.ip.mano.R.color.accentColor));
                TextView msgTv = v1.findViewById(tv.ip.mano.R.id.txt_message);
                alertD.setView(v1);
                msgTv.setText(infoMsg);
                // Kept in a field so it can be dismissed later; any failure while building or
                // showing the dialog is ignored.
                infoDialog = alertD.show();
                dialogClose.setOnClickListener(new OrderFormDismissListener(this));
            }
            catch (Exception ignored) { }
        });

    }

    public PermissionListener cameraPermissionListener = new PermissionListener()
    {
        @Override
        public void onPermissionGranted()
        {
            final Context context = OrderFormActivity.this;

            // A permission result that arrives while the activity is closing is ignored.
            if (isFinishing())
            {
                return;
            }
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            // Without an app that can handle the capture intent, nothing happens and no message is
            // shown.
            if (intent.resolveActivity(context.getPackageManager()) == null) return;
            // Create the File where the photo should go
            File photoFile = null;
            try {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String imageFileName = "take_photo_" + timeStamp;
                File storageDir = context.getExternalFilesDir(null);
                // createTempFile adds its own unique part to the timestamped prefix, so two
                // captures in the same second still get separate files in the app's external files
                // directory.
                photoFile = File.createTempFile(imageFileName, ".jpg", storageDir);
                // Saved for onActivityResult, which resizes this file and then deletes it.
                photoPath = photoFile.getAbsolutePath();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera app receives a content URI from FileProvider rather than a raw path.
                // The authority string must match a provider declared for the app, or
                // getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(context, "tv.ip.mano.fileprovider", photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try
                {
                    // Request code 2 selects the camera branch in onActivityResult; a failure to
                    // launch is only logged.
                    OrderFormActivity.this.startActivityForResult(intent, 2);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions)
        {
            // Refusing the permissions closes the whole order form, not only the attachment step.
            finish();
        }
    };

    @Override
    public void onDateSet(final long milli) {
        // A date later than now is rejected with a message, and the previous birthDate and its
        // text stay unchanged.
        if (milli > Calendar.getInstance().getTimeInMillis()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    showMessageDialog("", getResources().getString(tv.ip.mano.R.string.negative_birth_date_message));
                }
            });
        } else {
            // Stored in milliseconds for the payload, and shown in the long date format of the
            // device locale.
            birthDate = milli;
            String formatedBirth;
            if (milli == 0) {
                formatedBirth = "";
            } else {
                DateFormat format = SimpleDateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
                formatedBirth = format.format(milli);
            }
            birthDateInput.setText(formatedBirth);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results delivered while the activity is closing are dropped.
        if (this.isFinishing())
            return;

        // Code 1 is a picked file whose type comes in the "mime" extra; code 2 is the camera
        // capture started by cameraPermissionListener.
        if (requestCode == 1 || requestCode == 2)
        {
            if (resultCode == RESULT_OK)
            {
                if (requestCode == 1)
                {
                    if (data == null)
                        return;
                    Uri uri = data.getData();

                    String mime = data.getStringExtra("mime");
                    if (mime == null)
                        return;
                    // Images are scaled to fit within 1280 by 1280 before upload; any other type
                    // shows the unsupported-format dialog instead.
                    if (mime.startsWith("image"))
                        uploadImageFile(FileUtils.resizeImage(this, uri.getPath(), 1280, 1280, controller.getLoginUser(), mime));
                    else
                        deprecatedDialog = new AlertDialog.Builder(this)
                                .setTitle(tv.ip.mano.R.string.unsuported_video_format_title)
                                .setMessage(tv.ip.mano.R.string.unsuported_video_format_msg)
                                .setPositiveButton(tv.ip.mano.R.string.close, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                }
                else
                {
                    // photoPath starts as "" rather than null, so this branch runs for every OK
                    // camera result.
                    if (photoPath != null)
                    {
                        // The capture is resized first and the original temp file is deleted only
                        // afterwards; a failed delete is only logged.
                        uploadImageFile(FileUtils.resizeImage(this, photoPath, 1280, 1280, controller.getLoginUser(), "image/jpeg"));
                        try
                        {
                            File f = new File(photoPath);
                            f.delete();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        else if (requestCode == 3)
        {
            if (resultCode == RESULT_OK)
            {
                if (isActivityGone())
                    return;

                dismissAuthDialog();
                orderSuccessView.setVisibility(View.VISIBLE);
            }
        }
    }

    public final void uploadImageFile(String filepath)
    {
        // A null or empty path, as returned when resizing fails, leaves the current upload state
        // untouched.
        if (filepath == null || filepath.isEmpty())
            return;
        // The old id is cleared at once, so a new document cannot be submitted while this upload
        // is still pending. The URI is set now so the preview can use the local file.
        uploadedImageId = "";
        uploadedImageUri = "file://" + filepath;
        uploadButton.setVisibility(View.GONE);

        final File file = new File(filepath);
        Logger2.log("WALLETLOG", "uploadFile ".concat(String.valueOf(file.length())).concat(" bytes"));

        dismissAuthDialog();
        // Any earlier progress dialog is dismissed first so only one is ever shown.
        this.authDialogHolder = ProgressDialogManager.create(this, this, ProgressDialogManager.DialogType.DIALOG_TYPE_MAS_REQUEST, 60000);
        ProgressDialogManager.show(this.authDialogHolder, this);

        // The upload runs through WalletManager, and its result comes back through
        // OrderFormUploadCallback, which holds this activity.
        WalletManager.getInstance().uploadFile(file, new OrderFormUploadCallback(OrderFormActivity.this));
    }

    public static void sendDocumentRequest(OrderFormActivity activity, String documentId) throws JSONException
    {
        // Receipt seasons hand off to ReceiptActivity with the profile id, the name and CPF as
        // shown, and the season id. Request code 3 brings the result back to onActivityResult.
        if (activity.wallet.requiresReceipt)
        {
            Intent intent = new Intent(activity, ReceiptActivity.class);
            intent.putExtra("document_id", documentId);
            intent.putExtra("full_name", activity.fullNameInput.getText().toString());
            intent.putExtra("cpf", activity.cpfInput.getText().toString());
            intent.putExtra("season_id", activity.wallet.getId());
            activity.startActivityForResult(intent, 3);
        }
        else
        {
            JSONObject payload = new JSONObject();
            payload.put("document_id", documentId);
            payload.put("season_id", activity.wallet.getId());
            payload.put("target", activity.controller.getLoginUser());
            // The order always asks for the whole season balance, sent to the logged-in user.
            payload.put("from_value", activity.wallet.balance);

            activity.dismissAuthDialog();
            activity.authDialogHolder = ProgressDialogManager.create(activity, activity, ProgressDialogManager.DialogType.DIALOG_TYPE_MAS_REQUEST, 60000);
            ProgressDialogManager.show(activity.authDialogHolder, activity);

            // The outcome arrives through OrderFormCreateOrderCallback; the progress dialog shown
            // above stays up until something dismisses it.
            WalletManager.getInstance().sendOrder(payload, new OrderFormCreateOrderCallback(activity));
        }
    }

    public static void submitNewDocument(OrderFormActivity activity) throws JSONException
    {
        String fullName = activity.fullNameInput.getText().toString();
        String cpf = activity.cpfInput.getText().toString();
        String birthDate = activity.birthDateInput.getText().toString();
        String email = activity.emailInput.getText().toString();
        String zipCode = activity.zipcodeInput.getText().toString();
        String address = activity.addressInput.getText().toString();
        String complement = activity.complementInput.getText().toString();
        String neighborhood = activity.neighborhoodInput.getText().toString();
        String city = activity.cityInput.getText().toString();
        String state = activity.stateInput.getText().toString();
        String country = activity.countryInput.getText().toString();

        // Every field except the address complement is required; an empty one stops the submit
        // with a single message.
        if (fullName.isEmpty() || cpf.isEmpty() || birthDate.isEmpty() || email.isEmpty()|| zipCode.isEmpty() || address.isEmpty() || neighborhood.isEmpty() || city.isEmpty() || state.isEmpty() || country.isEmpty())
        {
            activity.showMessageDialog("", activity.getString(tv.ip.mano.R.string.order_form_fill_all_required_fields));
            return;
        }

        // CPF check digits: weighted sums of the first 9 and first 10 digits
        boolean isValidCpf = false;
        // The CPF must first match the formatted pattern; dots and the dash are then removed and
        // the 11 digits checked. For 111.444.777-35, the first sum is 1620, 1620 % 11 = 3, which
        // matches the tenth digit. The second sum is 2040, 2040 % 11 = 5, which matches the last
        // digit, so the CPF passes.
        if(CpfPatterns.FORMATTED.matcher(cpf).matches())
        {
            String digits = cpf.replaceAll("-|\\.", "");
            if (digits != null && CpfPatterns.DIGITS.matcher(digits).matches())
            {
                // Exactly 11 characters are read from digits, after it has matched the DIGITS
                // pattern.
                int[] nums = new int[11];
                for(int i = 0; i < 11; ++i)
                {
                    nums[i] = Character.getNumericValue(digits.charAt(i));
                }

                int sum = 0;
                int weight = 100;
                for(int i = 0; i < 9; ++i)
                {
                    sum += nums[i] * weight;
                    weight -= 10;
                }

                int r = sum % 11;
                // Weights of 100 down to 20 are ten times the usual 10 to 2, so sum % 11 already
                // gives the check digit, and a remainder of 10 maps to 0.
                isValidCpf = (r == 10 ? 0 : r) == nums[9];
                if(isValidCpf)
                {
                    sum = 0;
                    weight = 110;
                    for(int i = 0; i < 10; ++i)
                    {
                        sum += nums[i] * weight;
                        weight -= 10;
                    }

                    r = sum % 11;
                    isValidCpf = (r == 10? 0 : r) == nums[10];
                }
            }
        }

        if (!isValidCpf)
        {
            activity.showMessageDialog("", activity.getString(tv.ip.mano.R.string.order_form_invalid_cpf));
            return;
        }
        // Uses the platform email pattern; the empty case was already rejected above.
        boolean isEmailValid = (!TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches());
        if (!isEmailValid)
        {
            activity.showMessageDialog("", activity.getString(tv.ip.mano.R.string.order_form_invalid_email));
            return;
        }
        // New-document seasons need a finished upload; a URI alone, before the upload callback
        // sets the id, is not enough.
        if (activity.isNewDocument && activity.uploadedImageId.isEmpty())
        {
            activity.showMessageDialog("", activity.getString(tv.ip.mano.R.string.order_form_upload_image));
            return;
        }

        // An empty complement is sent as a single space instead of an empty string.
        if (complement.isEmpty())
        {
            complement = " ";
        }
        // The phone comes from the server settings, and ten zeros are sent when it is empty.
        String phone = activity.controller.settings.serverInfo.phoneNumber;
        if (phone.isEmpty())
        {
            phone="0000000000";
        }
        JSONObject payload = new JSONObject();
        payload.put("full_name", fullName);
        payload.put("cpf", cpf);
        // "birth" is the millisecond value from the picker, not the displayed text.
        payload.put("birth", activity.birthDate);
        payload.put("email", email);
        payload.put("phone", phone);
        payload.put("zipcode", zipCode);
        payload.put("street", address);
        payload.put("complement", complement);
        payload.put("neighborhood", neighborhood);
        payload.put("city", city);
        payload.put("state", state);
        payload.put("country", country);
        // image_id is added only for seasons that take a new document.
        if (activity.isNewDocument)
        {
            payload.put("image_id", activity.uploadedImageId);
        }

        activity.dismissAuthDialog();
        activity.authDialogHolder = ProgressDialogManager.create(activity, activity, ProgressDialogManager.DialogType.DIALOG_TYPE_MAS_REQUEST, 60000);
        ProgressDialogManager.show(activity.authDialogHolder, activity);

        WalletManager manager = WalletManager.getInstance();
        OrderFormDocumentCallback callback = new OrderFormDocumentCallback(activity);
        ApiClient apiClient = manager.api;
        // The API token travels as a query parameter on the document endpoint.
        String path = "/ledger/document/?mas_token=" + apiClient.token;
        try
        {
            // req_id is the current time in milliseconds, set just before the request is built.
            payload.put("req_id", System.currentTimeMillis());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), payload.toString());
        Request.Builder builder = new Request.Builder();
        builder.url(apiClient.baseUrl + path);
        // The request reuses the shared client headers; the tag sits on the request object only.
        builder.headers(apiClient.headers);
        builder.method("POST", body);
        builder.tag(ChatNotification.NotificationType.NOTIFICATION_QUIZ);
        Request request = builder.build();
        // In debug builds the full request and body, including personal fields, are written to the
        // log.
        if (AppController.DEBUG)
        {
            Log.d("WALLETLOG", request.toString() + " - body: " + payload.toString());
        }
        // The call is asynchronous; OrderFormDocumentCallback receives the response on the OkHttp
        // thread.
        apiClient.client.newCall(request).enqueue(callback);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onLoadResult(final WalletManager.LoadResult error)
    {
        // The result may arrive off the main thread, so all view work is posted to the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A network error only shows a toast and leaves the form as it is. Every other
                // result closes the progress dialog and shows the success view.
                if(error == WalletManager.LoadResult.NETWORK_ERROR){
                    try
                    {
                        Toast.makeText(OrderFormActivity.this, tv.ip.mano.R.string.networkError, Toast.LENGTH_SHORT).show();
                    }
                    catch (Exception ignored){
                    }
                }
                else
                {
                    // Skips the view changes if the activity has already been torn down.
                    if (isActivityGone())
                        return;

                    dismissAuthDialog();
                    orderSuccessView.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    public final void resetForm(){
        fullNameInput.setText("");
        // When called from the spinner, these clears pass through the mask watchers; during
        // onCreate no watcher is attached yet.
        cpfInput.setText("");
        birthDateInput.setText("");
        emailInput.setText("");
        zipcodeInput.setText("");
        addressInput.setText("");
        complementInput.setText("");
        neighborhoodInput.setText("");
        cityInput.setText("");
        stateInput.setText("");
        // The country field defaults to "Brasil" instead of empty.
        countryInput.setText("Brasil");
        imageView.setImageURI(Uri.EMPTY);

        fullNameInput.setEnabled(true);
        cpfInput.setEnabled(true);
        birthDateInput.setEnabled(true);
        emailInput.setEnabled(true);
        zipcodeInput.setEnabled(true);
        addressInput.setEnabled(true);
        complementInput.setEnabled(true);
        neighborhoodInput.setEnabled(true);
        cityInput.setEnabled(true);
        stateInput.setEnabled(true);
        countryInput.setEnabled(true);
        // In new-document mode the attach controls are shown. A finished upload, with both id and
        // URI set, is previewed and falls through to hide the upload button. With no finished
        // upload, the early return keeps the upload button visible.
        if(isNewDocument){
            attachView.setVisibility(View.VISIBLE);
            removeButton.setVisibility(View.VISIBLE);
            if (!uploadedImageUri.isEmpty() && !uploadedImageId.isEmpty()){
                imageView.setImageURI(Uri.parse(uploadedImageUri));
                imageViewRoot.setVisibility(View.VISIBLE);
            }
            else{
                imageViewRoot.setVisibility(View.GONE);
                uploadButton.setVisibility(View.VISIBLE);
                return;
            }
        }
        else{
            // Seasons without a new document hide every attachment control, and the upload button
            // is hidden below.
            attachView.setVisibility(View.GONE);
            removeButton.setVisibility(View.GONE);
            imageViewRoot.setVisibility(View.GONE);
        }
        uploadButton.setVisibility(View.GONE);
    }

    public final void showMessageDialog(String title, String message){
        // Any progress dialog and any earlier message dialog are closed first, so only one dialog
        // is on screen.
        dismissAuthDialog();
        if (deprecatedDialog != null)
            deprecatedDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // An empty title is left out, so callers passing "" get a message-only dialog.
        if(title != null && !title.isEmpty())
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
        try
        {
            // Kept in deprecatedDialog so the next call can dismiss it; a RuntimeException while
            // showing is logged instead of crashing.
            deprecatedDialog = builder.show();
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Offset added to the date picker's year limit; at 0 the limit is exactly the current year
     * minus 12.
     */
    public static final int zeroValue = 0;
}
