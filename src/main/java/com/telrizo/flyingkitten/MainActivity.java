/*
 * Shows a toolbar and a button that opens a link in an external viewer. The link is fetched once
 * from the API's utils.getData call on a background thread at startup. The fetched value is stored
 * in urlString, and the button is enabled on the UI thread only when that value is non-empty.
 */
package com.telrizo.flyingkitten;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    Toolbar toolbar;
    Button btnGoGroup;

    private String urlString;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
        getGroupLink();
    }

    private void initViews(){
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setElevation(3);
            toolbar.setTitle("Хочу лайки");
        }

        btnGoGroup = findViewById(R.id.btnGoGroup);
        // Reads urlString at click time, so it relies on the fetch having finished; ACTION_VIEW
        // lets the system pick the app for the URI.
        btnGoGroup.setOnClickListener((View view) -> {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(urlString));
            startActivity(i);
        });
    }

    private void getGroupLink() {
        new Thread(() -> {
            try {
                // Calls the endpoint directly with a synchronous execute, which is why this runs
                // on its own thread rather than the main thread.
                HttpUrl url = HttpUrl.parse(ApiCore.HOST_ADDRESS + "utils.getData?id=4&v=" + ApiCore.API_VER);
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .build();

                // getString throws JSONException if the response key is missing; that and network
                // errors are only printed, leaving the button as it was.
                urlString = new JSONObject(client.newCall(request).execute().body().string()).getString("response");

                if (urlString != null && !urlString.equals("")) {
                    runOnUiThread(() -> btnGoGroup.setEnabled(true));
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }
}
