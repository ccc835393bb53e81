// Stand-in for the PatternLockView library (not served): what the view reports, under the names
// that SecurityFragment calls.
package com.andrognito.patternlockview.listener;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public interface PatternLockViewListener {
    /** A pattern was started. */
    void a();

    /** The pattern so far, after each new dot. */
    void a(List<PatternLockView.Dot> progressPattern);

    /** The pattern was cleared. */
    void b();

    /** The finger was lifted: the whole pattern. */
    void b(List<PatternLockView.Dot> pattern);
}
