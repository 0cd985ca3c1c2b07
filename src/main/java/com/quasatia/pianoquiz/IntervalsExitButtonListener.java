/*
 * Click handler that keeps a reference to the intervals lesson activity and passes each tap to it,
 * adding no logic of its own.
 */
package com.quasatia.pianoquiz;

import android.view.View;

/**
 * A click ends the intervals lesson through finishWithAd.
 */
public class IntervalsExitButtonListener implements View.OnClickListener
{
    public final xActivityLessonActionIntervals intervals;

    public IntervalsExitButtonListener(xActivityLessonActionIntervals intervals)
    {
        this.intervals = intervals;
    }

    @Override
    public void onClick(View v)
    {
        intervals.finishWithAd();
    }
}
