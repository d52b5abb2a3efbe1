/*
 * Requests permission to write external storage when created and, once it is granted, writes the
 * bytes of content to the path in AppConfig.currentFileName. The status view shows OK only when
 * the write finishes without an exception.
 */
package com.example.protest;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.TextView;
import android.widget.Toast;

import com.makebase.adapter.AppConfig;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class TestReadFileFragment extends BaseActivity {
    TextView statusView;
    /**
     * Starts empty and is not changed here, so the write creates or truncates the file to zero
     * bytes.
     */
    String content = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usefortest);

        statusView = (TextView) findViewById(R.id.usefortesttv);
        // Request code 0 is the one handled in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 0:
                // An empty grantResults array, as when the request is interrupted, is handled as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    writeContentToFile();
                } else {
                    Toast.makeText(this, "Whrite Denied", Toast.LENGTH_SHORT).show();
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void writeContentToFile() {
        try {
            String path = AppConfig.getInstance().currentFileName;
            // FileOutputStream truncates an existing file, and try-with-resources closes the
            // stream even if the write fails. On an error the trace is printed and the status text
            // is left unchanged.
            try (FileOutputStream fos = new FileOutputStream(path)) {
                fos.write(content.getBytes());
            }
            statusView.setText("OK");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
