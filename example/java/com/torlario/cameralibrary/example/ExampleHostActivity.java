/*
 * Host activity that initializes the camera library, starts the camera screen for the picture_mode
 * extra it was launched with (2 when absent), and logs every result. Results arrive through the
 * ImagePathCallback methods and through onActivityResult, and each one goes through show to the
 * on-screen TextView and to standard output.
 */
package com.torlario.cameralibrary.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.torlario.cameralibrary.CameraSnap;
import com.torlario.cameralibrary.in.ImagePathCallback;
import com.torlario.cameralibrary.model.TaskImageBean;

import java.util.List;

/**
 * The host's part: sets the library up, opens the camera for the picture_mode it is given and
 * shows what comes back.
 */
public class ExampleHostActivity extends Activity implements ImagePathCallback {
    private TextView log;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log = new TextView(this);
        setContentView(log);
        // The library is initialized with the application before getInstance and startCamera are
        // called; this activity is passed both as the launching Activity and as the callback.
        CameraSnap.initApplication(getApplication());
        Bundle bundle = new Bundle();
        bundle.putInt("picture_mode", getIntent().getIntExtra("picture_mode", 2));
        CameraSnap.getInstance().startCamera(this, bundle, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when the screen finishes without a result Intent, and bean is null when the
        // "taskbean" extra is absent; in both cases only the two codes are logged.
        TaskImageBean bean = data == null ? null : (TaskImageBean) data.getSerializableExtra("taskbean");
        show("result " + requestCode + "/" + resultCode
                + (bean == null ? "" : ", taskbean with " + bean.getTotalCount() + " images"));
    }

    @Override
    public void setImagepath(List<String> paths, boolean add) {
        show("setImagepath " + paths + " add=" + add);
    }

    @Override
    public void takePhoto(String path, boolean add) {
        show("takePhoto " + path + " add=" + add);
    }

    @Override
    public void setArea(float area) {
        show("setArea " + area);
    }

    private void show(String line) {
        log.append(line + "\n");
        System.out.println("[example] " + line);
    }
}
