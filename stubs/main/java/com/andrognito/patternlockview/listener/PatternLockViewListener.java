// Stand-in for the PatternLockView library (not served): what the view reports.
package com.andrognito.patternlockview.listener;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public interface PatternLockViewListener {
    void onStarted();

    /** The pattern so far, after each new dot. */
    void onProgress(List<PatternLockView.Dot> progressPattern);

    /** The finger was lifted: the whole pattern. */
    void onComplete(List<PatternLockView.Dot> pattern);

    void onCleared();
}
