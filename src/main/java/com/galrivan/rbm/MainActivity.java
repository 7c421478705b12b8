package com.galrivan.rbm;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galrivan.rbm.fragments.AddMemberFragment;

/**
 * The launcher: hosts one fragment at a time in content_frame, starting with the member form.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new AddMemberFragment()).commit();
        }
    }
}
