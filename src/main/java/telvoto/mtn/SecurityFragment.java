/*
 * Lets the user turn a pattern lock on or off and set its pattern, keeping both in the
 * "proudlynaija" shared preferences under "ispattern" and "pattern". onCreateView reads the flag
 * to set the switch and the lock grid's visibility, then wires the switch and the pattern
 * listener. Switching off clears the flag at once, while switching on only reveals the grid; the
 * flag is set later by onComplete. onComplete needs the same pattern drawn twice in a row and
 * keeps the first attempt in pendingPattern between calls. It then saves the pattern and moves to
 * the transaction screen.
 */
package telvoto.mtn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;

import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class SecurityFragment extends Fragment {
    View rootView;
    PatternLockView patternLockView;
    TextView statusText;
    /**
     * First of the two required draws, held across onComplete calls; empty means no draw is
     * waiting for confirmation.
     */
    String pendingPattern = "";
    public SecurityFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.activity_security, container, false);
        ((MainActivity)getActivity()).setTitleHtml("Security Settings");
        final Switch lockSwitch = (Switch) rootView.findViewById(R.id.switch5);
        final SharedPreferences prefs = getActivity().getSharedPreferences("proudlynaija",
                Context.MODE_PRIVATE);
        // The default of false means that with no saved flag the switch starts off and the grid is
        // hidden.
        final boolean isPattern = prefs.getBoolean("ispattern", false);
        lockSwitch.setChecked(isPattern);
        patternLockView = (PatternLockView) rootView.findViewById(R.id.pattern_lock_view);
        statusText = (TextView) rootView.findViewById(R.id.textView44);
        // patternListener is set by a field initializer, which runs at instance creation, so it is
        // already assigned here even though it is declared further down.
        patternLockView.addPatternLockListener(patternListener);
        if (isPattern)
            patternLockView.setVisibility(View.VISIBLE);
        else
            patternLockView.setVisibility(View.INVISIBLE);

        lockSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isChecked already reports the new state when onClick fires, so checked means the
                // user has just turned the lock on; nothing is stored until a pattern is
                // confirmed.
                if (lockSwitch.isChecked()) {
                    Toast.makeText(getActivity(), "Draw your pattern to save changes",
                            Toast.LENGTH_SHORT).show();
                    patternLockView.setVisibility(View.VISIBLE);
                    statusText.setVisibility(View.VISIBLE);
                } else {
                    // Turning the lock off writes only the flag; the stored pattern string stays
                    // in preferences until the next confirmed draw overwrites it.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("ispattern", false);
                    // commit writes synchronously, so the flag is stored before the grid is
                    // hidden.
                    editor.commit();
                    patternLockView.setVisibility(View.INVISIBLE);
                    statusText.setVisibility(View.INVISIBLE);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private PatternLockViewListener patternListener = new PatternLockViewListener() {
        @Override
        public void onStarted() {

        }

        @Override
        public void onProgress(List<PatternLockView.Dot> progressPattern) {
            // Inside the anonymous listener, getClass() is the listener's own generated class, so
            // that is the log tag and not SecurityFragment.
            Log.d(getClass().getName(), "Pattern progress: " +
                    PatternLockUtils.patternToString(patternLockView, progressPattern));
        }

        @Override
        public void onCleared() {
            Log.d(getClass().getName(), "Pattern has been cleared");
        }

        @Override
        public void onComplete(List<PatternLockView.Dot> pattern) {
            final SharedPreferences prefs = getActivity().getSharedPreferences("proudlynaija",
                    Context.MODE_PRIVATE);
            // savedPattern is only used to pick between the two toasts below; the fallback applies
            // when no pattern has been stored yet.
            String savedPattern = prefs.getString("pattern", "n008=0-98665124dwq  defe");
            // A drawing whose string form has one character or fewer is rejected, and any pending
            // first draw is discarded with it.
            if (PatternLockUtils.patternToString(patternLockView, pattern).length()> 1) {
                // The pattern is saved only after it has been drawn twice the same way
                if (!pendingPattern.isEmpty() && PatternLockUtils.patternToString(patternLockView, pattern).equals(pendingPattern)) {
                    // A case-insensitive match with the stored pattern gives "Pattern Saved",
                    // anything else gives "Pattern Changed"; both branches then store the new
                    // pattern.
                    if (PatternLockUtils.patternToString(patternLockView, pattern).equalsIgnoreCase(savedPattern)) {
                        Toast.makeText(getActivity(), "Pattern Saved",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "Pattern Changed",
                                Toast.LENGTH_SHORT).show();
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("ispattern", true);
                    editor.putString("pattern", PatternLockUtils.patternToString(patternLockView, pattern));
                    editor.commit();
                    ((MainActivity)getActivity()).showFragment(new TransactionFragment(), "Transaction");
                } else if (pendingPattern.isEmpty()) {
                    statusText.setText("Confirm pattern to save!");
                    // Trace: draw A gives pending = A and a prompt; drawing A again saves it;
                    // drawing B instead shows "does not match" and clears pending, so the next
                    // draw starts over as a first draw.
                    pendingPattern = PatternLockUtils.patternToString(patternLockView, pattern);
                } else {
                    statusText.setText("Pattern does not match!");
                    pendingPattern = "";
                }
            } else {
                statusText.setText("Draw your pattern!");
                Toast.makeText(getActivity(), "Pattern must connect!",
                        Toast.LENGTH_SHORT).show();
                pendingPattern = "";
            }
            // Every outcome clears the grid, so the next attempt always starts blank.
            patternLockView.clearPattern();
        }

    };

}
