/*
 * Each timer run moves to the activity's UI thread and adds a tick. It then shows the seconds
 * left, or, once ticks exceed timerSeconds, stops the timer, resets ticks and starts the
 * content-hide animation.
 */
package com.quasatia.pianoquiz;

import java.util.TimerTask;

public class IntervalsTimerTask extends TimerTask
{
    public final xActivityLessonActionIntervals intervals;

    public IntervalsTimerTask(xActivityLessonActionIntervals intervals)
    {
        this.intervals = intervals;
    }

    @Override
    public final void run()
    {
        intervals.runOnUiThread(new Runnable()
        {
            @Override
            public final void run()
            {
                intervals.timerTicks++;

                // Because the check uses >, timerSeconds 3 shows 2, 1 and 0, and the fourth tick
                // ends the countdown.
                if(intervals.timerTicks > intervals.timerSeconds)
                {
                    intervals.stopTimer();

                    intervals.timerTicks = 0;

                    intervals.taskMainContent.startAnimation(intervals.contentHideAnimation);
                }
                else
                {
                    intervals.showTimerValue(intervals.timerSeconds - intervals.timerTicks);
                }
            }
        });
    }
}
