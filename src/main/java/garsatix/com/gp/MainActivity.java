package garsatix.com.gp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's start: hosts PlayerFragment for the "mediaId" and "playerId" given in the launch
 * intent. "playerId" is always passed on, empty when not given, so the fragment keeps its default.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is skipped on recreation because the fragment manager restores the fragment itself;
        // adding it again would stack a second player.
        if (savedInstanceState == null) {
            String playerId = getIntent().getStringExtra("playerId");
            Bundle arguments = new Bundle();
            arguments.putString("mediaId", getIntent().getStringExtra("mediaId"));
            // A null mediaId is passed on as is; only playerId is replaced.
            arguments.putString("playerId", playerId == null ? "" : playerId);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, PlayerFragment.class, arguments)
                    .commit();
        }
    }
}
