/*
 * Screen for an unsupported CPU: it names the device's ABI from MyHeartJni.cpuAbi in a Portuguese
 * "platform not supported" message and offers only a close button.
 */
package tv.ip.my.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import tv.ip.mano.R;
import tv.ip.myheart.MyHeartJni;

public class MissingPlatform extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_missing_platform);

        TextView messageText = (TextView) findViewById(R.id.txt_message);
        Button closeButton = (Button) findViewById(R.id.btn_close);

        messageText.setText("Plataforma ".concat(MyHeartJni.cpuAbi).concat(" não suportada."));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // Ends the whole process after finishing the screen, so the app does not go on
                // running.
                System.exit(0);
            }
        });
    }

}
