/*
 * Hosts the settings screen. On first creation it sets an empty layout, a title and action bar
 * styling, then places a SettingsFragment into the content container. Activity results are passed
 * on to every attached fragment. The back button and the action bar home button both leave with
 * the same fade-in and slide-out-right transition.
 */
package uk.co.galvator.timer.split;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import settings.SettingsFragment;
import uk.co.galvator.timer.classiclite.R;

/**
 * @noinspection deprecation
 */
public class SettingsActivity extends AppCompatActivity{

    protected FirebaseAnalytics analytics;

    private final Handler handler = new Handler();

    @Override
    protected void onActivityResult(int requestCode,int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Each fragment the support fragment manager holds gets the result. Any exception is
        // caught and only printed, so a failing fragment ends the loop for those after it but does
        // not crash the activity.
        try {
            for (Fragment fragment:getSupportFragmentManager().getFragments() ) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e){
            System.out.println("fragment oops");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed so the fade-in and slide-out-right pair is used for
        // leaving this activity.
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_right_activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar;

        analytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.empty_activity);

        setTitle(getString(R.string.settings));

        actionBar = getSupportActionBar();
        if (actionBar!=null) {

            actionBar.u(R.drawable.ic_close_white_24dp);
            actionBar.s(true);
            actionBar.q(ContextCompat.getDrawable(this, R.drawable.actionbar_secondary));
        }

        // The fragment is added only on first creation. After a configuration change
        // savedInstanceState is non-null and the fragment manager restores the saved fragment, so
        // adding another here would give two.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().m(R.id.content, new SettingsFragment()).f();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the action bar's Up button. It finishes with the same transition as back
        // and returns true to consume the event, while any other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                finish();

                overridePendingTransition(R.anim.fade_in, R.anim.slide_out_right_activity);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
