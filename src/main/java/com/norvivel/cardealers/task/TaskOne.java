/*
 * TaskOne runs ad task number 1: it reads the stored user session and ad unit ids, shows a banner,
 * loads one interstitial and fetches the user's progress for this task from the server. Pressing
 * start runs a short countdown and then shows the interstitial. When the ad closes, the listener
 * decides between reporting an impression, reporting a click or install, or restarting the screen.
 * Each server reply restarts the activity, so the new instance fetches fresh counts and loads a
 * fresh interstitial. The preferences field is shared state: it is repointed from the login store
 * to the code store, and then to the apk store.
 */
package com.norvivel.cardealers.task;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvivel.cardealers.R;
import com.norvivel.cardealers.RequestHandler;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskOne extends AppCompatActivity {
    private InterstitialAd mInterstitialAd;
    private CountDownTimer countDownTimer;
    private TextView countdownText, completeImp, completeClick;
    private Button startBtn;
    /**
     * Value shown by the countdown; each timer tick decrements it, and it is never reset within
     * one activity instance.
     */
    private int countdown = 23;
    /**
     * adsclick starts empty and is set to "install" only when the user leaves the app through an
     * ad. taskNum is the task id sent with every request.
     */
    private String email, mobile, userid, adsclick, taskNum = String.valueOf(1);
    private String one, two, three, deviceid;
    /**
     * Points at a different store over time: loginSession, then code in onCreate, then apk after
     * an ad click. Whichever one it holds when the ad closes is the store read for the saved app
     * count.
     */
    private SharedPreferences preferences;
    /**
     * currentImp and currentClick stay 0 until task details arrive, so an ad closed before then
     * falls through to an impression report.
     */
    private int currentApps, savedApps, currentImp, currentClick;
    private String inter, banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_layout);
        adsclick = "";
        completeImp = findViewById(R.id.completeImp);
        completeClick = findViewById(R.id.completeClick);
        startBtn = findViewById(R.id.startBtn);
        countdownText = findViewById(R.id.txt1);
        completeClick.setText("0/18");
        completeClick.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_install, 0, 0, 0);

        // Kept disabled until the task details reply is parsed, so a task can't start before the
        // counts are known.
        startBtn.setEnabled(false);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Task " + taskNum);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        deviceid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        preferences = getSharedPreferences("loginSession", Context.MODE_PRIVATE);
        userid = preferences.getString("sessionId", "");
        mobile = preferences.getString("sessionMobile", "");
        email = preferences.getString("sessionEmail", "");

        // Ad unit ids and the three upline values come from this store. The upline values are
        // cached from an earlier upline_id reply and are replaced when a new one arrives.
        preferences = getSharedPreferences("code", Context.MODE_PRIVATE);
        banner = preferences.getString("banner", "");
        inter = preferences.getString("inter", "");
        one = preferences.getString("one", "");
        two = preferences.getString("two", "");
        three = preferences.getString("three", "");

        RelativeLayout bannerContainer = findViewById(R.id.adViewtwo);
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.FULL_BANNER);
        adView.setAdUnitId(banner);
        bannerContainer.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());

        // The ad unit id in inter must already be read here, because newInterstitialAd sets it on
        // the new ad. The ad is loaded once per activity instance.
        mInterstitialAd = newInterstitialAd();
        loadInterstitial();
        upline_id();
        // Both requests run in the background; either may finish first.
        task_data();

        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Disabled at once so repeated taps can't start overlapping timers.
                startBtn.setEnabled(false);
                // Five seconds in 200 ms steps: the display starts at 23 and drops by one per
                // tick, about 25 ticks in all, so it ends near zero.
                countDownTimer = new CountDownTimer(5000, 200) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        countdownText.setText("" + countdown);
                        countdown--;
                    }

                    @Override
                    public void onFinish() {
                        // If the interstitial has not loaded yet, nothing is shown, so the button
                        // is re-enabled to let the user try again.
                        if (!mInterstitialAd.isLoaded()) {
                            startBtn.setEnabled(true);
                        }
                        showInterstitial();
                    }
                }
                        .start();


            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroy() {
        // Stops a running countdown so onFinish can't try to show an ad after the activity is
        // gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Asks the server for the user's three upline values and stores them both in the code
     * preferences and in the fields, so later impression and click reports carry the current
     * values.
     */
    private void upline_id() {
        class GetUplines extends AsyncTask<Void, Void, String> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @SuppressLint("NewApi")
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                try {
                    JSONObject jsonObject = new JSONObject(s);
                    JSONArray result = jsonObject.getJSONArray("result");
                    // Only the first element of the result array is used.
                    jsonObject = result.getJSONObject(0);

                    String a1 = jsonObject.getString("one").trim();
                    String a2 = jsonObject.getString("two").trim();
                    String a3 = jsonObject.getString("three").trim();
                    SharedPreferences preferences = getSharedPreferences("code", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("one", a1);
                    editor.putString("two", a2);
                    editor.putString("three", a3);
                    editor.apply();
                    one = a1;
                    two = a2;
                    three = a3;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                HashMap<String, String> map = new HashMap<>();
                map.put("userid", userid);

                return new RequestHandler().sendPostRequest("http://cardealer.example/12MyApps/car_dealer/upline_id.php", map);
            }
        }
        new GetUplines().execute();
    }

    private InterstitialAd newInterstitialAd() {
        final InterstitialAd interstitialAd = new InterstitialAd(this);


        interstitialAd.setAdUnitId(inter);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // The ad closed after a click that left the app, with at least 18 impressions
                // done. An install is accepted only if the installed-app count went up. For
                // example, 40 apps saved on leaving and 41 on return reports the install; 40 on
                // return just restarts the screen.
                if (currentImp >= 18 && adsclick.equals("install")) {
                    currentApps = getPackageManager().getInstalledApplications(0).size();
                    // preferences was switched to the apk store by onAdLeftApplication, which runs
                    // before this branch can be reached, so this reads the count saved there. It
                    // returns 0 when nothing was stored.
                    savedApps = preferences.getInt("app", 0);
                    if (currentApps > savedApps) {
                        installMethod();
                    } else {
                        startActivity(new Intent(TaskOne.this, TaskOne.class));
                        finish();
                    }


                } else if (adsclick.equals("click") && currentImp >= 18) {
                    installMethod();

                } else if (currentImp >= 18 && currentClick < 1) {
                    showInterstitial();
                    startActivity(new Intent(TaskOne.this, TaskOne.class));
                    finish();

                } else {
                    //view impression
                    impMethod();
                }
            }

            @Override
            public void onAdLeftApplication() {
                // remember the installed app count to detect an install on return
                adsclick = "install";
                // Counts every installed package now, for comparison with the count taken when the
                // ad is closed.
                currentApps = getPackageManager().getInstalledApplications(0).size();
                preferences = getSharedPreferences("apk", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("app", currentApps);
                editor.apply();
            }
        });
        return interstitialAd;
    }

    private void showInterstitial() {
        // Show the ad if it's ready.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    /**
     * The listener must already be attached, because newInterstitialAd returns the ad configured
     * before this load call.
     */
    private void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .setRequestAgent("android_studio:ad_template").build();
        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts one impression for this task with the user, upline and device ids. A progress dialog
     * that can't be cancelled blocks the screen until the reply arrives.
     */
    private void impMethod() {
        class AddImpression extends AsyncTask<Void, Void, String> {

            @SuppressLint("StaticFieldLeak")
            private ProgressDialog loading;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loading = ProgressDialog.show(TaskOne.this, "", "Wait...", false, false);
            }

            @SuppressLint("NewApi")
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                loading.dismiss();
                try {

                    // A null reply throws inside the switch; the exception is caught and only
                    // logged, and the dialog has already been dismissed.
                    switch (s) {
                        case "Task Add Successfully":
                            Toast.makeText(TaskOne.this, "Impression SuccessFul", Toast.LENGTH_LONG).show();
                            // Every reply restarts the activity, so the counts are fetched again
                            // from the server rather than updated locally.
                            startActivity(new Intent(TaskOne.this, TaskOne.class));
                            finish();
                            startBtn.setEnabled(true);
                            break;
                        case "no verify":
                            Toast.makeText(TaskOne.this, "Something wrong", Toast.LENGTH_LONG).show();
                            startActivity(new Intent(TaskOne.this, TaskOne.class));
                            finish();
                            startBtn.setEnabled(true);
                            break;
                        default:
                            Toast.makeText(TaskOne.this, "Sorry try again", Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(TaskOne.this, TaskOne.class));
                            finish();
                            startBtn.setEnabled(true);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

            @Override
            protected String doInBackground(Void... params) {
                HashMap<String, String> map = new HashMap<>();
                map.put("mobile", mobile);
                map.put("userid", userid);
                map.put("email", email);
                map.put("task", taskNum);
                map.put("type", "impression");
                map.put("one", one);
                map.put("two", two);
                map.put("three", three);
                map.put("deviceid", deviceid);

                return new RequestHandler().sendPostRequest("http://cardealer.example/12MyApps/car_dealer/task.php", map);
            }
        }
        new AddImpression().execute();
    }

    /**
     * Posts the click for this task, with the same fields as the impression report but type
     * "click". It is used both for a detected install and for the click branch in onAdClosed.
     */
    private void installMethod() {
        class AddClick extends AsyncTask<Void, Void, String> {

            @SuppressLint("StaticFieldLeak")
            private ProgressDialog loading;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loading = ProgressDialog.show(TaskOne.this, "Please...", "Wait...", false, false);
            }

            @SuppressLint("NewApi")
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                loading.dismiss();
                try {

                    switch (s) {
                        case "Task Add Successfully":
                            Toast.makeText(TaskOne.this, "Install SuccessFul", Toast.LENGTH_LONG).show();
                            startActivity(new Intent(TaskOne.this, TaskOne.class));
                            finish();
                            break;
                        case "no verify":
                            Toast.makeText(TaskOne.this, "Something wrong", Toast.LENGTH_LONG).show();
                            startActivity(new Intent(TaskOne.this, TaskOne.class));
                            finish();
                            // The button is disabled on this instance, which is being finished;
                            // the restarted activity sets its own state from the fetched counts.
                            startBtn.setEnabled(false);
                            break;
                        default:
                            Toast.makeText(TaskOne.this, "Sorry try again", Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(TaskOne.this, TaskOne.class));
                            finish();
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

            @Override
            protected String doInBackground(Void... params) {

                // Reads the device id again on the background thread; this local variable shadows
                // the field.
                String deviceid = Settings.Secure.getString(TaskOne.this.getContentResolver(), Settings.Secure.ANDROID_ID);

                HashMap<String, String> map = new HashMap<>();
                map.put("mobile", mobile);
                map.put("userid", userid);
                map.put("email", email);
                map.put("task", taskNum);
                map.put("type", "click");
                map.put("one", one);
                map.put("two", two);
                map.put("three", three);
                map.put("deviceid", deviceid);

                return new RequestHandler().sendPostRequest("http://cardealer.example/12MyApps/car_dealer/task.php", map);
            }
        }
        new AddClick().execute();
    }

    /**
     * Fetches how many impressions and clicks the server has recorded for this user and task,
     * shows them against the targets of 18 and 1, and decides whether the start button is usable.
     */
    private void task_data() {
        class GetTaskDetails extends AsyncTask<Void, Void, String> {

            @SuppressLint("StaticFieldLeak")
            private ProgressDialog loading;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loading = ProgressDialog.show(TaskOne.this, "", "Please wait...", false, false);
            }

            @SuppressLint("NewApi")
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                loading.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    JSONArray result = jsonObject.getJSONArray("result");
                    jsonObject = result.getJSONObject(0);
                    // Enabled as soon as the first result object is read. If the number parsing
                    // below then fails, the button stays enabled and the counts keep their earlier
                    // values.
                    startBtn.setEnabled(true);
                    currentClick = Integer.parseInt(jsonObject.getString("click"));
                    currentImp = Integer.parseInt(jsonObject.getString("imp"));
                    completeImp.setText(currentImp + "/18");
                    completeClick.setText(currentClick + "/1");
                    // The task is complete only when both targets are met. For example, imp 18
                    // with click 0 leaves the button enabled, and onAdClosed then takes the
                    // restart branch. Imp 18 with click 1 locks the button as finished.
                    if (currentImp >= 18 && currentClick > 0) {
                        startBtn.setEnabled(false);
                        startBtn.setText("Task Finish");
                        startBtn.setEnabled(false);
                    }

                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                    Toast.makeText(TaskOne.this, "Sorry try again", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected String doInBackground(Void... params) {

                HashMap<String, String> map = new HashMap<>();
                map.put("mobile", mobile);
                map.put("userid", userid);
                map.put("email", email);
                map.put("task", taskNum);

                // The reply is parsed in onPostExecute as JSON with a result array whose first
                // element holds click and imp as strings.
                return new RequestHandler().sendPostRequest("http://cardealer.example/12MyApps/car_dealer/taskdetails.php", map);
            }
        }
        new GetTaskDetails().execute();
    }

}
