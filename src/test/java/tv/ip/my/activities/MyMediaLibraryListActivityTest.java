package tv.ip.my.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import app.model.RecordingItem;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import tv.ip.mano.R;

@RunWith(RobolectricTestRunner.class)
public class MyMediaLibraryListActivityTest {

    @Test
    public void pickedVideoIsUploaded() throws Exception {
        MockWebServer server = ApiServer.signIn("{}");
        Context app = RuntimeEnvironment.getApplication();
        // The file lies under the external cache's "shared" folder, the path the content address
        // below names.
        File picked = new File(app.getExternalCacheDir(), "shared/beach.mp4");
        picked.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(picked);
        out.write("beach video".getBytes("UTF-8"));
        out.close();
        // a FileProvider address (getUriForFile keeps the first test's folders for the sandbox)
        Uri uri = Uri.parse("content://tv.ip.mano.fileprovider/shared/beach.mp4");
        // the provider answers the name and size; the content is read without a file descriptor under Robolectric
        shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(picked));

        final MyMediaLibraryListActivity activity = Robolectric.buildActivity(MyMediaLibraryListActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.btn_menu_upload);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        // The upload starts only after the item leaves TRANSCODING, so the test waits for that
        // before taking the POST.
        assertTrue(ApiServer.await(() -> activity.transcodingItem != null
                && activity.transcodingItem.uploadState != RecordingItem.UploadState.TRANSCODING));
        RecordedRequest upload = ApiServer.take(server, "POST", "/device/dev1/file");
        assertNotNull(upload);
        // The request body must carry the file's bytes.
        assertTrue(upload.getBody().readUtf8().contains("beach video"));
        server.shutdown();
    }
}
